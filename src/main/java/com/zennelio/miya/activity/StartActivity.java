/*
 * First-run guide: a pager shows four image pages followed by one inflated final page. Tapping the
 * final page records the running version under FIRST in the "isfirst" preferences and then starts
 * a login. The login uses the saved USERNAME and PASSWORD when both are present, otherwise the
 * stored user's own password, and otherwise it first fetches the user's info by miyaid. A
 * successful login saves the credentials, hands the user to the application and opens
 * MainTabActivity. A "reason" from the server, or a reply without a miyaid, shows a toast and goes
 * to RegistLoginActivity; a connection failure continues with the local user. Without a stored
 * user, the tap goes straight to RegistLoginActivity.
 */
package com.zennelio.miya.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.zennelio.miya.bean.Users;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class StartActivity extends ActionActivity {

    private ViewPager pager;
    // 卷标显示的左右移动的偏移量
    private int offset;
    /**
     * These two constants are passed to moveCursorTo as target slot indexes, 0 and 1, which are
     * multiplied by offset.
     */
    private static final int TO_THE_END = 0;
    private static final int LEAVE_FROM_END = 1;

    /**
     * Four image pages; init adds the inflated final page after them, so the pager holds five
     * pages and the final page is at index 4.
     */
    int[] ids = new int[]{R.drawable.start_1, R.drawable.start_2,
            R.drawable.start_3, R.drawable.start_4};
    private ArrayList<View> guides = new ArrayList<View>();

    /**
     * getCount equals the list size, so each position the pager asks for is already below the
     * size, and position % size leaves it unchanged.
     */
    class GuidePagerAdapter extends PagerAdapter {

        private ArrayList<View> views;

        public GuidePagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        //销毁Item
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position % views.size()));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return views.size();
        }

        //实例化Item
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position % views.size()), 0);
            // Returns the same view that was added; isViewFromObject relies on this identity.
            return views.get(position % views.size());
        }

        @Override
        public boolean isViewFromObject(View container, Object obj) {
            // ViewPager passes the page view as the first argument, so this identity check matches
            // the object returned by instantiateItem.
            return container == obj;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so restoreState has nothing to restore.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    ImageView start;
    Users users;
    int curPos = 0;
    Handler handler = new Handler() {
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start);

        // 进行基本的初始化
        init();

        // The database is read after init(), but the click listener reads users only when tapped,
        // so the value is already set by then.
        mUserDB = getMyApplication().getDBManager(UserDBManager.class);
        // users is null when no user is stored; a tap on the final page then goes to
        // RegistLoginActivity.
        this.users = mUserDB.getUser();
    }

    private ImageView buildImageView(int resId) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(resId);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // FIT_XY stretches each guide image to the pager's size without keeping its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        return iv;
    }

    private void init() {
        getView();
        // Clearing first keeps a repeated init from adding the pages twice.
        guides.clear();
        for (int i = 0; i < ids.length; i++) {
            guides.add(buildImageView(ids[i]));
        }
        View last_v = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.start_last, null);
        last_v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // WlcomeActivity skips the guide while FIRST holds the running version.
                String deviceid = AppInfo
                        .getVersionName(getApplicationContext());
                // The version is stored before the login starts, so the guide counts as seen even
                // if the login later fails.
                StartActivity.this
                        .getSharedPreferences("isfirst", 0).edit()
                        .putString("FIRST", deviceid).commit();

                if (users != null) {
                    SharedPreferences settings = getSharedPreferences("isfirst", 0);
                    String username = settings.getString("USERNAME", "");
                    String password = settings.getString("PASSWORD", "");

                    // USERNAME holds the miyaid that login saved at its last success. When both
                    // values are present they overwrite the stored user's miyaid and password
                    // before logging in.
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        users.setPassword(password);
                        users.setMiyaid(username);
                        login(users);
                    } else {
                        // With no saved credentials, the stored user's own password is used;
                        // without one, queryUserInfo loads the user from the server first and then
                        // logs in.
                        if (!TextUtils.isEmpty(users.getPassword())) {
                            login(users);
                        } else {
                            queryUserInfo(users.getMiyaid());
                        }
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), RegistLoginActivity.class);
                    // setTransition is called before startActivity and overridePendingTransition
                    // after it, so both use the same slide animation.
                    ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    finish();
                }

            }
        });
        // Added last so that it becomes the final pager page.
        guides.add(last_v);
        GuidePagerAdapter gpa = new GuidePagerAdapter(guides);
        pager.setAdapter(gpa);
        pager.clearAnimation();
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Picks a cursor target from the new and previous pages. Page 1 goes to slot 0.
                // Page 2 goes to slot 1 when coming from page 1 and to slot 0 when coming from
                // page 3. Page 3 goes to slot 1. Pages 0 and 4 leave the cursor alone.
                if (arg0 == 1) {
                    moveCursorTo(TO_THE_END);
                } else if (arg0 == 2) {
                    if (curPos == 1) {
                        moveCursorTo(LEAVE_FROM_END);
                    } else if (curPos == 3) {
                        moveCursorTo(TO_THE_END);
                    }
                } else if (arg0 == 3) {
                    moveCursorTo(LEAVE_FROM_END);
                }
                // curPos is updated only after moveCursorTo, because moveCursorTo reads curPos as
                // the starting slot.
                curPos = arg0;
            }
        });
    }

    private UserDBManager mUserDB;

    final void queryUserInfo(final String name) {

        // name goes to both the CachedRequest constructor and the miyaid request parameter.
        HttpUtil.doRequest("http://web.app.example/front/user/info.htm", new CachedRequest(this, name) {

            @Override
            protected void processFailed(boolean connectFail) {
                toastNoNet();
            }

            @Override
            protected boolean processResult(String content) throws Exception {
                // The server's copy of the user replaces the field and is then passed straight to
                // login.
                users = JsonUtil.fromJson(content, Users.class);
                login(users);
                return true;
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", name);
            }
        }, false);

    }

    final void login(final Users users) {
        // Login goes over https, while the other requests in these files use http.
        HttpUtil.doRequest("https://web.app.example/front/user/login.htm", new CachedRequest(this, false) {

            @Override
            protected boolean processResult(String content) throws Exception {
                // 解析内容, 如果正常就保存内容，如果不正常就显示
                JSONObject obj = new JSONObject(content);
                // A "reason" key marks a rejected login; its text becomes the toast shown by exit.
                if (obj.has("reason")) {
                    exit(obj.getString("reason"));
                } else {
                    StartActivity.this.users = JsonUtil.fromJson(obj, Users.class);

                    // A reply that parses but has no miyaid is treated the same as wrong
                    // credentials.
                    if (StartActivity.this.users != null && StartActivity.this.users.getMiyaid() != null) {
                        SharedPreferences settings = getSharedPreferences("isfirst", 0);

                        // These are the values that the guide-page click reads back as saved
                        // credentials on a later run.
                        settings.edit().putString("USERNAME", StartActivity.this.users.getMiyaid()).commit();
                        settings.edit().putString("PASSWORD", StartActivity.this.users.getPassword()).commit();
                        startSocket(StartActivity.this.users);
                        Intent intent = new Intent(StartActivity.this, MainTabActivity.class);
                        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    } else {
                        exit("用户名或密码错误");
                    }
                }
                return true;
            }

            @Override
            protected void processFailed(boolean connectFail) {
                // When the connection fails, the user passed in, not a server reply, is stored and
                // the main screen opens offline; any other failure returns to RegistLoginActivity.
                if (connectFail) {
                    // 没有网络的时候直接保存
                    startSocket(users);
                    Intent intent = new Intent(StartActivity.this, MainTabActivity.class);
                    ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                } else {
                    exit("登录失败");
                }
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                // Fields are read from the users parameter, so the request sends the values passed
                // to login, not the StartActivity field.
                params.put("encypasswd", users.getPassword());
                params.put("username", users.getMiyaid());
                params.put("phone", users.getPhone());

                params.put("device", getMyApplication()
                        .getConfig().getDeviceId());
                Log.i("denglu----url", "https://web.app.example/front/user/login.htm");
            }

        }, false);
    }

    final void exit(String msg) {
        // The toast uses the application context, so it stays visible after this activity
        // finishes.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), RegistLoginActivity.class);
        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        finish();
    }

    // 当前主界面保存登入的用户信息
    final void startSocket(Users user) {
        ((ApplicationUtil) getApplication()).saveUser(user);
    }


    private void getView() {
        pager = (ViewPager) findViewById(R.id.contentPager);
    }

    /**
     * 将卷标移动到指定的位置
     *
     * @param location TO_THE_END
     */
    final void moveCursorTo(int location) {
        AnimationSet aset = new AnimationSet(true);
        // Moves horizontally from offset * curPos to offset * location. For example, with offset
        // 100, going from curPos 1 to TO_THE_END (0) moves from 100 to 0.
        TranslateAnimation tranAnimation = new TranslateAnimation(
                offset * curPos, offset * location, 0, 0);
        aset.addAnimation(tranAnimation);
        aset.setDuration(300);
        // fillAfter keeps the end position after the 300 ms run instead of jumping back.
        aset.setFillAfter(true);
    }

}

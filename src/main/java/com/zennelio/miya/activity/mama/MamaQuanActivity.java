/*
 * Loads a paged feed of diary entries (MamaQuanDetail) from the server into a ListView that has a
 * HeadView header and a load-more footer. The screen lets the user switch between the all, hot and
 * keyword views, post comments through a bottom bar with an emoji pager, and upload a new header
 * background image. Each load goes through getdetail, whose CachedRequest hands the response to
 * disposed. disposed replaces or merges mamaQuanDetails according to pullfalg and then notifies
 * the shared MamaQuanAdapter3. Callers set clear, pullfalg, keyword, type and groupids before
 * calling getdetail, and these fields are read back when the params are built and the result is
 * applied. Broadcast receivers keep the list and header in step with edits, deletions and profile
 * changes made on other screens.
 */
package com.zennelio.miya.activity.mama;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.EmojiGridAdapter;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.adapter.MamaQuanAdapter3;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.SendLastLogin;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.listener.EmojiItemClickListener;
import com.zennelio.miya.myview.MumHeadBgPopup;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.service2.BitmapUploader;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own scroll listener and pull-to-refresh listener. A header pull reloads the
 * first page. A footer pull only ends the indicator, because paging is started from
 * onScrollStateChanged when the list comes to rest at its end.
 */
public class MamaQuanActivity extends CommonActivity implements OnClickListener, OnScrollListener,
        PullToRefreshView1.OnFooterRefreshListener, PullToRefreshView1.OnHeaderRefreshListener {
    /**
     * Holds the params for the next comment. setinfosub resets it to the target diary and reply
     * user, and the send button adds "content" just before passing it to sendComment.
     */
    private HashMap<String, Object> hashMap = new HashMap<String, Object>();

    public Dialog dialog;
    @ViewInject(R.id.mama_d_list)
    public ListView listView;
    /**
     * Backing list shared with mamaquanAdapter. Because the ListView has a header view, entry i is
     * shown at list position i + 1.
     */
    ArrayList<MamaQuanDetail> mamaQuanDetails;
    MamaQuanAdapter3 mamaquanAdapter;
    /**
     * Both values are written by onScroll. lastVisibleIndex is compared with the adapter count to
     * detect the end of the list, and firstVisibleItem decides whether "updatestateok" triggers a
     * reload.
     */
    int lastVisibleIndex;
    int firstVisibleItem;
    View footview;
    // 获得usernmae 和nickname
    public Config config;
    ApplicationUtil applicationUtil;
    public BitmapUtils bitmapUtils;
    public DefaultBitmapLoadCallBack<ImageView> roundCallback;
    @ViewInject(R.id.mama_emoji_laout)
    LinearLayout emojilayout;
    @ViewInject(R.id.mama_sendcomment)
    public TextView sendcomment;// 发表
    @ViewInject(R.id.mamaquancomment_editText)
    public EditText mamaquancomment_editText;
    @ViewInject(R.id.mama_bottom_lin)
    public LinearLayout bottomlin;
    // 自定义表情显示
    public EmojiLoader loader;

    public ImageUtils utils;

    /**
     * Read from Config in initData and re-read on the "updateuser" broadcast. miyaid is sent with
     * every request and is part of each request's cache key.
     */
    public String miyaid, mynickname;

    public MumHeadBgPopup mMumHeadBgPopup;

    public PopupWindow popupWindow;
    public Button popupWindow_CancleButton;
    public Button popupWindow_PicButton;

    @ViewInject(R.id.mama_biaoqing)
    private ImageView biaoqing;
    @ViewInject(R.id.image_id)
    private ImageView back;
    @ViewInject(R.id.mamaquan_refresh_view)
    private PullToRefreshView1 mPullToRefreshView;
    /**
     * Screen width in pixels, taken from the display metrics in onCreate.
     */
    public int width = 0;
    public HeadView headView = null;
    private ViewPager emojiviewpager;
    private ArrayList<View> viewlist;
    private ViewListPagerAdapter pageradapter;
    public boolean refresh = true;
    private MyBroadcastReceiver broadcastReceiver;
    private Users users = null;
    private UserDBManager mUserDB = null;
    /**
     * Set only by getIsDeleteDiary, and only from a literal "true" or "false" response. It is
     * passed on to the detail and search screens.
     */
    public boolean isDeleteDiary = false;
    /**
     * Optional intent extra. When it is non-null, the back key finishes this screen in onKeyDown.
     */
    private String startflag;

    // tile顶部layout
    @ViewInject(R.id.tile_rel)
    RelativeLayout mTopLayout;
    @ViewInject(R.id.fr_parent)
    LinearLayout mParentLayout;
    @ViewInject(R.id.fr_parent)
    private LinearLayout fr_parent;
    float y;

    /*
     * 添加监听
     */
    @Broadcast("updateuser")
    private void onUpdateUser() {
        // The header is refreshed only when the stored user is the one this screen was opened for.
        // A null user, or one with a different miyaid, leaves the header as it is.
        users = mUserDB.getUser();
        if ((users != null) && (users.getMiyaid().equals(miyaid))) {
            headView.updateExcepted(users.getPic(), users.getExpected(), users.getNickname());
        }

    }

    /**
     * Null means the general feed. Non-null switches getdetail to the group endpoint, sends the
     * value as "groupids", shows the back button, hides the news row and lets the back key finish
     * the screen.
     */
    String groupids;

    /**
     * 初始化界面
     */
    public void initView() {
        // Created here and shown or cancelled around every list request, and around the background
        // upload.
        dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
        mPullToRefreshView.setOnHeaderRefreshListener((PullToRefreshView1.OnHeaderRefreshListener) this);
        mPullToRefreshView.setOnFooterRefreshListener((PullToRefreshView1.OnFooterRefreshListener) this);
        String label = new Date().toLocaleString();
        PullToRefreshView1.setLastUpdated();
        // The header and footer are added before setAdapter, which older Android ListView versions
        // require; headView must therefore already exist, which initData guarantees.
        listView.addHeaderView(headView.getheadview());
        footview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.listviewfootview, null);
        listView.addFooterView(footview);
        listView.setAdapter(mamaquanAdapter);
        listView.setOnScrollListener(this);
        // The tap plays the search animation first. SearchAnimationListener opens the search
        // screen only when that animation ends.
        headView.mSearchLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 添加动画
                Animation animation = AnimationUtils.loadAnimation(
                        MamaQuanActivity.this, R.anim.search_animation);
                arg0.startAnimation(animation);

                animation.setAnimationListener(new SearchAnimationListener(MamaQuanActivity.this));
            }
        });
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Taps within 1000 ms of the last accepted tap are ignored. currentTime is shared
                // with gotoWriteState and the send button, so a tap on any of them also blocks the
                // others for that second.
                if ((System.currentTimeMillis() - currentTime) > 1000) {

                    currentTime = System.currentTimeMillis();
                    // Position 0 is the header and position size + 1 is the footer. For example,
                    // with 5 entries, position 6 gives 6 - 1 == 5 == size and is skipped, while
                    // position 3 opens entry 2.
                    if (arg2 > 0 && arg2 - 1 != mamaQuanDetails.size()) {
                        if (mamaQuanDetails.get(arg2 - 1) == null) {
                        } else {
                            Intent intent = new Intent(MamaQuanActivity.this,
                                    MumDetailsActivity.class);
                            intent.putExtra("targetClassName",
                                    MamaQuanActivity.class.getName());
                            intent.putExtra("mamaQuanDetail",
                                    mamaQuanDetails.get(arg2 - 1));
                            intent.putExtra("position", arg2 - 1);

                            intent.putExtra("type", "mum");

                            // The detail screen receives the flag as the string "true" or "false",
                            // not as a boolean.
                            if (isDeleteDiary) {
                                intent.putExtra("isDeleteDiary", "true");
                            } else if (!isDeleteDiary) {
                                intent.putExtra("isDeleteDiary", "false");
                            }
                            ActivityAnimUtil.setTransition(R.anim.push_right_in,
                                    R.anim.push_left_out);
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_right_in,
                                    R.anim.push_left_out);
                        }
                    }
                }

            }
        });
    }

    /**
     * Builds one 8-column GridView per emoji page, for applicationUtil.sampleSize pages. Each
     * page's click listener writes into the comment EditText. Because the emoji button calls this
     * on every tap, the pages and pager adapter are rebuilt each time.
     */
    public void initEmojiView() {
        emojiviewpager = (ViewPager) findViewById(R.id.mama_emojiviewpager);
        viewlist = new ArrayList<View>();

        for (int page = 0; page < applicationUtil.sampleSize; page++) {
            GridView view = new GridView(this);
            view.setAdapter(new EmojiGridAdapter(getApplicationContext(),
                    loader, page, applicationUtil));
            view.setPadding(25, 25, 25, 0);
            view.setTag(page);
            view.setNumColumns(8);
            view.setVerticalSpacing(25);
            view.setOnItemClickListener(new EmojiItemClickListener(loader,
                    page, applicationUtil, mamaquancomment_editText));
            viewlist.add(view);
        }
        pageradapter = new ViewListPagerAdapter(viewlist);
        emojiviewpager.setAdapter(pageradapter);
    }

    @Override
    protected void onCreate(Bundle mSavedInstanceState) {
        super.onCreate(mSavedInstanceState);
        // The layout must be set before AnnotationInjector.injectViews, otherwise the @ViewInject
        // fields would have no views to bind.
        setContentView(R.layout.mamaquan_layout);
        AnnotationInjector.injectViews(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        // This needs the injected EditText, so it has to run after injectViews.
        inputManager = (InputMethodManager) mamaquancomment_editText
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // initData must run first, because it creates headView, the adapter and the list and reads
        // groupids, all of which the following steps use.
        initData();
        mUserDB = getMyApplication().getDBManager(UserDBManager.class);
        users = mUserDB.getUser();
        // When no user is stored yet, the header is initialised with empty picture and
        // expected-date strings.
        headView.initheadview((users == null ? "" : users.getPic()), (users == null ? "" : users.getExpected()));
        initView();
        // addTextChanged runs after this, so its anonymous listener replaces the activity as the
        // EditText's click handler.
        setOnClickListener();
        addTextChanged();
        // --初始化popupwindow
        initPopupWindow();
        startflag = getIntent().getStringExtra("startflag");
        if (groupids == null) {
            back.setVisibility(View.GONE);
            headView.newslin.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.VISIBLE);
            headView.newslin.setVisibility(View.GONE);
        }
        getIsDeleteDiary();
        // The first load passes a null lastId. pullfalg still has its default of 0, so disposed
        // replaces the list with the result.
        getdetail(false, null, null);
    }

    /**
     * Also registers the broadcast receiver, so updates can arrive as soon as onCreate continues.
     * groupids is read from the intent before headView is created.
     */
    public void initData() {
        applicationUtil = (ApplicationUtil) getApplication();
        mamaQuanDetails = new ArrayList<MamaQuanDetail>();
        config = applicationUtil.getConfig();
        miyaid = config.getUsername();
        mynickname = config.getName();
        loader = new EmojiLoader(this);
        utils = ((ApplicationUtil) getApplicationContext()).getCacheHelper();
        bitmapUtils = utils.getBitmapUtils();
        roundCallback = utils.getRoundCallback();
        mamaquanAdapter = new MamaQuanAdapter3(this,
                getApplicationContext(), mamaQuanDetails);
        broadcastReceiver = new MyBroadcastReceiver();
        registerBoradcastReceiver();
        // 有 groupids 时显示分组日记
        groupids = getIntent().getStringExtra("groupids");
        headView = new HeadView(getApplicationContext(), this, this);
    }

    /**
     * 加载前是否清空列表
     */
    public boolean clear;
    /**
     * 刷新方式：0 下拉刷新，1 加载更多
     */
    private int pullfalg;

    // EditText的点击与输入监听
    private void addTextChanged() {
        // Tapping the comment field shows the bottom bar, hides the emoji panel and asks for the
        // soft keyboard.
        mamaquancomment_editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomlin.setVisibility(View.VISIBLE);
                emojilayout.setVisibility(View.GONE);
                setInputMethod(true);
            }
        });
        loader.bindEditText(mamaquancomment_editText,
                new FaceWatcherImpl(), true);
    }

    private class FaceWatcherImpl implements EmojiLoader.EmojiTextWatcher {

        @Override
        public void afterTextChanged(String s) {
            // An empty text disables the send button and lengths from 1 to 999 enable it. Text of
            // 1000 characters or more falls through to the last branch, which shows a toast and
            // leaves the button's clickability unchanged.
            if (s.length() == 0) {
                sendcomment.setBackgroundResource(R.drawable.fasong_no);
                sendcomment.setClickable(false);
            } else if (s.length() > 0 && s.length() < 1000) {
                sendcomment.setClickable(true);
                sendcomment.setBackgroundResource(R.drawable.fasong);

            } else if (s.length() >= 40) {
                Toast.makeText(applicationUtil, "对不起，您输入的内容过长", Toast.LENGTH_LONG).show();
            }
        }
    }

    /* 进入写心情状态页面 */
    @OnClick(R.id.tv_xinqing)
    private void gotoWriteState(View view) {
        if ((System.currentTimeMillis() - currentTime) > 1000) {
            currentTime = System.currentTimeMillis();
            // Guest accounts are recognised by the guest marker in their nickname; they get a tip
            // instead of the write screen.
            if (mynickname.indexOf("游客") >= 0) {
                com.zennelio.miya.dialog.DialogUtil.showTip(MamaQuanActivity.this, MamaQuanActivity.class.getName(), "游客不能发动态哦~");
            } else {
                Intent intent = new Intent(getApplicationContext(),
                        WriteStateActivity.class);
                intent.putExtra("miyaid", miyaid);
                ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_left_out);
            }
        }
    }

    @Broadcast("updateuserpic")
    private void onPicChanged(Context context, Intent intent) {
        // The new picture URL comes from the "pic" extra of the "updateuserpic" broadcast.
        String pic = intent.getExtras().getString("pic");
        headView.updatePic(pic);
    }

    private void setOnClickListener() {
        sendcomment.setOnClickListener(this);
        mamaquancomment_editText.setOnClickListener(this);
        biaoqing.setOnClickListener(this);
        // Touching the list closes the comment bar (see frparent).
        frparent(listView);
    }

    // 是否已经删除
    private void getIsDeleteDiary() {
        final String url = "http://web.app.example/front/user/finddeldiray.htm";
        // The cache key is url + miyaid. Failures are ignored silently, leaving isDeleteDiary at
        // its previous value.
        HttpUtil.CachedRequest req = new HttpUtil.CachedRequest(MamaQuanActivity.this, url + miyaid) {

            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
            }
            @Override
            protected boolean processResult(String jsonObject) throws Exception {
                // The raw response body is compared with literal strings. Any other body leaves
                // the flag untouched.
                if ("true".equals(jsonObject)) {
                    isDeleteDiary = true;
                } else if ("false".equals(jsonObject)) {
                    isDeleteDiary = false;
                }
                return true;
            }
            @Override
            protected void processFailed(boolean showToast) {
            }
        };
        HttpUtil.doRequest(url, req, false);
    }

    /**
     * Requests one page of diaries. lastId null means the first page, otherwise the id to page
     * after. The local flag is handed straight to HttpUtil.doRequest. How the result is applied
     * depends on the clear and pullfalg fields at the time the response arrives.
     */
    private void getdetail(boolean local, final String lastId, final PullToRefreshView1 pullToRefreshView) {
        final String url;
        String _lastId;
        if (groupids == null) {
            url = "http://web.app.example/front/diary/list1.htm";
            // Both branches build the cache-key suffix the same way, with "_f" for the first page.
            // For example, user u1 gives url + "u1_f" for the first page and url + "u157" when
            // paging after id 57.
            _lastId = lastId == null ? "_f" : lastId;
        } else {
            url = "http://web.app.example/front/diary/group1.htm";
            _lastId = lastId == null ? "_f" : lastId;
        }
        HttpUtil.CachedRequest req = new HttpUtil.CachedRequest(MamaQuanActivity.this, url + miyaid + _lastId) {

            @Override
            protected void initParams(Map<String, Object> params) {
                // Cleared first so each request carries only the params that currently apply.
                // keyword and type are read here, when the request is sent, not when getdetail is
                // called.
                params.clear();
                params.put("miyaid", miyaid);
                if (groupids != null) {
                    params.put("groupids", groupids);
                }
                if (lastId != null) {
                    params.put("lastId", lastId);
                }
                if (keyword != null) {
                    params.put("keyword", keyword);
                }
                if (type != null) {
                    params.put("type", type);
                }
                Log.i("==读日记=>", url + params.toString());
            }
            @Override
            protected boolean processResult(String jsonObject) throws Exception {
                try {
                    // Closes the loading dialog. This is wrapped in try/catch because the dialog
                    // may no longer be attached to a live window.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When clear is set, the list is emptied before parsing, so the old entries do not
                // stay on screen while a new view loads.
                if (clear) {
                    mamaQuanDetails.clear();
                    mamaquanAdapter.notifyDataSetChanged();
                }
                disposed(jsonObject);
                return true;
            }
            @Override
            protected void processFailed(boolean showToast) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // pullfalg decides which pull-to-refresh indicator to end. The no-network toast is
                // shown only when the request layer asks for it.
                if (pullfalg == 0) {
                    mPullToRefreshView.onHeaderRefreshComplete();
                } else {
                    mPullToRefreshView.onFooterRefreshComplete();
                }
                if (showToast) {
                    toastNoNet();
                }
            }
        };
        HttpUtil.doRequest(url, req, local);
    }

    /**
     * Parses the JSON array into MamaQuanDetail objects and applies it according to pullfalg. Any
     * parse or UI exception is caught and printed, so a bad response leaves the list as it was.
     */
    final void disposed(String jsonObject) {
        try {
            ArrayList<MamaQuanDetail> list = JsonUtil.parseList(jsonObject, MamaQuanDetail.class);
            // In mode 0 (first page or refresh), a non-empty result replaces the whole list. An
            // empty or null result keeps the old entries, shows a no-data toast and still ends the
            // header indicator.
            if (pullfalg == 0) {
                if (list != null && list.size() > 0) {
                    mamaQuanDetails.clear();
                    mamaQuanDetails.addAll(list);
                    Log.i("list11===", "" + mamaQuanDetails.size());
                    mamaquanAdapter.notifyDataSetChanged();
                    String label = "更新于:" + new Date().toLocaleString();
                    mPullToRefreshView.onHeaderRefreshComplete();
                } else {
                    Toast.makeText(getApplicationContext(), "无数据", Toast.LENGTH_SHORT).show();
                    mPullToRefreshView.onHeaderRefreshComplete();
                }
            } else {
                // In mode 1 (load more), the new page is merged into the list by "id" through
                // JsonUtil.mergeList, and the footer indicator is ended.
                JsonUtil.mergeList(mamaQuanDetails, list, "id", false);
                mamaquanAdapter.notifyDataSetChanged();
                mPullToRefreshView.onFooterRefreshComplete();
            }
            // Fewer than 10 results means there are no more pages, so the footer is removed. For
            // example, 7 results remove it, while 10 results re-add it if it is missing.
            if (list == null || list.size() < 10) {
                listView.removeFooterView(footview);
            } else if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footview);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs a touch listener that closes the comment bar, clears the draft and hides the
     * keyboard. The emoji panel is also hidden when it is visible.
     */
    private void frparent(View view) {
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (emojilayout.getVisibility() == View.VISIBLE) {
                    emojilayout.setVisibility(View.GONE);
                    bottomlin.setVisibility(View.GONE);
                    mamaquancomment_editText.setText("");
                    inputManager.hideSoftInputFromWindow(
                            mamaquancomment_editText.getWindowToken(), 0);
                } else {
                    bottomlin.setVisibility(View.GONE);
                    mamaquancomment_editText.setText("");
                    inputManager.hideSoftInputFromWindow(
                            mamaquancomment_editText.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles item clicks.
                return false;
            }
        });

    }

    /**
     * Timestamp of the last accepted tap, shared by item clicks, the write-state button and the
     * send button for their one-second debounce. currentTime2 and currentTime3 debounce the "all"
     * tab and the search tab separately.
     */
    long currentTime = 0;
    /**
     * Set to true when a comment is sent and reset in both the success and the failure callbacks.
     */
    boolean commending = false;
    private long currentTime2 = 0;
    private long currentTime3 = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These two ids belong to the background popup's buttons; the activity is passed to
            // MumHeadBgPopup as their click listener.
            case R.id.hostpersonpopupwindow_picce:
                popupWindow.dismiss();
                mMumHeadBgPopup.choosePicture();
                break;
            case R.id.hostpersonpopupwindow_cancle:
                popupWindow.dismiss();
                break;
            case R.id.group_1:// 所有日记页
                // The "all" tab clears keyword and type so that no filter is sent, sets clear,
                // reloads the first page and shows the dialog. disposed applies the result by
                // whatever pullfalg the last refresh or scroll left.
                if ((System.currentTimeMillis() - currentTime2) > 1000) {
                    currentTime2 = System.currentTimeMillis();
                    // 请求全部日记相关代码
                    keyword = null;
                    type = null;
                    clear = true;
                    getdetail(false, null, null);
                    try {
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    headView.keyword.setVisibility(View.GONE);

                    Drawable drawable = getResources().getDrawable(
                            R.drawable.all_state);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    headView.all.setCompoundDrawables(drawable, null, null,
                            null);
                    // The selected tab gets text colour 0xffff6599 and its "state" icon, while the
                    // other two tabs get 0xff4b4b4b and their "stated" icons.
                    headView.all.setTextColor(0xffff6599);

                    Drawable drawable2 = getResources().getDrawable(
                            R.drawable.hot_stated);
                    drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
                            drawable2.getMinimumHeight());
                    headView.hot.setCompoundDrawables(drawable2, null, null,
                            null);
                    headView.hot.setTextColor(0xff4b4b4b);

                    Drawable drawable3 = getResources().getDrawable(
                            R.drawable.search_stated);
                    drawable3.setBounds(0, 0, drawable3.getMinimumWidth(),
                            drawable3.getMinimumHeight());
                    headView.search.setCompoundDrawables(drawable3, null,
                            null, null);
                    headView.search.setTextColor(0xff4b4b4b);
                }
                break;
            case R.id.group_2:// 最嗨日记页
                // 请求最嗨日记相关代码
                clear = true;
                type = 1;
                getdetail(false, null, null);
                try {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headView.keyword.setVisibility(View.GONE);
                Drawable drawable = getResources().getDrawable(
                        R.drawable.all_stated);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                headView.all.setTextColor(0xff4b4b4b);
                headView.all.setCompoundDrawables(drawable, null, null, null);

                Drawable drawable2 = getResources().getDrawable(
                        R.drawable.hot_state);
                drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
                        drawable2.getMinimumHeight());
                headView.hot.setCompoundDrawables(drawable2, null, null, null);
                headView.hot.setTextColor(0xffff6599);

                Drawable drawable3 = getResources().getDrawable(
                        R.drawable.search_stated);
                drawable3.setBounds(0, 0, drawable3.getMinimumWidth(),
                        drawable3.getMinimumHeight());
                headView.search.setCompoundDrawables(drawable3, null, null,
                        null);
                headView.search.setTextColor(0xff4b4b4b);
                break;
            case R.id.group_3:// 搜索关键字
                // Searching uses its own timestamp, so it is debounced independently of the other
                // tabs.
                if ((System.currentTimeMillis() - currentTime3) > 1000) {
                    currentTime3 = System.currentTimeMillis();
                    search();// 搜索
                }
                break;
            case R.id.mama_biaoqing:
                // The emoji pager is rebuilt on each tap, then the panel's visibility is toggled
                // and the soft keyboard is hidden.
                initEmojiView();
                if (emojilayout.getVisibility() == View.GONE) {
                    emojilayout.setVisibility(View.VISIBLE);
                } else {
                    emojilayout.setVisibility(View.GONE);
                }
                setInputMethod(false);
                break;
            case R.id.mama_sendcomment:
                if ((System.currentTimeMillis() - currentTime) > 1000) {
                    currentTime = System.currentTimeMillis();
                    // The trimmed text is added to the params that setinfosub prepared. The bar is
                    // then closed and the draft cleared right away, without waiting for the
                    // server's reply.
                    commending = true;
                    hashMap.put("content", mamaquancomment_editText
                            .getText().toString().trim());
                    sendComment(hashMap);
                    bottomlin.setVisibility(View.GONE);
                    emojilayout.setVisibility(View.GONE);
                    mamaquancomment_editText.setText("");
                    inputManager.hideSoftInputFromWindow(
                            mamaquancomment_editText.getWindowToken(), 0);
                }
                break;
        }
    }

    public String keyword;
    public Integer type;

    /**
     * Reloads the first page with the current keyword and type and with clear set. It also shows
     * the dialog and hides the keyboard.
     */
    private void search() {
        clear = true;
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
        }

        inputManager.hideSoftInputFromWindow(
                mamaquancomment_editText.getWindowToken(), 0);
        getdetail(false, null, null);
    }
    public InputMethodManager inputManager;

    /**
     * InputMethodManager.isActive() is used as the test for whether the keyboard needs showing or
     * hiding. showSoftInput uses SHOW_FORCED.
     */
    public void setInputMethod(boolean show) {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show && !imm.isActive()) {
            imm.showSoftInput(mamaquancomment_editText, InputMethodManager.SHOW_FORCED);
        } else if (!show && imm.isActive()) {
            imm.hideSoftInputFromWindow(mamaquancomment_editText.getWindowToken(), 0);
        }
    }

    /**
     * Scans the whole list without stopping, so if several entries match, the last one is
     * returned. A null stateId, or no match, returns null.
     */
    public MamaQuanDetail checkStateList(Integer stateId) {
        MamaQuanDetail mamaQuanDetail = null;
        for (MamaQuanDetail _mamaQuanDetail : mamaQuanDetails) {
            if (stateId != null && _mamaQuanDetail.id == stateId) {
                mamaQuanDetail = _mamaQuanDetail;
            }

        }
        return mamaQuanDetail;
    }

    public void sendComment(final HashMap<String, Object> commentParams) {
        final String url = "http://web.app.example/front/diary/comment.htm";
        // The diary is looked up before sending, so the adapter receives the entry that was on
        // screen when the comment was posted.
        final MamaQuanDetail mamaQuanDetail = checkStateList((Integer) commentParams.get("id"));
        HttpUtil.CachedRequest req = new HttpUtil.CachedRequest(this, false) {
            @Override
            protected void initParams(Map<String, Object> params) {
                // type 1 is put first, so a "type" key in commentParams would replace it through
                // putAll.
                params.put("type", 1);
                params.putAll(commentParams);

                Log.i("回复--url--->", url + params.toString());
            }
            @Override
            protected boolean processResult(String jsonObject) throws Exception {
                commending = false;
                Log.i("回复---返回-->", jsonObject);
                ResponseStatus responseStatus = JsonUtil.fromJson(jsonObject,
                        ResponseStatus.class);
                if (responseStatus != null) {
                    // Status 0 or 2 shows the server's reason as a toast. Any other status adds
                    // the comment locally through the adapter, together with that status. A
                    // response that does not parse to a ResponseStatus does nothing.
                    switch (Integer.valueOf(responseStatus.getStatus())) {
                        case 0:
                        case 2:
                            Toast.makeText(applicationUtil, responseStatus.getReason(),Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            mamaquanAdapter.addComment(commentParams, mamaQuanDetail, Integer.valueOf(responseStatus.getStatus()));

                            break;
                    } // end switch (responseStatus.getStatus().intValue())
                } // end if (responseStatus != null)
                return true;
            }
            @Override
            protected void processFailed(boolean showToast) {
                commending = false;
                if (showToast) {
                    toastNoNet();
                }
            }
        };
        HttpUtil.doRequest(url, req, false);
    }

    /**
     * Clears the previous params first, so that an earlier reply target does not carry over.
     * toNickname is stored only when toId is non-null.
     */
    public void setinfosub(Integer stateId, String miyaid, String toId,
                           String toNickname) {
        hashMap.clear();
        hashMap.put("miyaid", miyaid);
        hashMap.put("id", stateId);
        if (toId != null) {
            hashMap.put("toId", toId);
            hashMap.put("toNickname", toNickname);
        }
    }

    /**
     * Registers for five actions handled by MyBroadcastReceiver; the receiver is unregistered in
     * onDestroy.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("updatestateok");
        myIntentFilter.addAction("atmestateok");
        myIntentFilter.addAction("deletestateok");
        myIntentFilter.addAction("updateuser");
        myIntentFilter.addAction("mum_update");
        // 注册广播
        registerReceiver(broadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // Removes both this receiver and any receivers that AnnotationInjector registered for the
        // @Broadcast methods.
        unregisterReceiver(broadcastReceiver);
        AnnotationInjector.unregisterReceivers(this);
        super.onDestroy();
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // The "position" extra defaults to 0. The entry at that position is removed or
                // replaced only if its id matches the broadcast entry. Any index error or null
                // extra is caught by the outer try/catch.
                if ("mum_update".equals(action)) {// 分离更新详情的广播
                    MamaQuanDetail mamaQuanDetail = (MamaQuanDetail) intent.getSerializableExtra("mamaQuanDetail");
                    int position = intent.getIntExtra("position", 0);
                    String string = intent.getStringExtra("action");
                    if ("delete".equals(string)) {
                        if (mamaQuanDetails.get(position) != null && mamaQuanDetails.get(position).id == mamaQuanDetail.id) {
                            mamaQuanDetails.remove(position);
                        }
                    } else {
                        if (mamaQuanDetails.get(position) != null && mamaQuanDetails.get(position).id == mamaQuanDetail.id) {
                            mamaQuanDetails.set(position, mamaQuanDetail);
                        }
                    }

                    mamaquanAdapter.notifyDataSetChanged();
                }
                if ("updatestateok".equals(action)) {
                    // A new post reloads the first page only when the user is near the top (first
                    // visible item below 10). pullfalg is set to 0 so that the result replaces the
                    // list.
                    if (firstVisibleItem < 10) {
                        try {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pullfalg = 0;
                        getdetail(true, null, null);
                    }
                }
                if ("atmestateok".equals(action)) {
                    // The "diary" extra defaults to -1. The header switches from the text to the
                    // badge and shows this count.
                    int diary = intent.getIntExtra("diary", -1);
                    headView.newsText.setVisibility(View.GONE);
                    headView.newspic.setVisibility(View.VISIBLE);
                    headView.newsnum.setVisibility(View.VISIBLE);
                    headView.newsnum.setText(String.valueOf(diary));
                    headView.setnewsInfo();
                }

                if ("deletestateok".equals(action)) {
                    // When no entry has the deleted id, checkStateList returns null and remove
                    // finds nothing to remove.
                    MamaQuanDetail state = (MamaQuanDetail) intent.getSerializableExtra("state");
                    mamaQuanDetails.remove(checkStateList(state.id));
                    mamaquanAdapter.notifyDataSetChanged();
                }
                if ("updateuser".equals(action)) {
                    // The account may have changed, so the ids used by later requests are re-read
                    // from the application config.
                    applicationUtil = (ApplicationUtil) getApplication();
                    config = applicationUtil.getConfig();
                    miyaid = config.getUsername();
                    mynickname = config.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果popwindow 显示的话就让其消失
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        // Every key press closes the background popup and any of the adapter's menus that exist.
        if (mamaquanAdapter.popupMenu != null)
            mamaquanAdapter.popupMenu.hidden();
        if (mamaquanAdapter.commentMenu != null)
            mamaquanAdapter.commentMenu.hidden();
        if (mamaquanAdapter.detailMenu != null)
            mamaquanAdapter.detailMenu.hidden();
        // The back key finishes the screen only when it was opened with groupids or startflag.
        if (groupids != null) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        }
        if (startflag != null) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        }
        // Returns false without calling the superclass, so the event is reported as not handled.
        return false;
    }

    @OnClick(R.id.image_id)
    private void backp(View v) {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /*
     * 上拉刷新
     */
    @Override
    public void onFooterRefresh(PullToRefreshView1 view) {
        // Paging is driven by onScrollStateChanged, so a footer pull only ends the indicator.
        mPullToRefreshView.onFooterRefreshComplete();

    }

    /*
     * 下拉刷新
     */
    @Override
    public void onHeaderRefresh(final PullToRefreshView1 view) {
        // Reloads the first page with clear off and pullfalg 0. The list is replaced only if the
        // result is non-empty. A last-login report is also sent when SendLastLogin allows it.
        clear = false;
        getdetail(true, null, view);
        pullfalg = 0;
        if (users != null) {
            SendLastLogin login = new SendLastLogin(MamaQuanActivity.this, users.getMiyaid());
            if (login.isSendFlag()) {
                login.sendLastLogin();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
        // Loads the next page when scrolling stops with lastVisibleIndex equal to the adapter
        // count. With an empty list there is no last id to page from, so it only ends the footer
        // indicator.
        if (arg1 == OnScrollListener.SCROLL_STATE_IDLE
                && lastVisibleIndex == mamaquanAdapter.getCount()) {
            clear = false;
            if (mamaQuanDetails.size() > 0) {
                pullfalg = 1;
                // 获取更多；
                getdetail(false, String.valueOf(mamaQuanDetails.get(mamaQuanDetails.size() - 1).id), null);
                if (users != null) {
                    SendLastLogin login = new SendLastLogin(MamaQuanActivity.this, users.getMiyaid());
                    if (login.isSendFlag()) {
                        login.sendLastLogin();

                    }
                }
            } else {
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }
    }

    @Override
    public void onScroll(AbsListView arg0, int mfirstVisibleItem,
                         int arg2, int arg3) {
        firstVisibleItem = mfirstVisibleItem;
        // Subtracts 2 from the first-plus-count sum. For example, first 12 with 10 visible rows
        // gives 20, which triggers a page load when the adapter count is 20.
        lastVisibleIndex = firstVisibleItem + arg2 - 2;
    }

    public void initPopupWindow() {
        mMumHeadBgPopup = new MumHeadBgPopup(getApplicationContext(),
                this, popupWindow, popupWindow_PicButton,
                popupWindow_CancleButton, this);
        // The window used by onClick and onKeyDown is the one returned by the popup helper.
        popupWindow = mMumHeadBgPopup.getPopupWindow();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 100 is the search screen started by SearchAnimationListener. On return,
            // the top bar is shown and the parent layout slides from -height to 0 over 300 ms;
            // fillAfter keeps it in its final place.
            case 100:
                mTopLayout.setVisibility(View.VISIBLE);
                int height = mTopLayout.getHeight();
                TranslateAnimation animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, -height, Animation.ABSOLUTE, 0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                mParentLayout.startAnimation(animation);
                super.onActivityResult(requestCode, resultCode, data);
                break;

            default:
                break;
        }
    }

    // 背景图上传结果：3001 成功，2100 失败
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the main thread, so BitmapUploader can report its result here
            // and the UI can be updated directly.
            switch (msg.what) {
                case 3001:
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String string = (String) msg.obj;
                    // On success, msg.obj is stored in the app config under "mama_bg".
                    applicationUtil.getAppConfig().setValue("mama_bg", string);
                    break;
                case 2100:
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // On failure, the header background is restored through
                    // headView.updateBackground, and a toast reports the error.
                    headView.updateBackground();
                    Toast.makeText(getApplicationContext(), "上传图片失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A null bitmap does nothing. Otherwise the image is shown in the header straight away, before
     * the upload finishes, and is uploaded as "pic.jpg" with the user's miyaid; the result arrives
     * at handler.
     */
    private void setPicToView(Bitmap photo) {
        BitmapUploader uploader = new BitmapUploader(handler, getApplicationContext());
        if (photo != null) {
            try {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            headView.bgImage.setImageBitmap(photo);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("miyaid", miyaid);
            uploader.uploadBitmap(params, photo, "pic.jpg");
        }
    }

    @Broadcast("mum_head_bg")
    private void onUpdateBg(Intent intent) {
        Bitmap bitmap;
        if (intent != null) {
            // The bitmap comes from the "bitmap" parcelable extra; a null intent is skipped.
            bitmap = intent.getParcelableExtra("bitmap");
            setPicToView(bitmap);
        }
    }
}

/*
 * Shows the user's contact book: locally stored recent chat partners plus a friends map fetched
 * from the server, merged into one list with header rows. The "msg" intent extra picks the mode.
 * When it is absent the screen is for browsing, and tapping a friend opens their home page. When
 * it is present the screen is for forwarding, and tapping asks for confirmation, then either hands
 * the message back to the caller or uploads a share. onCreate shows the loading dialog, initData
 * collects recents and starts loadCommbook, and showPhoneBook rebuilds allListFriends, the list
 * shared by the adapter, the click handler and the search screen. Child screens report back
 * through onActivityResult under request codes 1100, 7001 and 7002.
 */
package com.zennelio.miya.activity.commbook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.FriendsAdapter;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.ServiceActivity;
import com.zennelio.miya.activity.group.MyGroupAtivity;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.my.MyfansActivity;
import com.zennelio.miya.bean.DataStructure;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.MsgDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.BaseDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 通讯录类
 */

public class PhoneBookActivity extends ServiceActivity implements View.OnClickListener {

    @ViewInject(R.id.header_layout2)
    private RelativeLayout header_layout2; //选择群聊标题布局栏

    /**
     * Opens the fans list; in forward mode that screen receives the message as well.
     */
    @ViewInject(R.id.header_layout3)
    private RelativeLayout header_layout3;

    private ListView fl_lv_listfriend;

    /**
     * The flat list on display, header rows included, so a ListView position indexes it directly;
     * it is also handed whole to the search screen.
     */
    ArrayList<Friends> allListFriends;

    /**
     * Recent chat partners from the local database, after initData filters out special rows.
     */
    private ArrayList<Friends> mChatFriends = new ArrayList<Friends>();

    private FriendsAdapter myadapter;

    public ImageView iv_im_addfriend;
    private TextView iv_im_cancle; //取消转发

    /**
     * Loading dialog, shown in initView and again while a share uploads, and cancelled when a load
     * or upload ends in success or failure.
     */
    public Dialog dialog;

    private FriendsDBManager friendsDBManager;
    private UserDBManager mUserDB;
    /**
     * Local user record; when it is null, myId falls back to the configured username.
     */
    Users users;
    /**
     * Message being forwarded, read from the launching intent; non-null means forward mode, and
     * its type 9 selects the share path.
     */
    SendMsg msg;

    public MsgDBManager msgDBManager;
    @ViewInject(R.id.search_layout)
    private RelativeLayout mSearchLayout;
    @ViewInject(R.id.top_layout)
    private RelativeLayout mTopLayout;
    @ViewInject(R.id.parent_layout)
    private LinearLayout mParentLayout;

    public int index1 = Integer.MAX_VALUE;

    /**
     * Height of the top bar at the moment search starts, used as the starting offset of the
     * slide-up animation.
     */
    float y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_layout);
        // Injection must run before initView, which registers click listeners on the injected
        // header layouts.
        AnnotationInjector.injectViews(this);
        initView();
        mUserDB = getMyApplication().getDBManager(UserDBManager.class);
        users = mUserDB.getUser();
        friendsDBManager = getMyApplication().getDBManager(FriendsDBManager.class);
        msgDBManager = getMyApplication().getDBManager(MsgDBManager.class);
        initService();
        // initData needs users and friendsDBManager, which are assigned just above.
        initData();
        afterInitData();
    }

    /**
     * Forward mode hides the add-friend button and shows the cancel button; browse mode does the
     * reverse.
     */
    protected void afterInitData() {
        onWindowFocusChanged(false);
        if (msg != null) {
            iv_im_addfriend.setVisibility(View.GONE);
            iv_im_cancle.setVisibility(View.VISIBLE);
        } else if (msg == null) {
            iv_im_addfriend.setVisibility(View.VISIBLE);
            iv_im_cancle.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the list has rows. It hides the top bar and slides the parent layout up from
     * the bar's height to 0 over 300 ms. When the animation ends it opens the search screen with
     * the full list and the message, under request 1100.
     */
    @OnClick(R.id.search_layout)
    private void onSearch(View v) {
        if (allListFriends != null && allListFriends.size() > 0) {
            // The height is read before the bar is set to GONE, so the slide starts where the bar
            // used to be.
            y = mTopLayout.getHeight();
            mTopLayout.setVisibility(View.GONE);
            TranslateAnimation ta = new TranslateAnimation(0, 0, y, 0);
            ta.setDuration(300);
            ta.setFillAfter(true);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Intent intent = new Intent(PhoneBookActivity.this, SearchFriendsActivity.class);
                    intent.putExtra("friendsList", allListFriends);
                    intent.putExtra("msg", msg);
                    startActivityForResult(intent, 1100);
                    ActivityAnimUtil.setTransition(R.anim.search_animation_in, R.anim.search_animation_out);
                }
            });
            mParentLayout.startAnimation(ta);
        }
    }

    /**
     * Reads the message extra, resolves the user id with the same rule as myId, loads stored
     * friends and keeps the rest as recents, then starts the server load. Exceptions are printed
     * and swallowed, so a failure leaves mChatFriends as the empty list set at its declaration and
     * may skip loadCommbook. The method returns null.
     */
    private Void initData() {
        allListFriends = new ArrayList<Friends>();
        msg = (SendMsg) getIntent().getSerializableExtra("msg");
        try {
            String miyaid;
            if (users == null) {
                miyaid = getMyApplication().getConfig().getUsername();
            } else {
                miyaid = users.getMiyaid();
            }

            List<Friends> fss = friendsDBManager.getFriends(miyaid, false);
            // Removal goes through the iterator; removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<Friends> ite = fss.iterator();
            while (ite.hasNext()) {
                Friends fs = ite.next();
                // Entries with action active, daily or title, or with phone "1", are not chat
                // partners and are dropped.
                if ("active".equals(fs.action)) {
                    ite.remove();
                } else if ("daily".equals(fs.action)) {
                    ite.remove();
                } else if ("title".equals(fs.action)) {
                    ite.remove();
                } else if ("1".equals(fs.phone)) {
                    ite.remove();
                }
            }
            // The cast requires the database to return an ArrayList.
            mChatFriends = (ArrayList<Friends>) fss;

            loadCommbook();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Header rows carry miyaid "my" and ignore taps. In forward mode any other row opens the
     * confirm dialog. In browse mode it opens the friend's home page with flag "other".
     */
    class myItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row with an empty miyaid passes this check and is treated as a friend.
            if (TextUtils.isEmpty(allListFriends.get(position).miyaid) || !allListFriends.get(position).miyaid.equals("my")) {
                if (msg != null) {
                    if (position < allListFriends.size()) {
                        Friends friend = allListFriends.get(position);
                        showrefDialog(friend);
                    }
                } else {
                    if (position < allListFriends.size()) {
                        Intent mIntent = new Intent(PhoneBookActivity.this, Discover_MyHome.class);
                        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                        mIntent.putExtra("miyaId", allListFriends.get(position).miyaid);
                        mIntent.putExtra("flag", "other");
                        startActivity(mIntent);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds allListFriends in a fixed order. If there are recents, a recents header comes
     * first, followed by the recents. Next comes one friends header, added only if some group in
     * the map has entries, and the loop breaks after the first non-empty group. Last come all
     * groups in sorted key order. Example: one recent r1 and the map {"B":[b1], "A":[a1,a2]} give
     * [recents header, r1, friends header, a1, a2, b1]. The method always returns true.
     */
    final boolean showPhoneBook(Map<String, ?> mListFriendsData) throws Exception {
        allListFriends.clear();
        if (mChatFriends != null && mChatFriends.size() > 0) {
            Friends my = new Friends();
            my.miyaid = "my";
            my.nickname = "最近聊天";
            allListFriends.add(my);
            allListFriends.addAll(mChatFriends);
        }

        Iterator<String> itmyId = mListFriendsData.keySet().iterator();
        while (itmyId.hasNext()) {
            String key = itmyId.next();
            List<Friends> myAttFriends = (List<Friends>) mListFriendsData.get(key);
            if (myAttFriends.size() > 0) {
                Friends myg = new Friends();
                myg.miyaid = "my";
                myg.nickname = "我的好友";
                allListFriends.add(myg);
                break;
            }

        }
        // Copying into a TreeMap orders the groups by natural String key order, whatever order the
        // parsed map had.
        Map<String, List<Friends>> treeMap = new TreeMap<String, List<Friends>>(
                (Map<String, List<Friends>>) mListFriendsData);
        Iterator<String> it = treeMap.keySet().iterator();
        while (it.hasNext()) {
            List<Friends> mFriendsList = treeMap.get(it.next());
            if (mFriendsList.size() > 0) {
                Iterator<Friends> iterator = mFriendsList.iterator();
                while (iterator.hasNext()) {
                    Friends friend = iterator.next();
                    allListFriends.add(friend);
                }
            }
        }

        // The adapter and click listener are created only once, on the first non-empty build.
        // Later calls only notify, which works because the adapter was given this same list
        // instance, refilled in place. An empty result never creates the adapter.
        if (allListFriends != null && allListFriends.size() > 0) {
            if (myadapter == null) {
                fl_lv_listfriend.setOnItemClickListener(new myItemClickListener());
                myadapter = new FriendsAdapter(PhoneBookActivity.this, allListFriends, fl_lv_listfriend);
                fl_lv_listfriend.setAdapter(myadapter);
            }
            myadapter.notifyDataSetChanged();
        }
        // The loading dialog is cancelled even when the list is empty; errors from the dialog are
        // printed and ignored.
        try {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Result of the latest getNet call, read by getSendmsg to choose the send flag.
     */
    public boolean hasNet = false;

    /**
     * Posts the user id to the friends endpoint. HttpUtil calls back into the overrides below:
     * toObject parses the reply, processObject passes the parsed map to showPhoneBook, and
     * processFailed closes the loading dialog. The no-network toast appears only when isNoData is
     * true. processResult hands the raw JSON to the inherited processTask.
     */
    private void loadCommbook() {
        String url = "https://web.app.example/front/commbook/myfriends.htm";
        final String commbookMiyaid = myId();
        HttpUtil.doRequest(url, new HttpUtil.CachedRequest(this, commbookMiyaid) {
            @Override
            protected void processFailed(boolean isNoData) {
                try {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isNoData) {
                    toastNoNet();
                }
            }

            @Override
            protected boolean processResult(String jsonData) throws Exception {
                return processTask(jsonData);
            }

            @Override
            protected Object toObject(String ct) {
                // Parsed with String keys and Friends values; processObject then treats the result
                // as a map from keys to Friends lists.
                return JsonUtil.parseMap(ct, String.class, Friends.class);
            }

            @Override
            protected void processObject(Object obj) throws Exception {
                showPhoneBook((Map<String, List<Friends>>) obj);
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", commbookMiyaid);
                Log.i("我的好友 通讯录--------->", "https://web.app.example/front/commbook/myfriends.htm" + params.toString());
            }
        }, false);
    }

    /**
     * Confirm forwards to the chosen friend through toTransmit, and cancel just dismisses. This
     * local dialog is separate from the loading dialog field.
     */
    private void showrefDialog(final Friends friends) {
        BaseDialog dialog = new BaseDialog(PhoneBookActivity.this) {

            @Override
            public void setdismiss() {

            }

            @Override
            public void setconfirm() {
                toTransmit(friends);
            }

            @Override
            public void setcancle() {
                dismissDialog();
            }
        };
        dialog.setTitle("消息提示");
        dialog.setContent("确定发送给：" + friends.nickname + "？");
        dialog.showDialog();
    }

    /**
     * Binds the non-injected views and routes all four clickable controls to onClick. It then
     * creates and shows the loading dialog, which stays up until showPhoneBook or a failed request
     * cancels it.
     */
    private void initView() {
        iv_im_cancle = (TextView) findViewById(R.id.iv_im_cancle);
        fl_lv_listfriend = (ListView) findViewById(R.id.fl_lv_listfriend);
        iv_im_addfriend = (ImageView) findViewById(R.id.iv_im_addfriend);
        iv_im_addfriend.setOnClickListener(this);
        header_layout2.setOnClickListener(this);
        header_layout3.setOnClickListener(this);
        iv_im_cancle.setOnClickListener(this);
        dialog = DialogUtil.createLoadingDialog(getApplicationContext(), PhoneBookActivity.this);
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addContact(View view) {
        Intent intent = new Intent(this, AddFriendsActivity.class);
        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
        startActivity(intent);
    }

    @Override
    public void back(View view) {
        super.back(view);
    }

    /**
     * In forward mode, Back returns RESULT_OK with an intent that carries no friend. Every key
     * other than Back goes to the default handling, as does Back outside forward mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (msg != null) {
                Intent intent = new Intent(PhoneBookActivity.this, ChatDetailActivity.class);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancel ends forward mode the same way Back does: it returns RESULT_OK with no friend extra.
     * The group and fans entries pass the message along in forward mode and choose request 7002
     * for type 9 shares or 7001 for everything else, so onActivityResult knows whether to send
     * from here or return to the caller.
     */
    @Override
    public void onClick(View v) {
        Intent mIntent = null;
        switch (v.getId()) {
            case R.id.iv_im_cancle:
                mIntent = new Intent(PhoneBookActivity.this, ChatDetailActivity.class);
                setResult(RESULT_OK, mIntent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                break;
            case R.id.iv_im_addfriend:
                mIntent = new Intent(PhoneBookActivity.this, AddFriendsActivity.class);
                ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                startActivity(mIntent);
                break;
            case R.id.header_layout2:
                mIntent = new Intent(PhoneBookActivity.this, MyGroupAtivity.class);
                ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                if (msg != null) {
                    mIntent.putExtra("msg", msg);
                    if (9 == msg.type) {
                        startActivityForResult(mIntent, 7002);
                    } else {
                        startActivityForResult(mIntent, 7001);
                    }
                } else {
                    // In browse mode the group screen is opened without expecting a result.
                    startActivity(mIntent);
                }
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                break;
            case R.id.header_layout3:
                mIntent = new Intent(getApplicationContext(), MyfansActivity.class);
                mIntent.putExtra("url", "https://web.app.example/front/commbook/fans.htm");
                mIntent.putExtra("title", "我的粉丝");
                mIntent.putExtra("fans", true);
                if (msg != null) {
                    mIntent.putExtra("msg", msg);
                    if (9 == msg.type) {
                        startActivityForResult(mIntent, 7002);
                    } else {
                        startActivityForResult(mIntent, 7001);
                    }
                } else {
                    startActivity(mIntent);
                }
                ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                break;
        }
    }

    /**
     * isFirstRun is an application-wide flag; the first resume that sees it set clears it and
     * reloads the contact book once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getMyApplication().isFirstRun) {
            getMyApplication().isFirstRun = false;
            loadCommbook();
        }
    }

    /**
     * Request 1100 comes from search. If a friend was picked, that friend and the message go back
     * to this screen's caller. Data that comes back without a friend does nothing. Null data means
     * search closed without a pick, and the top bar slides back in from its negative height to 0.
     * Request 7001 relays the child's friend and message upward. Request 7002 sends the share from
     * here and finishes without setting a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = null;
        switch (requestCode) {
            case 1100:
                if (data != null) {
                    Friends mFinds = (Friends) data.getSerializableExtra("friend");
                    if (mFinds != null) {
                        SendMsg mMsg = (SendMsg) data.getSerializableExtra("msg");
                        intent = new Intent(PhoneBookActivity.this, ChatDetailActivity.class);
                        intent.putExtra("friend", mFinds);
                        intent.putExtra("msg", mMsg);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    }

                } else {
                    mTopLayout.setVisibility(View.VISIBLE);
                    int height = mTopLayout.getHeight();
                    TranslateAnimation ta = new TranslateAnimation(0, 0, -height, 0);
                    ta.setDuration(300);
                    ta.setFillAfter(true);
                    mParentLayout.startAnimation(ta);
                }
                break;
            case 7001:
                if (data != null) {
                    Friends friend = (Friends) data.getSerializableExtra("friend");
                    SendMsg msg = (SendMsg) data.getSerializableExtra("msg");
                    intent = new Intent(PhoneBookActivity.this, ChatDetailActivity.class);
                    intent.putExtra("friend", friend);
                    intent.putExtra("msg", msg);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                }
                break;
            case 7002:
                if (data != null) {
                    Friends friend = (Friends) data.getSerializableExtra("friend");
                    SendMsg msg = (SendMsg) data.getSerializableExtra("msg");
                    sendMsg(friend, msg);
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                }
                break;
        }
    }

    /**
     * Needs a non-null msg; it is reached only from the confirm dialog in forward mode. A type 9
     * message shows the loading dialog and uploads the share first. Any other type is stamped onto
     * the friend: action defaults to "msg", and the text, type, time, sender id and flag "yes" are
     * filled in. The friend and the message then go back to the caller with RESULT_OK.
     */
    final void toTransmit(Friends friends) {
        if (9 == msg.type) {
            try {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendshare(friends, msg.text);
        } else {
            if (TextUtils.isEmpty(friends.action)) {
                friends.action = "msg";
            }
            friends.msgtext = msg.text;
            // Type and time are stored as strings, for example type 1 becomes "1" and a timestamp
            // such as 1700000000000 becomes "1700000000000".
            friends.msgtype = String.valueOf(msg.type);
            friends.msgtime = String.valueOf(msg.time);
            friends.usermiyaid = myId();
            friends.flag = "yes";
            if (!TextUtils.isEmpty(friends.action) && "gmsg".equals(friends.action)) {
                friends.groupid = friends.groupid;
                friends.nickname = friends.nickname;
                friends.pic = friends.pic;
            }
            Intent intent = new Intent(PhoneBookActivity.this, ChatDetailActivity.class);
            intent.putExtra("friend", friends);
            intent.putExtra("msg", msg);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            Toast.makeText(getApplicationContext(), "转发成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses s as DataStructure JSON and posts its fields together with the user id; if parsing
     * yields null, no parameters are added. A non-empty reply replaces msg.text, is stamped onto
     * the friend as in toTransmit, and is sent through sendMsg. An empty reply only shows the
     * failure toast. Both outcomes finish the screen, and processResult always returns true.
     */
    public void sendshare(final Friends friends, final String s) {
        String url = "https://web.app.example/front/imagetext/newjosnstr.htm";
        HttpUtil.doRequest(url, new HttpUtil.CachedRequest(getApplicationContext(), false) {
            @Override
            protected void processFailed(boolean isNoData) {
                try {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isNoData) {
                    toastNoNet();
                }
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                DataStructure ds = JsonUtil.fromJson(s, DataStructure.class);
                if (ds != null) {
                    params.put("miyaid", myId());
                    params.put("url", ds.url);
                    params.put("content", ds.content);
                    params.put("pic", ds.pic);
                    params.put("title", ds.title);
                    params.put("type", ds.type);
                }
            }

            @Override
            protected boolean processResult(String jsData) throws Exception {
                try {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(jsData)) {
                    msg.text = jsData;
                    if (TextUtils.isEmpty(friends.action)) {
                        friends.action = "msg";
                    } else {
                        friends.action = friends.action;
                    }
                    friends.msgtext = msg.text;
                    friends.msgtype = String.valueOf(msg.type);
                    friends.msgtime = String.valueOf(msg.time);
                    friends.usermiyaid = myId();
                    friends.flag = "yes";
                    if (!TextUtils.isEmpty(friends.action) && "gmsg".equals(friends.action)) {
                        friends.groupid = friends.groupid;
                        friends.nickname = friends.nickname;
                        friends.pic = friends.pic;
                    }
                    if (9 == msg.type) {
                        sendMsg(friends, msg);
                    }
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    Toast.makeText(getApplicationContext(), "转发成功", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    Toast.makeText(getApplicationContext(), "转发失败", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }, false);
    }

    /**
     * A null friend sends nothing. Otherwise the friend's action decides whether the outgoing
     * message targets the user or the group.
     */
    final void sendMsg(Friends friend, SendMsg msg) {
        if (friend != null) {
            String action = friend.action;
            SendMsg outMsg = getSendmsg(friend, msg.text, msg.type, action);
            sendtextmsg(outMsg, friend);
        }
    }

    /**
     * Refreshes hasNet first: the send flag is "1" when a connection exists and "3" when none
     * does. The type is set to 9 whatever type is passed. Action must be non-null. Action "msg"
     * addresses the friend's miyaid as toid and sid; any other action addresses the groupid as
     * toid and gid. Example: action "gmsg" with groupid "g1" gives toid = gid = "g1".
     */
    private SendMsg getSendmsg(Friends friend, String msg, int type, String action) {
        getNet();
        SendMsg sendMsg = new SendMsg();
        sendMsg.sendflag = hasNet ? "1" : "3";
        sendMsg.action = action;
        sendMsg.fromid = myId();
        sendMsg.text = msg;
        sendMsg.type = 9;
        sendMsg.userid = myId();
        sendMsg.time = System.currentTimeMillis();
        if (action.equals("msg")) {
            sendMsg.toid = friend.miyaid;
            sendMsg.sid = friend.miyaid;
        } else {
            sendMsg.toid = friend.groupid;
            sendMsg.gid = friend.groupid;
        }
        return sendMsg;
    }

    public void sendtextmsg(SendMsg msg, Friends friend) {
        // A message that already has an id skips the insert; otherwise it proceeds only when the
        // database insert returns a positive value. It then sends through the message service,
        // records the friend and broadcasts "share_msg" with the action and the friend.
        if (msg.id != null || msgDBManager.insertmsg(msg) > 0) {
            getMessageService().send(msg);
            insertfriend(friend);
            Intent intent = new Intent("share_msg");
            intent.putExtra("action", msg.action);
            intent.putExtra("friend", friend);
            sendBroadcast(intent);
        }
    }

    /**
     * Prefers the stored user's miyaid and falls back to the configured username when no user
     * record exists.
     */
    private String myId() {
        return users == null ? getMyApplication().getConfig().getUsername() : users.getMiyaid();
    }

    /**
     * Action "msg" records a single user (flag false); any other action, empty included, records a
     * group (flag true).
     */
    private void insertfriend(Friends friend) {
        if (!TextUtils.isEmpty(friend.action) && "msg".equals(friend.action)) {
            friendsDBManager.checkUserOrGroup(friend, myId(), false);
        } else {
            friendsDBManager.checkUserOrGroup(friend, myId(), true);
        }
    }

    /**
     * Either a connected mobile network or a connected Wi-Fi network sets hasNet to true. A null
     * NetworkInfo for a type counts as not connected.
     */
    private void getNet() {
        boolean wifiNet;
        boolean gprsNet;
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            wifiNet = networkInfo.isConnected();
        } else {
            wifiNet = false;
        }
        NetworkInfo mobileNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetInfo != null) {
            gprsNet = mobileNetInfo.isConnected();
        } else {
            gprsNet = false;
        }

        if (gprsNet) {
            hasNet = true;
        } else if (wifiNet) {
            hasNet = true;
        } else {
            hasNet = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers registered through the annotation injector are removed before the activity is
        // torn down.
        AnnotationInjector.unregisterReceivers(PhoneBookActivity.this);
        super.onDestroy();
    }

}

/*
 * Shows a user's profile page, either the signed-in user's own (with photo editing) or another
 * user's (with follow, blacklist, report and chat actions). Setup runs through beforeInitData
 * (layout, intent extras, view injection, image options, initview), initData (services bound to
 * the shared handler, own id) and afterInitData (popups, relation request, last-login ping,
 * profile query), and afterInitData relies on the services built in initData. Network results come
 * back as messages to handler, which updates the shared fields users, fasnum, photolist, heiornot
 * and focusornot and redraws the views. Photo editing loops from a grid tile through a popup, the
 * gallery or camera, a square crop, an upload (case 3001) and a profile update (case 10055). Every
 * tap is routed through one debounced onClick keyed by view id.
 */
package com.zennelio.miya.activity.my;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.activity.AsyncActivity;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.SendLastLogin;
import com.zennelio.miya.activity.group.MyGroupAtivity;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mama.PersonageStateActivity;
import com.zennelio.miya.activity.report.Report;
import com.zennelio.miya.bean.ChatUserInfo;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.Relation;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service2.BitmapUploader;
import com.zennelio.miya.service2.UserApi;
import com.zennelio.miya.service2.UserUpdater;
import com.zennelio.miya.sqlite.dbmanger.ChatUserInfoDBManager;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.BitmapSaver;
import com.zennelio.miya.uitls.ConfirmDialog;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.ListDialog;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.dialog.HashUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.NetworkUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.time.DateParseUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends AsyncActivity with Void, so initData produces no data and afterInitData receives null;
 * the class is also the click listener for every view, popup button and PhotoPicker popup, which
 * all land in onClick.
 */
public class Discover_MyHome extends AsyncActivity<Void>   implements View.OnClickListener {

    /**
     * Filled in setdata with the user's diary as rich text through DensityUtil.setRichText and the
     * emoji loader; left untouched when diary is null.
     */
    @ViewInject(R.id.user_state_id)
    private TextView user_state = null;

    /**
     * Receives the relation's group name in the handler; tapping it opens the group list for the
     * shown user.
     */
    @ViewInject(R.id.ta_group_id)
    TextView ta_group_id = null;
    //最后登录时间
    @ViewInject(R.id.lastLoginTime)
    TextView lastLoginTime = null;
    /**
     * Made visible in afterInitData only when a profile is already loaded and belongs to the id
     * this page was opened with.
     */
    @ViewInject(R.id.user_area)
    private View area = null;
    //举报按钮
    @ViewInject(R.id.report_id)
    private ImageView report_id = null;
    //宝宝生日
    private TextView yunzhou = null;
    //用户号码
    private TextView miyaid = null;
    //昵称
    private TextView nicheng = null;
    //地区
    private TextView diqu = null;
    //加入时间
    private TextView registtime = null;
    /**
     * Displays fasnum after a follow or unfollow succeeds, and the server's fan string in setdata.
     */
    private TextView fans = null;//粉丝数
    private TextView friends = null;//好友数
    private Intent intent = null;
    private TextView xiugai = null;//修改
    /**
     * The profile currently shown; replaced by queryUserInfo, by handler cases 10080 and 10055,
     * and read by most click handlers, so it stays null until the first load completes.
     */
    Users users = null;
    /**
     * Loading dialog shown by updatapic and setPicToView and cancelled by handler results; cancel
     * calls are wrapped in try blocks so a dialog that cannot be cancelled does not stop the
     * handler.
     */
    public Dialog dialog = null;
    public ImageView imgback = null;
    /**
     * Local fan counter parsed from users.getFans(); incremented on follow, decremented on
     * unfollow but never below zero, so the counter can drift from the server until the next
     * reload.
     */
    int fasnum;
    /**
     * Bottom action bar holding follow and chat; hidden on the own page and shown for other users
     * only when the network is available during initview.
     */
    public LinearLayout buttomlin=null;//底部布局
    public LinearLayout addlin =null;//加关注
    public LinearLayout chatlin=null;//聊天

    /**
     * Screen width in pixels captured in beforeInitData; setlayoutparams sizes tiles to a quarter
     * of it.
     */
    private int width = 0;
    ImageView iv_add_focus;//加关注、已关注
    TextView tv_guanzhu;
    /**
     * userMiyaId copies miyaId in initData and is the "miyaidr" target of every relation request;
     * myMiyaId is the signed-in username from config; the others hold the last raw result strings
     * from the handler.
     */
    String isInBlackName, userMiyaId,
            delfocusUsers,//取消关注
            focusUser, miyaId,
            addBlackUser,
            myMiyaId;//本机miyaid
    /**
     * Three-valued relation flags: "false" means no relation, "true" means blacklisted (heiornot)
     * or following (focusornot), and "notclick" blocks that action because the other one is
     * active. Each handler case and the initial values set the pair together, so at most one of
     * them is "true".
     */
    String heiornot = "false";//拉黑
    String focusornot = "false";//关注
    /**
     * Popup for adding a photo; the button and layout fields passed with it to PhotoPicker are
     * still null at that point, and the popup itself comes from createPicPopup.
     */
    public PopupWindow popupWindow = null;
    public Button popupWindow_PicButton = null;
    public Button popupWindow_CameraButton = null;
    public Button popupWindow_CancleButton = null;


    public RelativeLayout poprel = null;
    public RelativeLayout password = null;

    /**
     * Reassigned by initsetpicPopupWindow right after initPopupWindow, so from afterInitData on
     * every showPopup, showSetPicPopup, gallery, camera and crop call goes through the second
     * PhotoPicker instance.
     */
    PhotoPicker photoUtil = null;

    /**
     * Popup shown on long-press of an own photo, offering set-as-avatar, delete and cancel.
     */
    private PopupWindow popupWindow1 = null;
    private Button setpicButton = null;
    private Button deleteButton = null;
    private Button cancleButton = null;
    /**
     * Recreated on every updatapic call with the same handler, so results of profile updates
     * always arrive as handler messages.
     */
    private UserUpdater mXiuGaiServrce = null;

    /**
     * Becomes true once the user explicitly picks an avatar; from then on uploads and deletes no
     * longer make the first photo the avatar automatically.
     */
    boolean setpicflag = false;
    @ViewInject(R.id.img_layout)
    private LinearLayout mImgLayout = null;
    /**
     * Index of the last long-pressed photo; used both as the photolist index for set-avatar/delete
     * and as the bitmapMap key for uploads, and stays 0 until a long-press sets it.
     */
    public int selectedPhoto;
    /**
     * Intent extra; the value "my" marks the signed-in user's own page and switches the layout,
     * avatar caching on load and the "self" extra for the dynamic page.
     */
    public String flag;
    UserApi mMyHomeServrce;
    BitmapUploader userPicfileService;
    ApplicationUtil applicationUtil;
    public EmojiLoader loader = null;
    @ViewInject(R.id.fans_layout)
    private LinearLayout mFansLayout = null;
    @ViewInject(R.id.user_state)
    private TextView mUserState = null;
    @ViewInject(R.id.baby_excepted)
    private TextView mExcepted = null;
    @ViewInject(R.id.excepted_layout)
    private RelativeLayout mExceptedLayout = null;
    @ViewInject(R.id.excepted)
    private TextView mExceptedTitle = null;
    @ViewInject(R.id.signature_text)
    private TextView mSignatureText = null;
    @ViewInject(R.id.user_pic)
    ImageView mUserPic = null;
    @ViewInject(R.id.grade)
    private TextView mGrade = null;
    /**
     * mRoundOptions draws the avatar rounded with the default user picture while loading, for
     * empty URLs and on failure; mOptions is used for grid photos without placeholders.
     */
    DisplayImageOptions mRoundOptions;
    private DisplayImageOptions mOptions;
    @ViewInject(R.id.header_pic_count)
    private TextView mHeaderPicCount = null;
    @ViewInject(R.id.header_layout)
    private LinearLayout mHeaderLayout = null;
    ImageLoader mImageLoader = null;

    /**
     * Photo URLs shown in the grid, rebuilt from the comma-separated photos string in setdata and
     * capped at eight entries there and in the upload result.
     */
    ArrayList<String> photolist;
    /**
     * Shared request map; created in afterInitData, then either replaced or cleared before each
     * request, so values from one request do not leak into the next.
     */
    HashMap<String, Object> map;
    ChatUserInfoDBManager chatUserInfoDb = null;

    /**
     * Created during field initialisation on the activity's thread, so every result is handled on
     * the UI thread and may touch views directly.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 10084://加黑
                    // A result string of "1" counts as success; any other value only shows a busy
                    // toast and leaves both relation flags unchanged.
                    addBlackUser = (String) msg.obj;
                    if ("1".equals(addBlackUser)) {
                        heiornot = "true";
                        focusornot = "notclick";
                        // Raised on the application object after each successful relation change
                        // so other screens can see that relations changed.
                        getMyApplication().isFirstRun = true;
                    } else {
                        Toast.makeText(Discover_MyHome.this, "网络正忙", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 10081://加关注
                    focusUser = (String) msg.obj;
                    if ("1".equals(focusUser)) {
                        iv_add_focus.setBackgroundResource(R.drawable.guanzhu_pic);
                        tv_guanzhu.setText("取消关注");
                        focusornot = "true";
                        heiornot = "notclick";
                        // The counter is bumped locally instead of refetching the profile, so the
                        // shown fan number updates at once.
                        fasnum++;
                        fans.setText(fasnum + "");
                        getMyApplication().isFirstRun = true;
                        // Tells listeners of "friends_refresh" that the follow list changed.
                        sendBroadcast(new Intent("friends_refresh"));
                    } else {
                        Toast.makeText(Discover_MyHome.this, "网络正忙", Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;
                case 10082://取消关注
                    delfocusUsers = (String) msg.obj;
                    if ("1".equals(delfocusUsers)) {
                        // The same success code also arrives after un-blacklisting through
                        // deleteRelation, so the icon and fan count change only when the page was
                        // in the following state.
                        if ("true".equals(focusornot)) {
                            iv_add_focus
                                    .setBackgroundResource(R.drawable.guanzhu_quxiao);
                            tv_guanzhu.setText("关注");
                            // Keeps the count from going negative if the local value was already
                            // zero.
                            if (fasnum > 0) {
                                fasnum--;
                            }
                            fans.setText(fasnum + "");
                        }
                        heiornot = "false";
                        focusornot = "false";
                        getMyApplication().isFirstRun = true;
                        sendBroadcast(new Intent("friends_refresh"));
                    } else {
                        Toast.makeText(Discover_MyHome.this, "网络正忙", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case 10083: //加黑关注状态、好友组名称
                    // The Relation object carries the group name and the last-login text for the
                    // shown user.
                    Relation r = (Relation) msg.obj;
                    ta_group_id.setText(r.groupname);
                    // The own page always shows the fixed "just now" text; for others a null
                    // lastLogin falls back to a fixed default. If miyaId is null, equals returns
                    // false and the relation's value is used.
                    lastLoginTime.setText(myMiyaId.equals(miyaId) ? "刚刚" : (r.lastLogin == null ? "一月前" : r.lastLogin));
                    // Relation flags only apply when viewing someone else; for the own page they
                    // stay "false".
                    if (!myMiyaId.equals(userMiyaId)) {
                        // The relation kind is read from the service's relative field, not from
                        // the message; "follower" and "friends" both mean following, "blacklist"
                        // means blocked, and an empty or null value resets both flags.
                        isInBlackName = mMyHomeServrce.relative;
                        if ("follower".equals(isInBlackName)) {
                            iv_add_focus.setBackgroundResource(R.drawable.guanzhu_pic);
                            tv_guanzhu.setText("取消关注");
                            heiornot = "notclick";
                            focusornot = "true";
                        } else if ("blacklist".equals(isInBlackName)) {
                            heiornot = "true";
                            focusornot = "notclick";
                        } else if ("friends".equals(isInBlackName)) {
                            iv_add_focus.setBackgroundResource(R.drawable.guanzhu_pic);
                            tv_guanzhu.setText("取消关注");
                            heiornot = "notclick";
                            focusornot = "true";
                        } else if ("".equals(isInBlackName)
                                || isInBlackName == null) {
                            heiornot = "false";
                            focusornot = "false";
                        }
                    }
                    getMyApplication().isFirstRun = true;
                    break;
                case 10080:

                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Profile comes from the service's user field rather than msg.obj.
                    users = mMyHomeServrce.user;
                    if (users != null) {
                        try {

                            setdata(users);
                            // If fans is not numeric, for example the literal "null", the
                            // exception is caught below and saveUser is skipped even though
                            // setdata already ran.
                            fasnum = Integer
                                    .valueOf(users.getFans());
                            // Only the own page caches the profile in the application.
                            if ("my".equals(flag)) {
                                applicationUtil.saveUser(users);//保存用户数据
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2100://错误信息
                    try {

                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getApplicationContext(), "数据加载错误", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 10055:
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After a profile update the new Users object arrives in msg.obj and replaces
                    // the shown profile before it is cached.
                    Users user = (Users) msg.obj;
                    users = user;

                    applicationUtil.saveUser(users);
                    // Broadcasts the new avatar URL under "updateuserpic" so other screens can
                    // refresh it.
                    Intent  intent = new Intent("updateuserpic");
                    intent.putExtra("pic", user.getPic());
                    sendBroadcast(intent);
                    mImageLoader.displayImage(users.getPic(), mUserPic, mRoundOptions);
                    Toast.makeText(Discover_MyHome.this, "图片修改成功", Toast.LENGTH_SHORT)
                            .show();
                    // Upserts the chat-side record (type 0) with the new nickname and avatar: it
                    // is saved when absent and updated when present.
                    ChatUserInfo chatuser = new ChatUserInfo();
                    chatuser.miyaid = users.getMiyaid();
                    chatuser.nickName = users.getNickname();
                    chatuser.userPic = users
                            .getPic();
                    chatuser.type = 0;
                    chatUserInfoDb = applicationUtil.getDBManager(ChatUserInfoDBManager.class);
                    ChatUserInfo chatUserInfo = chatUserInfoDb.getChatUserInfo(users.getMiyaid(), 0);
                    if (chatUserInfo == null) {
                        chatUserInfoDb.saveChatUserInfo(chatuser, 0);
                    } else {
                        chatUserInfoDb.updateChatUserInfo(chatuser);
                    }
                    break;
                // Upload finished. The bitmap kept under key selectedPhoto is written into the image cache
                // dir, named by the URL hash plus its extension. For example, "…/a.jpg" becomes
                // "<imageDir>/<hash>.jpg".
                case 3001:
                    try {
                        if (dialog != null && dialog.isShowing()) {

                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The uploader keeps the uploaded file's URL in its result field, which both
                    // names the cache file and is appended to the photo list.
                    String url = userPicfileService.result;
                    String expandedName = url.substring(url.lastIndexOf("."));
                    String picDir = getMyApplication().getCacheHelper().getCacheDir().getAbsolutePath();
                    String outfile = picDir + "/" + HashUtil.hash(url.getBytes()) + expandedName;
                    try {
                        BitmapSaver.save(bitmapMap.get(String.valueOf(selectedPhoto)), outfile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    photolist.add(url);
                    // With fewer than nine entries the grid is redrawn right away, the own grid
                    // for the own page and the read-only grid otherwise.
                    if (photolist.size() < 9) {
                        if (miyaId != null && miyaId.equals(myMiyaId)) {
                            setimageSelf();
                        } else {
                            setimage();
                        }
                    } else {
                        // Otherwise the list is trimmed to eight entries and the grid is not
                        // redrawn in this branch.
                        int size = photolist.size();
                        for (int i = 8; i < size; i++) {
                            photolist.remove(i);
                        }

                    }
                    // URLs are joined with a trailing comma, e.g. ["a.jpg","b.jpg"] gives
                    // "a.jpg,b.jpg,"; String.split in setdata drops the trailing empty piece when
                    // the list is read back.
                    StringBuffer sb = new StringBuffer();
                    map.clear();
                    if (photolist != null) {
                        for (int i = 0; i < photolist.size(); i++) {
                            sb.append(photolist.get(i) + ",");
                        }

                    }
                    // The first photo becomes the avatar only if no avatar was explicitly chosen
                    // and the current pic is the literal string "null".
                    if (!setpicflag && "null".equals(users.getPic()) && photolist.size() > 0) {
                        map.put("pic", photolist.get(0));
                    }
                    map.put("photos", sb.toString());
                    // Sends the new photo list, plus pic when set above, as a profile update; the
                    // answer returns as handler case 10055.
                    updatapic(map);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Time of the last accepted tap, used by onClick to drop taps arriving within one second of
     * it.
     */
    private long currentTime=0;
    /**
     * Bitmaps waiting for upload, keyed by the slot index selectedPhoto as a string. The 3001 result looks
     * them up with the same key.
     */
    HashMap<String, Bitmap> bitmapMap = new HashMap<>();

    @Override
    protected void beforeInitData(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, otherwise Android throws when
        // the window feature is added afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dis_setting_myhome);
        applicationUtil = (ApplicationUtil) getApplication();
        chatUserInfoDb = applicationUtil.getDBManager(ChatUserInfoDBManager.class);
        // 获取屏幕宽度
        DisplayMetrics metrics = new DisplayMetrics();
        // 将当前窗口的一些信息放在DisplayMetrics类中
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 获取手机屏幕宽度（像素）
        width = metrics.widthPixels;
        // miyaId is the user to show; it may be absent, in which case afterInitData queries the
        // signed-in user instead.
        flag = getIntent().getStringExtra("flag");
        miyaId = getIntent().getStringExtra("miyaId");
        loader = new EmojiLoader(this);

        // 注入View控件
        AnnotationInjector.injectViews(Discover_MyHome.this);
        // The image loader comes from the application singleton, so its memory and disk caches are
        // shared with the rest of the app.
        mImageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
        // 初始化网络图片的参数
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The avatar is drawn with a 200-pixel corner radius and shows the default user picture
        // whenever no image is available.
        mRoundOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_pic)
                .showImageForEmptyUri(R.drawable.user_pic)
                .showImageOnFail(R.drawable.user_pic).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(200)).build();
        // Must run after view injection because initview dereferences injected fields such as
        // mFansLayout, report_id and ta_group_id.
        initview();
    }

    @Override
    protected void afterInitData(Void data) {
        // Built here rather than in beforeInitData; both pickers get this activity as listener so
        // their buttons end up in onClick.
        initPopupWindow();//初始化底部弹出框
        initsetpicPopupWindow();
        map = new HashMap<>();
        // Relation requests carry the signed-in id as "miyaid" and the shown user as "miyaidr".
        map.put("miyaid", myMiyaId);
        map.put("miyaidr", userMiyaId);
        mMyHomeServrce.loadDynamic(map);
        // The last-login ping is sent only when SendLastLogin reports that a send is due.
        SendLastLogin lastLogin = new SendLastLogin(Discover_MyHome.this, myMiyaId);
        if (lastLogin.isSendFlag()) {
            lastLogin.sendLastLogin();
        }
        // The profile query starts only after this check, so users is non-null here only if it was
        // filled earlier.
        if (users != null && users.getMiyaid().equals(miyaId)) {
            area.setVisibility(View.VISIBLE);
        }
        // Falls back to the signed-in id when the page was opened without a target id.
        queryUserInfo(miyaId == null ? myMiyaId : miyaId);
    }

    @Override
    protected Void initData() {
        // The update service and UserApi share the activity handler, so both deliver results
        // through the same switch.
        mXiuGaiServrce = new UserUpdater(this,
                handler);
        // userMiyaId stays null when no target id was passed; requests then send a null "miyaidr".
        userMiyaId = miyaId;
        myMiyaId = applicationUtil.getConfig().getUsername();
        mMyHomeServrce = new UserApi(this, handler);
        return null;
    }

   //查看个人动态
    @OnClick(R.id.to_dynamic_layout)
    private void toState(View btn) {
        // Taps before the profile has loaded are ignored because users is still null.
        if (users != null) {
            Intent intent = new Intent(getApplicationContext(),
                    PersonageStateActivity.class);
            intent.putExtra("miyaid", users.getMiyaid());
            intent.putExtra("nickname", users.getNickname());
            intent.putExtra("pic", users.getPic());
            // Tells the dynamic page whether it shows the signed-in user's own posts.
            if ("my".equals(flag)) {
                intent.putExtra("self", true);
            } else {
                intent.putExtra("self", false);
            }
            intent.putExtra("excepted", users.getExpected());
            intent.putExtra("targetClassName", Discover_MyHome.class.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers registered from @Broadcast methods such as onUpdateUser are unregistered
        // before the activity is destroyed.
        AnnotationInjector.unregisterReceivers(Discover_MyHome.this);
        super.onDestroy();
    }

    /**
     * Reacts to the "updateuser" broadcast only when the loaded profile is the one this page was
     * opened for; the own page then re-broadcasts "updateuserinfo" so other screens refresh too.
     */
    @Broadcast("updateuser")
    private void onUpdateUser() {
        if (users != null && users.getMiyaid().equals(miyaId)) {
            loadData();
            if ("my".equals(flag)) {
                sendBroadcast(new Intent("updateuserinfo"));
            }
        }
    }

    private void queryUserInfo(final String miyaid) {
        // The request is cached per CachedRequest settings; processResult fills the page and
        // processFailed only toasts when asked to notify the user.
        HttpUtil.doRequest("http://api.example/front/user/info.htm", new HttpUtil.CachedRequest(this, miyaid) {
            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
                Log.i("个人主页--------->", "http://api.example/front/user/info.htm" + params.toString());
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                // The parsed profile replaces users before setdata, so later taps see the fresh
                // data.
                users = JsonUtil.fromJson(result, Users.class);
                setdata(users);
                // The literal "null" fan string is skipped so Integer.valueOf does not throw;
                // fasnum then keeps its previous value.
                if (!"null".equals(users.getFans())) {
                    fasnum = Integer.valueOf(users.getFans());
                }
                // The chat cache is touched only when an entry already exists and the nickname or
                // avatar differs; TextUtils.equals treats two nulls as equal, so missing values do
                // not trigger writes.
                ChatUserInfo chatUserInfo = chatUserInfoDb.getChatUserInfo(users.getMiyaid(), 0);
                if (chatUserInfo != null) {
                    if (!(TextUtils.equals(users.getNickname(), chatUserInfo.nickName) && TextUtils.equals(users.getPic(), chatUserInfo.userPic))) {
                        ChatUserInfo chat = new ChatUserInfo();
                        chat.miyaid = users.getMiyaid();
                        chat.nickName = users.getNickname();
                        chat.userPic = users.getPic();
                        chat.type = 0;
                        chatUserInfoDb.updateChatUserInfo(chat);
                    }
                }
                return true;
            }

            @Override
            protected void processFailed(boolean notifyUser) {
                if (notifyUser) {
                    toastNoNet();
                }
            }

            @Override
            protected Long getCacheTime() {
                // No cache time (null) for the own profile so edits show at once; other profiles
                // use 600000 ms, which is ten minutes.
                return myMiyaId.equals(miyaid) ? null : 600000L;
            }
        }, false);
    }

    void initview() {
        // Background alpha ranges 0 to 255, so 200 leaves the fan layout slightly see-through.
        mFansLayout.getBackground().setAlpha(200);
        dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);

        //底部布局初始化
        addlin = (LinearLayout) findViewById(R.id.add_lin);
        chatlin = (LinearLayout) findViewById(R.id.chat_lin);
        addlin.setOnClickListener(this);
        chatlin.setOnClickListener(this);

        report_id.setOnClickListener(this);
        tv_guanzhu = (TextView) findViewById(R.id.tv_guanzhu);
        iv_add_focus = (ImageView) findViewById(R.id.iv_add_focus);
        yunzhou = (TextView) findViewById(R.id.user_yunzhouqi_id);
        miyaid = (TextView) findViewById(R.id.user_miyanum_id);
        diqu = (TextView) findViewById(R.id.user_dizhi_id);
        registtime = (TextView) findViewById(R.id.user_time_id);
        nicheng = (TextView) findViewById(R.id.user_nicheng_id);
        fans = (TextView) findViewById(R.id.fans_num);
        friends = (TextView) findViewById(R.id.friends_num);
        xiugai = (TextView) findViewById(R.id.xiugai_id);
        xiugai.setOnClickListener(this);

        buttomlin = (LinearLayout) findViewById(R.id.userinfo_bottom_lin);

        imgback = (ImageView) findViewById(R.id.image_id);
        imgback.setOnClickListener(this);
        ta_group_id.setOnClickListener(this);

        // Own page: report and bottom bar hidden, edit visible, fan layout clickable; for others
        // the buttons change only when a network is available, otherwise the layout defaults
        // remain.
        if ("my".equals(flag)) {
            report_id.setVisibility(View.GONE);
            xiugai.setVisibility(View.VISIBLE);
            buttomlin.setVisibility(View.GONE);
            mFansLayout.setOnClickListener(this);
        } else {
            if (NetworkUtil.isNetworkAvailable(getApplicationContext()) == true) {
                xiugai.setVisibility(View.GONE);
                buttomlin.setVisibility(View.VISIBLE);
                report_id.setVisibility(View.VISIBLE);


            }
        }


    }

    // 设置图片的宽高
    public void setlayoutparams(ImageView view) {
        // Each tile is a quarter of the screen width, e.g. 1080 px gives 270 px squares.
        int itemWidth = width / 4;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = itemWidth;
        params.height = itemWidth;
        view.setLayoutParams(params);
    }

    /**
     * Writes the shown user's nickname and avatar into the friends table and broadcasts
     * "updateuserinfook" so friend lists can refresh.
     */
    private void updateNameAndPic(Users user) {
        Friends friends = new Friends();
        friends.miyaid = user.getMiyaid();
        friends.nickname = user.getNickname();
        friends.pic = user.getPic();
        applicationUtil.getDBManager(FriendsDBManager.class).update(friends);
        sendBroadcast(new Intent("updateuserinfook"));
    }

    public void setdata(Users data) {

        // A disabled user gets a dialog whose confirm closes the page; the rest of setdata still
        // fills the views behind it.
        if (data.disabled) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this, false) {
                @Override
                public void setconfirm() {
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }

                @Override
                public void setcancle() {
                }
            };
            confirmDialog.tv_confirm.setText("确定");
            confirmDialog.setContent("该用户已被禁用");
            confirmDialog.showDialog();
        }

        // Other users update the friends record; the signed-in user updates the local user table
        // instead.
        if (!myMiyaId.equals(data.getMiyaid())) {
            updateNameAndPic(data);
        } else {
            // 更新数据库
            applicationUtil.getDBManager(UserDBManager.class).updateUsers(data);
        }
        // Only the first eight comma-separated positions are read and literal "null" entries are
        // skipped, e.g. "a,null,b" gives [a, b]; a null photos string leaves the list empty.
        photolist = new ArrayList<>();
        if (data != null && data.getPhotos() != null) {
            String[] arr = data.getPhotos().split(",");
            for (int i = 0; i < arr.length; i++) {
                if (i < 8) {
                    if (!"null".equals(arr[i])) {
                        photolist.add(arr[i]);
                    }
                } else {
                    break;
                }
            }
        } else {
            // setimageSelf sets the header visible again right after, so this hiding only lasts
            // for other users' pages.
            this.mHeaderLayout.setVisibility(View.GONE);
        }
        if (miyaId != null && miyaId.equals(myMiyaId)) {
            setimageSelf();
        } else {
            setimage();
        }

        // The literal "null" fan string hides the whole fan and friend counter block.
        if (!"null".equals(data.getFans())) {
            mFansLayout.setVisibility(View.VISIBLE);
            fans.setText(data.getFans());
            friends.setText(data.getFriends());
        } else {
            mFansLayout.setVisibility(View.GONE);
        }
        if (data.titles != null) {
            mGrade.setVisibility(View.VISIBLE);
            mGrade.setText(data.titles.chat);
        } else {
            mGrade.setVisibility(View.GONE);
        }
        if (data.getArea() != null
                && !"null".equals(data.getArea())) {
            diqu.setText(data.getArea());

        } else {
            diqu.setText("暂未填写地区");
        }
        miyaid.setText(data.getMiyaid());
        if (data.getNickname() != null
                && !"null".equals(data.getNickname())) {
            nicheng.setText(data.getNickname());
        } else {
            nicheng.setText("暂未设置昵称");
        }
        // Shows a default text when no birth value is present.
        if (data.birth == null) yunzhou.setText("未设置宝宝生日");
        else yunzhou.setText(data.birth);
        // Registration time is parsed as epoch milliseconds; a parse failure is swallowed and
        // leaves the previous text.
        if (!"null".equals(data.getRegistrationtime())) {
            try {
                registtime.setText(
                        DateUtil.formatDate(Long.valueOf(data.getRegistrationtime())));
            } catch (Exception e) {
            }
        }
        if (data.diary != null) {
            DensityUtil.setRichText(applicationUtil, loader, user_state, data.diary, null);
        }
        final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        // An expected date drives both the shown date and the pregnancy-state label via
        // setUserState; without one the state falls back to preparing.
        if (!StringUtil.isEmpty(data.getExpected())) {
            Date exceptDate = DateParseUtil.parse(data.getExpected(), false);
            mExcepted.setText(sf.format(exceptDate));
            setUserState(exceptDate);
        } else {
            setUserState(null);
        }
        if (!StringUtil.isEmpty(data.getSignature())) {
            mSignatureText.setText(data.getSignature());
        } else {
            mSignatureText.setText("暂未设置签名");
        }

        // 加载主图像
        if (!TextUtils.isEmpty(data.getPic())) {
            mImageLoader.displayImage(data.getPic(), mUserPic,
                    mRoundOptions);

            if (!StringUtil.isEmpty(data.getPhotos())) {
                final ArrayList<String> list = new ArrayList<>();
                list.add(data.getPic());
                mUserPic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ImagePagerActivity.show(Discover_MyHome.this, null, 3, list, 0);
                    }
                });
            }
        }
    }

    /**
     * Own-photo grid: one tile per photo plus a trailing add tile, rebuilt from scratch each call.
     * With 3 photos len becomes 4 and the fourth tile is the add button; with 8 photos len is 9,
     * so the add tile is hidden and no ninth photo can be added.
     */
    final void setimageSelf() {
        mImgLayout.removeAllViews();

        // 设置图片的规格
        int imgMeasure = DensityUtil.dip2px(getApplicationContext(), 85);
        // 设置图片的外边距
        int imgPadding = DensityUtil.dip2px(getApplicationContext(), 5);
        this.mHeaderLayout.setVisibility(View.VISIBLE);
        if (photolist != null && photolist.size() > 0) {
            int len = photolist.size();
            this.mHeaderPicCount.setText("(" + len + ")");
            len += 1;
            for (int i = 0; i < len; i++) {
                String url = null;
                // Only the extra last slot has no URL, which turns it into the add tile.
                if (len - 1 != i) {
                    url = photolist.get(i);
                }

                LinearLayout linearLayout = new LinearLayout(
                        getApplicationContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                ImageView imgPic = new ImageView(getApplicationContext());
                imgPic.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
                imgPic.setAdjustViewBounds(false);
                imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        imgMeasure, imgMeasure);
                imgPic.setLayoutParams(lp);
                linearLayout.addView(imgPic);
                mImgLayout.addView(linearLayout);
                if (!TextUtils.isEmpty(url)) {

                    mImageLoader.displayImage(url, imgPic, mOptions);

                    // Copied into a final local so each listener keeps its own index.
                    final int imgIndex = i;
                    imgPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImagePagerActivity.show(Discover_MyHome.this, null, 3, photolist, imgIndex);
                        }
                    });
                    imgPic.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Remembers which photo was long-pressed. The set-avatar and delete
                            // actions in onClick act on index selectedPhoto.
                            selectedPhoto = imgIndex;
                            photoUtil.showSetPicPopup();
                            return true;
                        }
                    });

                } else {
                    // An empty URL that is not in the last slot leaves a blank tile with no
                    // listeners.
                    if (i == len - 1) {
                        if (len < 9) {
                            imgPic.setScaleType(ImageView.ScaleType.FIT_XY);
                            imgPic.setVisibility(View.VISIBLE);
                            imgPic.setImageResource(R.drawable.add_img);
                            imgPic.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    photoUtil.showPopup(popupWindow);
                                }
                            });

                        } else {
                            imgPic.setVisibility(View.GONE);
                        }

                    }
                }
            }
        } else {
            // With no photos the grid holds only the add tile and the counter reads "(0)".
            this.mHeaderPicCount.setText("(0)");
            LinearLayout linearLayout = new LinearLayout(
                    getApplicationContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ImageView imgPic = new ImageView(getApplicationContext());
            imgPic.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
            imgPic.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    imgMeasure, imgMeasure);
            imgPic.setLayoutParams(lp);
            linearLayout.addView(imgPic);
            mImgLayout.addView(linearLayout);
            imgPic.setImageResource(R.drawable.add_img);
            imgPic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    photoUtil.showPopup(popupWindow);
                }
            });
        }
    }

    /**
     * Read-only grid for other users: no add tile and no long-press menu, and the header is made
     * visible only when photos exist.
     */
    final void setimage() {
        mImgLayout.removeAllViews();
        // 设置图片的规格
        int imgMeasure = DensityUtil.dip2px(getApplicationContext(), 85);
        int imgPadding = DensityUtil.dip2px(getApplicationContext(), 5);
        if (photolist != null && photolist.size() > 0) {
            this.mHeaderLayout.setVisibility(View.VISIBLE);
            int len = photolist.size();
            this.mHeaderPicCount.setText("(" + len + ")");
            for (int i = 0; i < len; i++) {

                String url = photolist.get(i);
                LinearLayout linearLayout = new LinearLayout(
                        getApplicationContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                ImageView imgPic = new ImageView(getApplicationContext());
                imgPic.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
                imgPic.setAdjustViewBounds(false);
                imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        imgMeasure, imgMeasure);
                imgPic.setLayoutParams(lp);
                linearLayout.addView(imgPic);
                mImgLayout.addView(linearLayout);
                mImageLoader.displayImage(url, imgPic, mOptions);
                final int imgIndex = i;
                imgPic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ImagePagerActivity.show(Discover_MyHome.this, null, 3, photolist, imgIndex);
                    }
                });
            }
        }
    }

    /**
     * 显示用户状态
     *
     * @param exceptDate
     */
    private void setUserState(Date exceptDate) {
        // Picks one of three labels from the expected date using DateUtil: pregnant shows the
        // due-date row, born shows it as baby's birthday, and anything else, including a null
        // date, hides that row.
        try {
            if (exceptDate != null) {
                try {
                    if (DateUtil.isPregnant(exceptDate)) {
                        mUserState.setText(R.string.pregnant);
                        mExceptedTitle.setText("预产期");
                        mExceptedLayout.setVisibility(View.VISIBLE);
                    } else if (DateUtil.isBorn(exceptDate)) {
                        mUserState.setText(R.string.baby_borns);
                        mExceptedTitle.setText("宝宝生日");
                        mExceptedLayout.setVisibility(View.VISIBLE);
                    } else {
                        mUserState.setText(R.string.prepare_preg);
                        mExceptedLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mUserState.setText(R.string.prepare_preg);
                mExceptedLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        // Taps within one second of the last accepted tap are dropped for every id handled here,
        // popup buttons included.
        if(System.currentTimeMillis()-currentTime>1000) {
            currentTime = System.currentTimeMillis();
            switch (v.getId()) {
                case R.id.image_id:
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    break;
                case R.id.report_id:
                    ArrayList<String> slist = new ArrayList<String>();
                    // The first menu entry offers block unless heiornot is "true", in which case
                    // it offers unblock.
                    if ("false".equals(heiornot) || "notclick".equals(heiornot)) {
                        slist.add("拉黑");
                    } else {
                        slist.add("取消拉黑");
                    }
                    slist.add("举报");
                    new ListDialog(Discover_MyHome.this, slist) {

                        @Override
                        public void setitemclick(int position) {
                            switch (position) {
                                case 0:
                                    // "false" asks for confirmation and then blacklists; "true"
                                    // removes the relation at once without a dialog; "notclick"
                                    // means the user is followed and only shows a toast asking to
                                    // unfollow first.
                                    if ("false".equals(heiornot)) {
                                        BaseDialog blackDialog = new BaseDialog(Discover_MyHome.this) {

                                            @Override
                                            public void setdismiss() {

                                            }

                                            @Override
                                            public void setconfirm() {
                                                map = new HashMap<>();
                                                map.put("miyaid", myMiyaId);
                                                map.put("miyaidr", userMiyaId);
                                                mMyHomeServrce.loadBlacklist(map);


                                            }

                                            @Override
                                            public void setcancle() {

                                            }
                                        };
                                        blackDialog.setTitle("消息提示");
                                        blackDialog.setContent("确认拉黑此用户吗?");
                                        blackDialog.showDialog();
                                    } else if ("true".equals(heiornot)) {
                                        map = new HashMap<>();
                                        map.put("miyaid", myMiyaId);
                                        map.put("miyaidr", userMiyaId);
                                        mMyHomeServrce.deleteRelation(map);
                                    } else {
                                        Toast.makeText(Discover_MyHome.this, "请取消关注",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    break;

                                case 1:
                                    // Reports the shown user as target with the signed-in id as
                                    // reporter.
                                    new Report(Discover_MyHome.this, Discover_MyHome.this)
                                            .reportUser(myMiyaId, 0, userMiyaId, null, null, null, -1);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }.showDialog();
                    break;
                case R.id.xiugai_id:
                    intent = new Intent(Discover_MyHome.this,
                            XiuGaiActivity.class);
                    // Passes the current profile to the edit screen; it is null if the profile has
                    // not loaded yet.
                    intent.putExtra("users", users);
                    intent.putExtra("targetClassName", Discover_MyHome.class.getName());
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    break;
                case R.id.ta_group_id:
                    intent = new Intent(Discover_MyHome.this, MyGroupAtivity.class);
                    // The group list is opened with MySettingActivity as its target class name and
                    // the shown user's id.
                    intent.putExtra("targetClassName", MySettingActivity.class.getName());
                    intent.putExtra("miyaid", userMiyaId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    break;


                case R.id.chat_lin:
                    // 聊天
                    if (users != null) toChat();
                    break;
                case R.id.add_lin:
                    // 加关注

                    if ("false".equals(focusornot)) {
                        map = new HashMap<>();
                        map.put("miyaid", myMiyaId);
                        map.put("miyaidr", userMiyaId);
                        mMyHomeServrce.follow(map);
                        dialog.dismiss();
                    } else if ("true".equals(focusornot)) {
                        BaseDialog unfollowDialog = new BaseDialog(Discover_MyHome.this) {

                            @Override
                            public void setdismiss() {

                            }

                            @Override
                            public void setconfirm() {
                                map = new HashMap<>();
                                map.put("miyaid", myMiyaId);
                                map.put("miyaidr", userMiyaId);
                                mMyHomeServrce.deleteRelation(map);
                                // Set on confirmation, before the unfollow result arrives; the
                                // handler sets it again on success.
                                getMyApplication().isFirstRun = true;
                            }

                            @Override
                            public void setcancle() {

                            }
                        };
                        unfollowDialog.setTitle("消息提示");
                        unfollowDialog.setContent("确认要取消关注此用户吗？");
                        unfollowDialog.showDialog();

                    } else {
                        Toast.makeText(Discover_MyHome.this, "请取消拉黑状态",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Add-photo popup buttons: both sources dismiss the popup first, then start the
                // picker whose result arrives in onActivityResult.
                case R.id.hostpersonpopupwindow_picce:
                    popupWindow.dismiss();
                    photoUtil.pickFromGallery();
                    break;
                case R.id.hostpersonpopupwindow_piccamera:
                    popupWindow.dismiss();
                    photoUtil.takePhoto();

                    break;
                case R.id.hostpersonpopupwindow_cancle:
                    popupWindow.dismiss();
                    break;
                case R.id.setpic_picce:
                    // The bound check ignores a selectedPhoto that no longer points into the list;
                    // a chosen avatar sets setpicflag so later edits keep it.
                    if (selectedPhoto < photolist.size()) {
                        setpicflag = true;
                        popupWindow1.dismiss();
                        map.clear();
                        // The map is cleared so only pic is sent; updatapic adds the user id.
                        map.put("pic", photolist.get(selectedPhoto));
                        updatapic(map);
                        if (miyaId != null && miyaId.equals(myMiyaId)) {
                            setimageSelf();
                        } else {
                            setimage();
                        }
                    }
                    break;
                case R.id.setpic_delete:
                    popupWindow1.dismiss();

                    // The bound check keeps a stale selectedPhoto from removing a wrong or missing entry.
                    if (photolist.size() > selectedPhoto) {
                        photolist.remove(selectedPhoto);
                    }
                    StringBuffer sb = new StringBuffer();
                    int len = photolist.size();
                    for (int i = 0; i < len; i++) {
                        sb.append(photolist.get(i) + ",");
                    }
                    map.clear();
                    // Deleting follows the same first-photo avatar rule as uploads; when the last
                    // photo is removed both photos and pic are sent as the literal "null".
                    if (!setpicflag && "null".equals(users.getPic()) && photolist.size() > 0) {
                        map.put("pic", photolist.get(0));
                    }
                    if (photolist.size() > 0) {
                        map.put("photos", sb.toString());

                    } else {
                        map.put("photos", "null");
                        map.put("pic", "null");
                    }

                    updatapic(map);
                    if (miyaId != null && miyaId.equals(myMiyaId)) {
                        setimageSelf();
                    } else {
                        setimage();
                    }
                    break;
                case R.id.setpic_cancle:
                    popupWindow1.dismiss();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Shows the loading dialog, adds the shown user's id and sends the update; miyaId is set on
     * these paths because the editing tiles are only built by setimageSelf, which needs miyaId to
     * equal myMiyaId.
     */
    final void updatapic(HashMap<String, Object> map) {
        mXiuGaiServrce = new UserUpdater(this,
                handler);
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("miyaid", miyaId);
        mXiuGaiServrce.updateUser(map);
    }

    // 添加图片的popupWindow的初始化
    public void initPopupWindow() {
        // The popup and button fields are still null when passed; the usable popup is the one
        // returned by createPicPopup.
        photoUtil = new PhotoPicker(getApplicationContext(),
                Discover_MyHome.this, popupWindow, popupWindow_PicButton,
                popupWindow_CameraButton, popupWindow_CancleButton, poprel,
                this);
        popupWindow = photoUtil.createPicPopup();
    }

    // 设置图片操作
    public void initsetpicPopupWindow() {
        // The extra byte argument selects the PhotoPicker constructor for the set-avatar/delete
        // popup; this instance replaces the one from initPopupWindow.
        photoUtil = new PhotoPicker(getApplicationContext(),
                Discover_MyHome.this, popupWindow1, setpicButton,
                deleteButton, cancleButton, poprel,
                this, (byte) 0);
        popupWindow1 = photoUtil.createSetPicPopup();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery (201) and camera (202) results both feed the square crop, and the crop
        // result (203) is uploaded.
        switch (requestCode) {
            case 201://从相册
                // A cancelled gallery pick returns null data and is ignored.
                if (data != null) {
                    photoUtil.cropSquare(data.getData());
                }
                break;
            case 202://从相机
                ApplicationUtil applicationUtil = getMyApplication();
                // The camera writes temp.jpeg in the cache dir; cropping starts only on RESULT_OK
                // with a non-empty file, so a cancelled shot or an old empty file is ignored.
                File file = new File(applicationUtil.getCacheHelper().getCacheDir(), "temp.jpeg");
                if (resultCode == RESULT_OK && file.length() > 0) {
                    photoUtil.cropSquare(Uri.fromFile(file));
                }
                break;
            case 203://裁剪结果
                if (data != null) {
                    setPicToView(data);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Uploads the cropped bitmap for the shown user. It is stored under selectedPhoto first so the 3001 result
     * can save it to the cache.
     */
    private void setPicToView(Intent picdata) {
        // A new uploader is made per upload, and its result field is what the 3001 case reads.
        this.userPicfileService = new BitmapUploader(handler, getApplicationContext());
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            // The cropped bitmap comes back in the "data" extra; a missing bundle or bitmap skips
            // the upload silently.
            Bitmap photo = extras.getParcelable("data");
            if (photo != null) {
                bitmapMap.put(String.valueOf(selectedPhoto), photo);
                try {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                HashMap<String, String> reqParamMap = new HashMap<>();
                // The upload is tagged with the loaded profile's id, so users must already be set
                // when a crop returns.
                reqParamMap.put("miyaid", users.getMiyaid());
                userPicfileService.uploadBitmap(reqParamMap, photo, "pic.jpg");
            }
        }
    }

    /**
     * Builds a Friends entry with zero unread count and "msg" action from the shown profile, opens
     * the chat with it, then closes this page.
     */
    public void toChat() {
        Friends friend = new Friends();
        friend.miyaid = users.getMiyaid();
        friend.count = "0";
        friend.nickname = users.getNickname();
        friend.flag = "yes";
        friend.action = "msg";
        friend.pic = users.getPic();
        Intent intent = new Intent(getApplicationContext(), ChatDetailActivity.class);
        intent.putExtra("friend", friend);
        intent.putExtra("action", "msg");
        startActivity(intent);
        overridePendingTransition(
                R.anim.push_right_in, R.anim.push_left_out);
        finish();


    }

    /**
     * Back finishes with the left-in/right-out animation and consumes the key so the default
     * handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Discover_MyHome.this.finish();
            overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the add-photo popup, matching the add tile's own listener in setimageSelf.
     */
    class AddImagsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Discover_MyHome.this.photoUtil.showPopup(Discover_MyHome.this.popupWindow);
        }
    }

    /**
     * 查看单个图片时点击事件
     */
    class ImageOnClickListener implements View.OnClickListener {
        /**
         * Opens the pager on photolist at the stored position using mode 1, while the grid tiles
         * use mode 3.
         */
        int position;

        public ImageOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            ImagePagerActivity.show(Discover_MyHome.this, null, 1, photolist, position);
        }

    }
}

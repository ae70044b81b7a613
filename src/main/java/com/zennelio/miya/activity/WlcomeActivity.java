/*
 * Runs the splash screen. On its first resume it loads the stored user and the channel logo, asks
 * the server whether a newer app version exists, and then sends the user on to the next screen. A
 * failed or up-to-date version check calls startApp, which posts a delayed message; its handler
 * opens the intro screen or the login screen, or logs in automatically. login and queryUserInfo
 * talk to the server through CachedRequest callbacks, and each ends by opening the main tabs or
 * calling exit. The users and versionResult fields carry state between these callbacks.
 */
package com.zennelio.miya.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.bean.VersionResult;
import com.zennelio.miya.channel.ChannelLogos;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 欢迎页
 */
public class WlcomeActivity extends ActionActivity {
    private ApplicationUtil application;
    private MyBroadcastReceiver broadcastReceiver;

    /**
     * Message code for the handler's second case; a message with this code must carry a
     * VersionResult in obj, and the handler shows the upgrade dialog with type 0 for it.
     */
    private static final int	DOWNLOADED			= 18310;
    Config config;
    /**
     * Starts as the user row read from the local database and is replaced by whatever
     * queryUserInfo or a successful login parses.
     */
    Users users;
    public FriendsDBManager friendsDBManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
    }

    /**
     * 初始化广播接收者
     */
    private void init() {
        broadcastReceiver = new MyBroadcastReceiver();
        registerBoradcastReceiver();
        // Must be set before checkUpdate runs, because the version request and the handler's
        // first-run check both read it.
        versionName = getVersionName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check makes the setup run once per instance, so the receiver is registered
        // exactly once and matches the single unregister in onDestroy.
        if (application == null) {
            application = (ApplicationUtil) getApplication();
            config = application.getConfig();
            getUser_2();
            init();
            checkUpdate();

        }
    }

    void getUser_2() {
        mUserDB = getMyApplication().getDBManager(UserDBManager.class);
        // May be null when no user is stored; startApp and the handler treat null as "send to the
        // login screen".
        users = mUserDB.getUser();

        ImageView logo = (ImageView)findViewById(R.id.firstpublishLogo);
        // The logo view stays in its layout state unless ChannelLogos has an image for the
        // configured channel.
        Integer logoId = ChannelLogos.getLogo(config.getChannel());
        if (logoId != null) {
            logo.setImageResource(logoId);
            logo.setVisibility(View.VISIBLE);
        }

    }

    String versionName;

    /**
     * 查询用户信息
     */
    final void queryUserInfo(final String miyaID) {
        String url = "http://web.service.example/front/user/info.htm";
        CachedRequest request = new CachedRequest(WlcomeActivity.this, miyaID) {
            @Override
            protected boolean processResult(String content) throws Exception {
                // The user parsed from this response is handed straight to login, so login's
                // initParams reads its password, miyaid and phone.
                users = JsonUtil.fromJson(content, Users.class);
                login(users);
                return true;
            }

            @Override
            protected void processFailed(boolean isParseError) {
                // toastNoNet comes from the parent activity; on failure this request does not move
                // the user off the splash screen.
                toastNoNet();
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaID);
            }
        };
        HttpUtil.doRequest(url, request, false);
    }

    /**
     * Set by checkUpdate; login reads it so that a status "2" rejection can still offer the
     * upgrade dialog.
     */
    VersionResult versionResult = null;

    /**
     * 登录
     */
    final void login(final Users users) {
        // The server reports a rejection with a "reason" key; a response without that key is
        // parsed as the logged-in user.
        String url = "http://web.service.example/front/user/login.htm";
        CachedRequest request = new CachedRequest(this, false) {
            @Override
            protected boolean processResult(String content) throws Exception {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("reason")) {
                    // Only status "2" keeps the chance to upgrade: the dialog with type 1 exits to
                    // the login screen when dismissed, so both paths end there.
                    if (jsonObject.has("status") && "2".equals(jsonObject.getString("status"))) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("reason"), Toast.LENGTH_SHORT).show();
                        if (versionResult != null)
                            showDialog(versionResult, 1);
                        else
                            exit(null);

                    } else {

                    // Any other rejection shows the server's reason as a toast inside exit and
                    // returns to the login screen.
                    exit(jsonObject.getString("reason"));
                    }

                } else {
                    WlcomeActivity.this.users = JsonUtil.fromJson(jsonObject, Users.class);
                    // A parsed user without a miyaid counts as a failed login, even though the
                    // server sent no reason.
                    if (WlcomeActivity.this.users != null && WlcomeActivity.this.users.getMiyaid() != null) {
                        startSocket(WlcomeActivity.this.users);
                        Intent intent = new Intent(WlcomeActivity.this, MainTabActivity.class);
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
            protected void processFailed(boolean isParseError) {
                // A network or parse failure still opens the main tabs, using the users argument
                // rather than the field, so a stored account can go on without a connection.
                startSocket(users);
                Intent intent = new Intent(WlcomeActivity.this, MainTabActivity.class);
                ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

            }

            @Override
            protected void initParams(Map<String, Object> params) {
                // The stored password value is sent as is under the "encypasswd" key, next to the
                // miyaid as username, the phone and the device id.
                params.put("encypasswd", users.getPassword());
                params.put("username", users.getMiyaid());
                params.put("phone", users.getPhone());
                params.put("device", getMyApplication().getConfig().getDeviceId());
            }

        };
        HttpUtil.doRequest(url, request, false);
    }

    /**
     * 返回登录页
     */
    final void exit(String reason) {
        // A null or empty reason skips the toast, so exit(null) only navigates.
        if (!TextUtils.isEmpty(reason))
            Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), RegistLoginActivity.class);
        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        finish();
    }

    /**
     * 开启Socket服务
     */
    public void startSocket(Users users) {
        // Only gives the user to the application's saveUser; no other step of this method acts on
        // the user.
        application = (ApplicationUtil) getApplication();
        application.saveUser(users);
    }

    /**
     * 注册广播
     */
    public void registerBoradcastReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("anthok");
        registerReceiver(broadcastReceiver, mFilter);

    }

    private UserDBManager mUserDB;   // 数据库操作用户表类

    // 广播接收者
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals("anthok");
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the one registration made in init from onResume.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    int count;

    final void startApp() {
        friendsDBManager = application.getDBManager(FriendsDBManager.class);
        List<Friends> list = null;
        // With no stored user the unread list stays null, so the message carries "mian".
        if (users != null)
            list = friendsDBManager.getnoreadlist(users.getMiyaid());
        Message msg = handler.obtainMessage(1);
        if ((list != null && list.size() > 0)) {
            msg.obj = "chat";
        } else {
            msg.obj = "mian";
        }
        // The one-second delay keeps the splash screen visible before the handler decides where to
        // go.
        handler.sendMessageDelayed(msg, 1000);
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // The value saved under "FIRST" is compared with the current versionName; any
                    // mismatch, including an empty value on a fresh install, sends the user to
                    // StartActivity.
                    String isFirst = getSharedPreferences("isfirst", Context.MODE_PRIVATE).getString(
                            "FIRST", "");
                    //首次打开app else判断是否保存过uname和密码
                    if (isFirst.equals(versionName)) {
                        SharedPreferences sp = getSharedPreferences("isfirst", MODE_PRIVATE);
                        String userName = sp.getString("USERNAME", "");
                        String passWord = sp.getString("PASSWORD", "");
                        if (users != null) {
                            // A saved username and password take priority and overwrite the stored
                            // user's miyaid and password before login, for example "u1"/"p1"
                            // replaces whatever the database row held.
                            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
                                users.setPassword(passWord);
                                users.setMiyaid(userName);
                                login(users);
                            } else if (!TextUtils.isEmpty(users.getPassword())) {
                                // With no saved credentials, the password already in the database
                                // row is used.
                                login(users);
                            } else {
                                // With no password anywhere, the server is asked for the full
                                // user, and its callback calls login.
                                queryUserInfo(users.getMiyaid());
                            }
                        } else {
                            // No stored user at all goes straight to the login screen.
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), RegistLoginActivity.class);
                            ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                            startActivity(intent);
                            WlcomeActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                            finish();
                        }

                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), StartActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                        finish();
                    }
                    break;
                case DOWNLOADED:
                    VersionResult vs = (VersionResult) msg.obj;
                    showDialog(vs, 0);
                    break;
            }
        }
    };

    /**
     * 判断版本
     */
    private void checkUpdate() {
        HttpUtil.doRequest("http://web.service.example/front/version.htm",
                new CachedRequest(this, true) {
                    @Override
                    protected boolean processResult(String content) throws Exception {
                        versionResult = JsonUtil.fromJson(content, VersionResult.class);
                        // A missing result, a result marked new, or one without a download url
                        // means there is nothing to install, so the app continues.
                        if (versionResult == null || versionResult.isNew || versionResult.url == null)
                            startApp();
                        else
                            showDialog(versionResult, 0);
                        return true;
                    }

                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("type", "2");
                        // The "beta" part is stripped before sending, so "2.1beta" is reported as
                        // "2.1".
                        params.put("version", versionName.replace("beta", ""));
                        params.put("channel", config.getChannel());
                        params.put("app", ApplicationUtil.packageName);
                    }

                    @Override
                    protected int getTimeout() {
                        // A three-second timeout limits how long the splash screen waits on the
                        // version server before processFailed continues to startApp.
                        return 3000;
                    }

                    @Override
                    protected void processFailed(boolean isParseError) {
                        startApp();
                    }

                }, false);
    }

    /**
     * 返回当前版本号
     */
    private String getVersionName() {
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        // Stays empty if the package lookup fails, and the version check then sends an empty
        // version.
        String version = "";
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }


        return version;
    }

    private void showDialog(final VersionResult result, final int type) {

        final BaseDialog baseDialog = new BaseDialog(this) {
            @Override
            public void setconfirm() {
                Toast.makeText(getApplicationContext(), "正在为您下载，请稍等", Toast.LENGTH_SHORT).show();
                // The download runs with the application context, and its title is "更新" followed
                // by the app name.
                ApkDownloader.download(getApplication(), result.url, "更新" + getResources().getString(R.string.app_name));
            }

            @Override
            public void setcancle() {

            }

            @Override
            public void setdismiss() {
                // Type 0 comes from the version check and continues into the app; any other type,
                // used after a status "2" login rejection, returns to the login screen.
                if (type == 0)
                    startApp();
                else
                    exit(null);
            }
        };
        baseDialog.setTitle("升级提醒");
        // The server's change notes are shown when present; otherwise a generic download prompt is
        // shown.
        if (!TextUtils.isEmpty(result.change)) {
            baseDialog.setContent(result.change);
        } else {
            baseDialog.setContent("您要下载新版本吗？");

        }
        baseDialog.settv_cancle("一会再说");
        baseDialog.settv_confirm("马上升级");
        baseDialog.showDialog();
    }
}

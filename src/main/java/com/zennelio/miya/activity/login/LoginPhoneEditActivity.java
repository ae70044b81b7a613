/*
 * Shows the account that a third-party login matched and logs into it with that account's stored
 * credentials. onCreate reads the user, the login ids and the target from the intent, then calls
 * the two hooks getLayoutId and showUser, which subclasses override to change the layout and what
 * is shown. A tap on login checks that the user has a miyaid, disables the button and posts the
 * credentials. A good reply hands the returned user to LoginSession.enter, which stores it and
 * opens the main tabs.
 */
package com.zennelio.miya.activity.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * A third-party login (qq/weibo/weixin) that found an existing account with a phone number:
 * shows the account and logs into it.
 */
public class LoginPhoneEditActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Account from the extra user; when the extra is missing it is null, nothing is shown and
     * login is refused.
     */
    protected Users user;
    protected String loginId;
    protected String loginType;
    protected String targetClassName;
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the overridable hook, so it must be set before any findViewById
        // below.
        setContentView(getLayoutId());
        user = (Users) getIntent().getSerializableExtra("user");
        loginId = getIntent().getStringExtra("loginId");
        loginType = getIntent().getStringExtra("loginType");
        targetClassName = getIntent().getStringExtra("targetClassName");
        findViewById(R.id.image_back).setOnClickListener(this);
        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(this);
        // Called last, after user is read and the views exist, so an override can rely on both.
        showUser();
    }

    protected int getLayoutId() {
        return R.layout.login_phone_edit;
    }

    protected void showUser() {
        if (user != null) {
            ((TextView) findViewById(R.id.phone)).setText(user.getPhone());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.login:
            // A user without miyaid cannot log in, since miyaid is what gets sent as the username.
            if (user == null || TextUtils.isEmpty(user.getMiyaid())) {
                toastText("账号信息有误，请重新登录");
            } else {
                login();
            }
            break;
        default:
            break;
        }
    }

    private void login() {
        // The button stays disabled while the request runs, so repeated taps send no second
        // request; both callbacks enable it again.
        login.setClickable(false);
        HttpUtil.doRequest("http://web.backend.example/front/user/login.htm",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("username", user.getMiyaid());
                        params.put("encypasswd", user.getPassword());
                        // phone is sent only when non-empty; loginId and loginType are sent only
                        // when a loginId came with the intent.
                        if (!TextUtils.isEmpty(user.getPhone())) {
                            params.put("phone", user.getPhone());
                        }
                        if (loginId != null) {
                            params.put("loginId", loginId);
                            params.put("loginType", loginType);
                        }
                        params.put("device", getMyApplication().getConfig().getDeviceId());
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        login.setClickable(true);
                        JSONObject o = new JSONObject(result);
                        // A reply that has a reason key is an error message from the server and is
                        // shown as it is.
                        if (o.has("reason")) {
                            toastText(o.getString("reason"));
                            return false;
                        }
                        // Otherwise the reply is read as a Users object; one without miyaid counts
                        // as a failed login.
                        Users logged = new Gson().fromJson(result, Users.class);
                        if (logged == null || logged.getMiyaid() == null) {
                            toastText("登录失败");
                            return false;
                        }
                        LoginSession.enter(LoginPhoneEditActivity.this, logged,
                                LoginPhoneEditActivity.class.getName());
                        return true;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        login.setClickable(true);
                        toastText("网络无连接或太慢，登录超时");
                    }
                }, false);
    }
}

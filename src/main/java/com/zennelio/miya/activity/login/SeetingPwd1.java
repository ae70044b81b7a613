/*
 * Lets the user pick a nickname and an optional password and saves them through UserUpdater. When
 * the update reply arrives in handler, the returned user is logged in with LoginSession.enter,
 * using the targetClassName extra. save checks the fields in a fixed order and shows only the
 * first problem it finds.
 */
package com.zennelio.miya.activity.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service2.UserUpdater;

import java.util.HashMap;

/**
 * After a login whose account still has the default "MiYa..." nickname: the user picks a
 * nickname (and may set a password), then enters the app.
 */
public class SeetingPwd1 extends CommonActivity implements View.OnClickListener {

    /**
     * Account from the extra users; a null value blocks saving.
     */
    private Users users;
    private EditText nickname;
    private EditText password;
    private Button ok;

    /**
     * A message with what 10055 and a non-null obj is success; anything else keeps the user on
     * this screen with the button enabled again.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ok.setClickable(true);
            if (msg.what == 10055 && msg.obj != null) {
                LoginSession.enter(SeetingPwd1.this, (Users) msg.obj,
                        getIntent().getStringExtra("targetClassName"));
            } else {
                toastText("保存失败，请稍后再试");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_pwd);
        users = (Users) getIntent().getSerializableExtra("users");
        nickname = (EditText) findViewById(R.id.setting_nicknane_id);
        password = (EditText) findViewById(R.id.setting_pwd_id);
        ok = (Button) findViewById(R.id.ok_id);
        ok.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.ok_id:
            save();
            break;
        default:
            break;
        }
    }

    private void save() {
        String name = nickname.getText().toString().trim();
        String pwd = password.getText().toString().trim();
        String lower = name.toLowerCase();
        // Length is counted in chars after trimming and must be 2 to 20 inclusive, so a one-letter
        // name or a 21-character one is refused.
        if (name.length() < 2 || name.length() > 20) {
            toastText("昵称为2-20个字");
        } else if (lower.contains("米呀") || lower.contains("miya")) {
            toastText("昵称不能包含米呀");
        } else if (pwd.length() > 0 && pwd.length() < 6) {
            toastText("密码至少6位");
        } else if (users == null) {
            toastText("账号信息有误，请重新登录");
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("miyaid", users.getMiyaid());
            params.put("nickname", name);
            if (!TextUtils.isEmpty(pwd)) {
                params.put("password", pwd);
            }
            // Stays disabled until handler gets the reply.
            ok.setClickable(false);
            new UserUpdater(this, handler).updateUser(params);
        }
    }
}

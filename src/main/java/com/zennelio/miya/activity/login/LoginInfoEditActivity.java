package com.zennelio.miya.activity.login;

import android.widget.TextView;

import com.zennelio.miya.activity.R;

/**
 * A third-party login that found an existing account without a phone number: shows the
 * account's nickname and logs into it.
 */
public class LoginInfoEditActivity extends LoginPhoneEditActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.login_info_edit;
    }

    @Override
    protected void showUser() {
        if (user != null) {
            ((TextView) findViewById(R.id.nickname)).setText(user.getNickname());
        }
    }
}

package com.zennelio.miya.activity.login;

import com.zennelio.miya.activity.R;

/**
 * Changes the phone number of the logged-in user (extra user), checked with an SMS code.
 */
public class UpdatePhoneActivity extends RegPhoneActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.update_phone;
    }
}

package com.zennelio.miya.activity.my;

import com.zennelio.miya.activity.R;

/**
 * Invite my friends (extra url) into a group (extra groupid).
 */
public class AddMyfriendtogroupActivity extends AddSameCityAndWeek {

    @Override
    protected int getLayoutId() {
        return R.layout.addmyfriendtogroup_layout;
    }
}

package com.zennelio.miya.activity;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.zennelio.miya.activity.my.MiyaEventActivity;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Tab E of MainTabActivity (the "treasure" box): the daily notices list. Opening it clears the
 * unread count of the local "daily" row and the "treasure" red point.
 */
public class TreasureHouseActivity extends MiyaEventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tabPage = true;
        MiyaEvent daily = new MiyaEvent();
        daily.title = getString(R.string.more);
        daily.type = "daily";
        getIntent().putExtra("miyaEvent", daily);
        super.onCreate(savedInstanceState);
        // A tab page has nothing to go back to.
        View back = findViewById(R.id.image_id);
        if (back != null) {
            back.setVisibility(View.GONE);
        }
    }

    /**
     * ViewUtils fills only the fields of the object's own class, so MiyaEventActivity's views are
     * filled here once its layout is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        for (Field field : MiyaEventActivity.class.getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            if (inject != null) {
                try {
                    field.setAccessible(true);
                    field.set(this, findViewById(inject.value()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationUtil app = getMyApplication();
        if (app.getDBManager(UserDBManager.class).getUser() == null) {
            return;
        }
        String username = app.getConfig().getUsername();
        FriendsDBManager friendsDB = app.getDBManager(FriendsDBManager.class);
        List<Friends> list = friendsDB.getFriends(username, false);
        for (Friends friend : list) {
            if ("daily".equals(friend.action)) {
                if (!"0".equals(friend.count)) {
                    friendsDB.updateEventcount(username, friend);
                }
                break;
            }
        }
        if (app.getRemind() != null && app.getRemind().getTreasure() != null) {
            app.getRemind().clearParam(app, "treasure");
        }
    }
}

/*
 * Finishes a login. It saves the user's miyaid and password in the isfirst preferences, replaces
 * the stored user row in UserDBManager with the new user and hands the user to the application. It
 * then sends the login broadcasts and opens MainTabActivity with the given target class name,
 * closing the calling activity.
 */
package com.zennelio.miya.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.zennelio.miya.activity.LoginActivity;
import com.zennelio.miya.activity.MainTabActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;

/**
 * Stores a user the server has just logged in and opens the main tabs, as LoginActivity does
 * after a password login.
 */
final class LoginSession {

    private LoginSession() {
    }

    static void enter(Activity activity, Users users, String targetClassName) {
        ApplicationUtil app = (ApplicationUtil) activity.getApplication();
        SharedPreferences prefs = activity.getSharedPreferences("isfirst", 0);
        prefs.edit().putString("USERNAME", users.getMiyaid())
                .putString("PASSWORD", users.getPassword()).commit();
        UserDBManager userDB = app.getDBManager(UserDBManager.class);
        // Any user already stored is deleted first, so the table holds only the newly logged-in
        // user.
        if (userDB.getUser() != null) {
            userDB.delUsers();
        }
        // A failed insert stops here with a toast, before the application or any broadcast sees
        // the user; the preferences are already written by then.
        if (userDB.insertUser(users) <= 0) {
            Toast.makeText(activity, "数据库错误，再重新登录试试吧", Toast.LENGTH_SHORT).show();
            return;
        }
        app.saveUser(users);
        activity.getSharedPreferences("config", 0).edit()
                .putString("isWifiOpen", "OpenWIFI").commit();
        activity.sendBroadcast(new Intent("weixinlogin"));
        activity.sendBroadcast(new Intent(LoginActivity.LOGIN_OK));
        Intent intent = new Intent(activity, MainTabActivity.class);
        intent.putExtra("targetClassName", targetClassName);
        activity.startActivity(intent);
        activity.finish();
        // Called after startActivity and finish, which is when the platform applies the slide
        // transition.
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
}

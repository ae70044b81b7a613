/*
 * Checks logging in against the stub server. A correct password stores the user's miya id as the
 * configured username. A wrong password typed into the login screen brings an error toast, keeps
 * the screen open and stores no username. Each test registers its own user first.
 */
package com.zennelio.miya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.uitls.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(AppTestRunner.class)
public class LoginTest {
    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        Store.User u = Session.register("Lily", "secret1");
        Session.logIn(u, "secret1");
        // The config holds the account's miya id as the username, not the phone number used to log
        // in.
        assertEquals(u.miyaid, ((ApplicationUtil) RuntimeEnvironment.getApplication()).getConfig().getUsername());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Store.User u = Session.register("Lotus", "secret8");
        // The login screen is built on its own here, so the test can type the phone number and a
        // password that differs from the registered one.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name_id)).setText(u.phone);
        ((EditText) login.findViewById(R.id.login_pwd_id)).setText("secret9");
        login.findViewById(R.id.user_login_but_id).performClick();
        assertTrue(Screens.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        // Null here shows the refused attempt saved no username at all.
        assertNull(((ApplicationUtil) RuntimeEnvironment.getApplication()).getConfig().getUsername());
    }
}

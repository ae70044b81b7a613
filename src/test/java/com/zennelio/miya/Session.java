package com.zennelio.miya;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.zennelio.miya.activity.LoginActivity;
import com.zennelio.miya.activity.MainTabActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.service.SystemService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Accounts;
import stubserver.Store;

/** Users for the tests: registered on the backend replacement, logged in through the app. */
public final class Session {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private Session() {
    }

    /** POSTs form fields to the backend replacement and returns the body. */
    public static String post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://web.example" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new user registered by phone and SMS code, as the register screen does; returns it. */
    public static Store.User register(String nickname, String password) throws Exception {
        String phone = String.valueOf(13900000000L + NEXT.incrementAndGet());
        post("/front/user/regcode.htm", "phone", phone);
        post("/front/user/findcode.htm", "phone", phone, "code", Accounts.smsCode(phone));
        post("/front/user/save1.htm", "phone", phone, "nickname", nickname, "password", password);
        return Accounts.byPhone(phone);
    }

    /** The system's part: starts the chat service the app asked for and hands its binder to the app. */
    public static SystemService runChatService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        SystemService service = Robolectric.buildService(SystemService.class, started).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SystemService.class),
                service.onBind(started));
        return service;
    }

    /** Logs the user in on the app's login screen and returns the main screen it opens. */
    public static Activity logIn(Store.User user, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name_id)).setText(user.phone);
        ((EditText) login.findViewById(R.id.login_pwd_id)).setText(password);
        login.findViewById(R.id.user_login_but_id).performClick();
        Activity main = Screens.follow(login);
        assertTrue(main instanceof MainTabActivity);
        return main;
    }
}

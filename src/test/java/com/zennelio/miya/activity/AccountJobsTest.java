/*
 * End-to-end tests of the account flows. Each drives real app screens under AppTestRunner against
 * the stub backend and chat server, then checks both what the screens show and what the stub Store
 * records. Users come from Session.register, or from random phone numbers when a test registers
 * through the screens itself. Screens.follow steps from one started activity to the next, and
 * Screens.waitFor runs the main looper until a background answer lands. One stub server serves
 * every test of the JVM, so the tests use fresh phone numbers and compare state with values read
 * beforehand.
 */
package com.zennelio.miya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.my.SystemSetingActivity;
import com.zennelio.miya.service.SystemService;
import com.zennelio.miya.uitls.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import stubserver.Accounts;
import stubserver.ChatServer;
import stubserver.Store;

/** Jobs of the account: start, guest, register, forgotten password, forced re-login, log out, upgrade. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {
    /**
     * Unseeded, so newPhone gives different numbers on each run.
     */
    private static final Random RANDOM = new Random();

    /**
     * The application object cast to the app's own class, to reach its login flag and config.
     */
    private static ApplicationUtil app() {
        return (ApplicationUtil) RuntimeEnvironment.getApplication();
    }

    /**
     * A phone from 13700000000 to 13799999999; for example, nextInt returning 42 gives
     * "13700000042". Session.register counts up from 13900000001, so the two ranges stay apart,
     * though two random picks can repeat.
     */
    private static String newPhone() {
        return String.valueOf(13700000000L + RANDOM.nextInt(100000000));
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast counts, so an earlier matching toast that has been replaced does not
     * pass. Calling equals on the literal also copes with null when no toast was shown.
     */
    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startLogsTheSavedUserInAgain() throws Exception {
        Store.User u = Session.register("Rosa", "secret2");
        Session.logIn(u, "secret2");
        // The token from the first login; the restart must log in again and replace it, which the
        // inequality below checks.
        String token = u.sessionToken;
        app().isLoggedIn = false; // a new run of the app, the guide seen before
        app().getSharedPreferences("isfirst", Context.MODE_PRIVATE).edit().putString("FIRST", "1.0").commit();
        // The splash screen opens the welcome screen, and that screen in turn opens the main tabs.
        Activity splash = Screens.follow(Robolectric.buildActivity(StartActivity2.class).setup().get());
        assertEquals(WlcomeActivity.class, splash.getClass());
        assertEquals(MainTabActivity.class, Screens.follow(splash).getClass());
        assertTrue(!token.equals(u.sessionToken));
        // The app's config must hold the new token the stub recorded, not the old one.
        assertEquals(u.sessionToken, app().getConfig().getSessionToken());
    }

    @Test
    public void startOffersTheUpgradeWhenTheServerNamesANewerVersion() throws Exception {
        // the installed app is older than the version the server names
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
        app().getSharedPreferences("isfirst", Context.MODE_PRIVATE).edit().putString("FIRST", "0.9").commit();
        Activity splash = Screens.follow(Robolectric.buildActivity(StartActivity2.class).setup().get());
        // The upgrade dialog follows a background answer, so it is waited for rather than read at
        // once.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("升级提醒", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.tv_remind_user)).getText().toString());

        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals("正在为您下载，请稍等", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download points at the apk on the same stub host that Session.post talks to.
        assertEquals("http://web.example/files/miya-1.0.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // Once the dialog is dealt with, the splash still moves on, here to the register-or-login
        // landing screen.
        assertEquals(RegistLoginActivity.class, Screens.follow(splash).getClass());
    }

    @Test
    public void guestEntersTheMainTabs() throws Exception {
        Activity landing = Robolectric.buildActivity(RegistLoginActivity.class).setup().get();
        landing.findViewById(R.id.buttom).performClick();
        assertEquals(MainTabActivity.class, Screens.follow(landing).getClass());
        // The stub store knows the account under the username the app saved, and marks it as a
        // guest.
        Store.User guest = Store.user(app().getConfig().getUsername());
        assertTrue(guest.guest);
        assertTrue(app().getConfig().getName().startsWith("游客"));
    }

    @Test
    public void registerWithSmsCodeThenProfileAndPassword() throws Exception {
        String phone = newPhone();
        Activity landing = Robolectric.buildActivity(RegistLoginActivity.class).setup().get();
        landing.findViewById(R.id.regist).performClick(); // a click, as by keyboard or accessibility
        Activity reg = Screens.follow(landing);
        assertEquals(RegisterActivity.class, reg.getClass());
        set(reg, R.id.regist_print_phonemun_id, phone);
        reg.findViewById(R.id.regist_hqyzm_id).performClick();
        // The code is requested in the background; the stub holding one shows that the request
        // reached it.
        assertTrue(Screens.waitFor(() -> Accounts.smsCode(phone) != null));

        set(reg, R.id.edit_phone_num_id, "000000".equals(Accounts.smsCode(phone)) ? "111111" : "000000");
        // The code entered just before is picked to differ from the real one: 000000, or 111111
        // when the real code is 000000. So this tap must be refused.
        reg.findViewById(R.id.login_but_id).performClick();
        assertTrue(Screens.waitFor(() -> toastIs("验证码错误")));

        set(reg, R.id.edit_phone_num_id, Accounts.smsCode(phone));
        Thread.sleep(1100); // the screen takes one tap a second
        reg.findViewById(R.id.login_but_id).performClick();
        Activity profile = Screens.follow(reg);
        assertEquals(SeetingPwd.class, profile.getClass());

        set(profile, R.id.setting_nicknane_id, "Daisy" + phone.substring(7));
        set(profile, R.id.setting_pwd_id, "secret3");
        profile.findViewById(R.id.pwd_layout).performClick();
        // The menu is the latest popup the application shadow recorded. Its first row is picked by
        // building that row's view and clicking its name view.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) menu.getContentView().findViewById(R.id.listView);
        items.getAdapter().getView(0, null, items).findViewById(R.id.name).performClick(); // 备孕中
        // no location fix: the screen falls back to 北京市
        profile.findViewById(R.id.ok_id).performClick();
        // The latest toast is the assertion message, so a failed save reports what the screen
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), Screens.waitFor(() -> Accounts.byPhone(phone) != null));
        Store.User u = Accounts.byPhone(phone);
        // The stored area is 北京, without the 市 the screen falls back to.
        assertEquals("北京", u.area);
        // The stub keeps only the hash of the password.
        assertEquals(Store.hash("secret3"), u.passwordHash);
        final TextView miyaid = (TextView) profile.findViewById(R.id.text_miyaid);
        // The miya id appears after a further answer arrives, hence the wait.
        assertTrue(Screens.waitFor(() -> u.miyaid.equals(miyaid.getText().toString())));

        Thread.sleep(1100); // the screen takes one tap a second
        profile.findViewById(R.id.tomain_text).performClick();
        assertEquals(MainTabActivity.class, Screens.follow(profile).getClass());
        // After registration the app's username is the miya id, not the phone number.
        assertEquals(u.miyaid, app().getConfig().getUsername());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        Store.User u = Session.register("Iris", "oldpass1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.find_password).performClick();
        Activity find = Screens.follow(login);
        assertEquals(Findpassword.class, find.getClass());

        // The code left over from registration, kept so that the wait below detects a newly issued
        // one.
        String used = Accounts.smsCode(u.phone);
        set(find, R.id.findps_phone, u.phone);
        find.findViewById(R.id.findps_recode).performClick();
        assertTrue(Screens.waitFor(() -> !used.equals(Accounts.smsCode(u.phone))));
        set(find, R.id.findps_phone_code, Accounts.smsCode(u.phone));
        set(find, R.id.findps_password, "newpass1");
        find.findViewById(R.id.findps_ok).performClick();
        assertTrue(Screens.waitFor(() -> toastIs("密码已重置，请重新登录")));
        // A successful reset closes the find-password screen.
        assertTrue(find.isFinishing());
        assertEquals(Store.hash("newpass1"), u.passwordHash);
        // Logging in with the new password on a fresh login screen confirms the reset; logIn
        // itself asserts that the main tabs open.
        Session.logIn(u, "newpass1");
    }

    @Test
    public void loginFromAnotherDeviceSendsTheFirstBackToLogin() throws Exception {
        Store.User u = Session.register("Jade", "secret4");
        Activity main = Session.logIn(u, "secret4");
        // the chat service the app started, and the network coming up
        Robolectric.buildService(SystemService.class).create();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The stub chat server must see this user online before a second login can push the first
        // one out.
        assertTrue(Screens.waitFor(() -> ChatServer.online(u.miyaid)));

        // The socket plays the other phone and stays open while the app reacts, closing only after
        // the asserts.
        try (Socket other = new Socket("chat.server.example", 8000)) {
            OutputStream out = other.getOutputStream();
            // A conn message naming the miya id with an android suffix, then an auth message with
            // the stored hash and a different device id.
            out.write(("{\"#\":\"conn\",\"user\":\"" + u.miyaid + "@android\"}"
                    + "{\"#\":\"auth\",\"pass\":\"" + u.passwordHash + "\",\"d\":\"other-phone\"}")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The stub reacting to the second auth makes the main tabs start the login screen,
            // with the warning shown and the phone already filled in.
            Activity login = Screens.follow(main);
            assertEquals(LoginActivity.class, login.getClass());
            assertEquals("账号已在其它设备登录", ((TextView) login.findViewById(R.id.prompt)).getText().toString());
            assertEquals(u.phone, ((TextView) login.findViewById(R.id.login_name_id)).getText().toString());
        }
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        Store.User u = Session.register("Maple", "secret5");
        Session.logIn(u, "secret5");
        // Login gave the stub user a session token, which logging out must clear.
        assertNotNull(u.sessionToken);

        Activity settings = Robolectric.buildActivity(SystemSetingActivity.class).setup().get();
        settings.findViewById(R.id.exit).performClick();
        assertEquals(RegistLoginActivity.class, Screens.follow(settings).getClass());
        // The token is cleared by a background request, so it is waited for after the screen
        // change.
        assertTrue(Screens.waitFor(() -> u.sessionToken == null));
        assertNull(app().getConfig().getUsername());
        // The saved password must be stored as an empty string; a removed key would return the
        // null default and fail.
        assertEquals("", settings.getSharedPreferences("isfirst", 0).getString("PASSWORD", null));
    }
}

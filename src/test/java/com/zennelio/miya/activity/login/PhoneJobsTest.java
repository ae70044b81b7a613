/*
 * Drives two phone-number screens against the stub server: binding a phone to a new "weixin"
 * login, and changing a logged-in user's number. Both tests go through checkPhone, which types a
 * random number, waits until the stub server holds an SMS code for it, and submits that code. Each
 * test then follows the started activities with Screens.follow and checks what the screens show
 * and what the stub store records.
 */
package com.zennelio.miya.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.MainTabActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.SeetingPwd;
import com.zennelio.miya.activity.mrecommend.recgroupActivity;
import com.zennelio.miya.activity.my.MySettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import stubserver.Accounts;
import stubserver.Store;

/** Phone numbers of third-party accounts and of logged-in users, checked with an SMS code. */
@RunWith(AppTestRunner.class)
public class PhoneJobsTest {
    /**
     * Supplies the random phone numbers, the login id and the group-name suffix in this class.
     */
    private static final Random RANDOM = new Random();

    /**
     * Builds an 11-digit number from 13600000000 to 13699999999. For example, nextInt returning 42
     * gives "13600000042".
     */
    private static String newPhone() {
        return String.valueOf(13600000000L + RANDOM.nextInt(100000000));
    }

    /** Enters the phone, asks for the code and enters the code the server sent, then taps next. */
    private static void checkPhone(Activity a, String phone) throws Exception {
        ((EditText) a.findViewById(R.id.regist_print_phonemun_id)).setText(phone);
        a.findViewById(R.id.regist_hqyzm_id).performClick();
        // The code is read from the stub's Accounts, not from the screen, so the test must wait
        // until the tap's request has reached the server.
        assertTrue(Screens.waitFor(() -> Accounts.smsCode(phone) != null));
        ((EditText) a.findViewById(R.id.edit_phone_num_id)).setText(Accounts.smsCode(phone));
        a.findViewById(R.id.login_but_id).performClick();
    }

    @Test
    public void newWeixinAccountRegistersAPhoneAndIsOfferedGroupsOfItsCity() throws Exception {
        String loginId = "wx" + RANDOM.nextInt(1000000000);
        // Before anything is bound, the lookup for this random login id must answer status 2,
        // which is the case the screen below is opened for.
        assertTrue(Session.post("/front/user/find1.htm", "loginId", loginId, "loginType", "weixin").contains("\"status\":2"));
        Store.User creator = Session.register("Peony", "secret6");
        String groupname = "温州妈妈" + RANDOM.nextInt(100000);
        // The group's area matches the city the location client reports later, so the offer screen
        // should list it.
        Session.post("/front/group/create.htm", "currentUserId", creator.miyaid, "gtype", "6",
                "groupname", groupname, "signature", "一起聊", "area", "温州");

        // the screen the lookup opens for an account not found
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegPhoneActivity.class)
                .putExtra("loginId", loginId).putExtra("loginType", "weixin");
        Activity reg = Robolectric.buildActivity(RegPhoneActivity.class, intent).setup().get();
        String phone = newPhone();
        checkPhone(reg, phone);
        Activity profile = Screens.follow(reg);
        assertEquals(SeetingPwd.class, profile.getClass());
        // Reached from phone binding, the profile screen hides its password section.
        assertEquals(View.GONE, profile.findViewById(R.id.pwd_layout).getVisibility());

        ((EditText) profile.findViewById(R.id.setting_nicknane_id)).setText("Wx" + phone.substring(6));
        // Accepting the date dialog must set the state text to the expected value.
        profile.findViewById(R.id.data).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextView state = (TextView) profile.findViewById(R.id.state_text);
        assertTrue(Screens.waitFor(() -> "宝宝已出生".equals(state.getText().toString())));
        BDLocation here = new BDLocation();
        here.setCity("温州市");
        // The finally block clears the test location even if the tap or the follow throws, so
        // later tests do not see this city.
        LocationClient.setTestLocation(here);
        Activity offer;
        try {
            profile.findViewById(R.id.ok_id).performClick();
            offer = Screens.follow(profile);
        } finally {
            LocationClient.setTestLocation(null);
        }
        Store.User u = Accounts.byPhone(phone);
        // The stub store now links the bound phone to the login id.
        assertEquals(loginId, u.loginId);

        assertEquals(recgroupActivity.class, offer.getClass());
        assertTrue(Screens.visibleTexts(offer).contains(groupname));
        offer.findViewById(R.id.add_group).performClick();
        // Joining goes through the server, so the test polls the user's group list until the group
        // appears.
        assertTrue(Screens.waitFor(() -> Session.post("/front/group/mygroups.htm", "miyaid", u.miyaid).contains(groupname)));
        offer.findViewById(R.id.imagego).performClick();
        assertEquals(MainTabActivity.class, Screens.follow(offer).getClass());
        // The same lookup now answers status 1, so the login id resolves to an account.
        assertTrue(Session.post("/front/user/find1.htm", "loginId", loginId, "loginType", "weixin").contains("\"status\":1"));
    }

    @Test
    public void loggedInUserChangesThePhoneNumber() throws Exception {
        Store.User u = Session.register("Violet", "secret7");
        Session.logIn(u, "secret7");
        Activity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        settings.findViewById(R.id.user_phone).performClick();
        Activity update = Screens.follow(settings);
        assertEquals(UpdatePhoneActivity.class, update.getClass());

        String phone = newPhone();
        checkPhone(update, phone);
        // Success is seen through the latest toast text.
        assertTrue(Screens.waitFor(() -> "手机号已绑定".equals(ShadowToast.getTextOfLatestToast())));
        // This reads the field on the record that register returned, so it holds only if the stub
        // store updates that record in place.
        assertEquals(phone, u.phone);
        assertTrue(update.isFinishing());
    }
}

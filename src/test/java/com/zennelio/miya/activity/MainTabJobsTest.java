package com.zennelio.miya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.homepage.HomeActivtiy1;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mi.MiStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.ChatServer;
import stubserver.Store;

/** The main tabs: switching, red points, leaving with back; the coin reward animation. */
@RunWith(AppTestRunner.class)
public class MainTabJobsTest {
    /**
     * Index i here must match index i in SCREENS. Both arrays hold five entries and are read with
     * the same loop index.
     */
    private static final int[] TABS = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button2,
            R.id.radio_button3, R.id.radio_button4};
    private static final Class<?>[] SCREENS = {ChatActivity.class, HomeActivtiy1.class, MamaQuanActivity.class,
            MiStoreActivity.class, TreasureHouseActivity.class};

    @Test
    public void switchTabsShowMentionRedPointAndExitWithTwoBacks() throws Exception {
        Store.User me = Session.register("TabMum", "secret1");
        Store.User other = Session.register("TabFriend", "secret1");
        // The post is made by the other user and names the first with @, so the first user has an
        // unseen mention at login.
        Session.post("/front/diary/save.htm", "miyaid", other.miyaid, "content", "hello @TabMum");
        final MainTabActivity main = (MainTabActivity) Session.logIn(me, "secret1");

        final View diary = main.findViewById(R.id.newredpoint_state);
        assertTrue(Screens.waitFor(() -> diary.getVisibility() == View.VISIBLE));

        // Runs from index 4 down to 0, so every click moves to a different tab than the one shown
        // before.
        for (int i = TABS.length - 1; i >= 0; i--) {
            main.findViewById(TABS[i]).performClick();
            TabHost.TabSpec spec = shadowOf(main.getTabHost()).getCurrentTabSpec();
            Intent content = shadowOf(spec).getContentAsIntent();
            assertEquals(SCREENS[i].getName(), content.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity page = Robolectric.buildActivity((Class<? extends Activity>) SCREENS[i], content).setup().get();
            Screens.waitFor(() -> true);
            // Output only. Nothing is asserted about these texts.
            System.out.println("== tab " + i + " " + page.getClass().getSimpleName() + "\n" + Screens.visibleTexts(page));
        }

        // A home intent with a resolvable launcher entry gives the second back press an activity
        // to start.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "home.launcher";
        launcher.activityInfo.name = "home.launcher.Home";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(home, launcher);
        // The first back press only shows the exit hint toast and starts nothing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.app_exit), ShadowToast.getTextOfLatestToast());
        // The second back press starts the home launcher rather than just finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("home.launcher.Home", started.getComponent().getClassName());
    }

    @Test
    public void signingInEarnsCoinsAndPlaysTheGoldAnimation() throws Exception {
        Store.User me = Session.register("GoldMum", "secret1");
        MainTabActivity main = (MainTabActivity) Session.logIn(me, "secret1");
        Session.runChatService();
        assertTrue(Screens.waitFor(() -> ChatServer.online(me.miyaid)));
        // Drops whatever login started, so the next started activity checked is the one the
        // sign-in leads to.
        shadowOf(main).clearNextStartedActivities();

        // the device plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The sign-in is posted straight to the server, not tapped in the app.
        Session.post("/front/user/sign.htm", "miyaid", me.miyaid);
        Activity gif = Screens.follow(main);
        assertTrue(gif instanceof AndroidGifActivity);
        // The server-side user object now holds a positive gold count.
        assertTrue(me.gold > 0);
        ImageView image = (ImageView) gif.findViewById(R.id.gif);
        assertTrue(Screens.waitFor(() -> image.getDrawable() != null));
        // More than one frame means the gif was decoded as an animation, not a single still image.
        assertTrue(((AndroidGifActivity) gif).frames.length > 1);
        assertTrue(((AndroidGifActivity) gif).player.isPlaying());
    }
}

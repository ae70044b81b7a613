/*
 * Checks web pages shown inside the app. One test opens the events list from the chat screen and
 * taps the first real row. It then checks that the web screen's URL carries the user's id and
 * session token, that the stub server answers it with 200, that the share menu leads to the
 * address book, and that an off-site link goes to a browser. The other opens the game tab of the
 * Today screen, checks the game URL and checks that loading it credits gold.
 */
package com.zennelio.miya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.Store;

@RunWith(AppTestRunner.class)
public class WebJobsTest {
    private static String loaded(Activity web) {
        // Returns the URL last handed to the WebView to load. It does not change when a link is
        // handled by another app.
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Fetches the page as the browser would; returns the HTTP status. */
    private static int fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole body, so the request has been served in full before the status code is
        // returned.
        c.getInputStream().readAllBytes();
        return c.getResponseCode();
    }

    @Test
    public void eventPageInBrowserWithShareMenu() throws Exception {
        Store.User u = Session.register("WebMom", "secret1");
        Session.logIn(u, "secret1");
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.recommend_layout).performClick();
        Activity events = Screens.follow(chat);
        final ListView list = (ListView) events.findViewById(R.id.h_arguelist);
        // Header and footer views count in the adapter too, so a count above their sum means at
        // least one event row has arrived.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        // The first data row sits right after the headers: with one header it is position 1.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Activity web = Screens.follow(events);
        assertTrue(web instanceof WebActivity);
        String url = loaded(web);
        // The URL is passed as the assertion message, so a failure shows it.
        assertTrue(url, url.contains("currentUserId=" + u.miyaid) && url.contains("sessiontoken=" + u.sessionToken));
        // The page must really exist on the stub server, not just be well-formed.
        assertEquals(200, fetch(url));
        assertTrue(((TextView) web.findViewById(R.id.tv_top_nav_title)).getText().length() > 0);

        web.findViewById(R.id.ibt_top_nav_right).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.city_list);
        menu.getAdapter().getView(1, null, menu).findViewById(R.id.name).performClick(); // 转发米呀好友
        Intent share = shadowOf(web).getNextStartedActivity();
        assertEquals(PhoneBookActivity.class.getName(), share.getComponent().getClassName());

        // a link to another site opens in the browser, not in the page that holds the app bridge
        WebView page = (WebView) web.findViewById(R.id.webView);
        // True means the client took the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/news.html"));
        // The last loaded URL is still the event page, so the off-site page never loaded into the
        // bridge WebView.
        assertEquals(url, loaded(web));
        // The off-site link goes out as a plain view intent for another app to open.
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
    }

    @Test
    public void todayTabsOpenTheGame() throws Exception {
        Store.User u = Session.register("GameMom", "secret1");
        Session.logIn(u, "secret1");
        // nothing in the app opens the Today screen: started directly
        Activity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        String tabs = Screens.visibleTexts(today);
        // The three tab labels are checked as shown, spaces included.
        assertTrue(tabs, tabs.contains("提 醒") && tabs.contains("进 阶") && tabs.contains("游 戏"));
        today.findViewById(R.id.radio_3).performClick();
        Activity game = Screens.follow(today);
        assertEquals("玩游戏", ((TextView) game.findViewById(R.id.tv_top_nav_title)).getText().toString());
        String url = loaded(game);
        // The game URL must begin with this base and the user's miya id as its first query value.
        assertTrue(url, url.startsWith("http://web.app.example/game/gsxs/index.html?miyaid=" + u.miyaid));
        // Gold is read before the fetch, so the comparison counts only what loading the game page
        // adds.
        int gold = u.gold;
        assertEquals(200, fetch(url));
        assertTrue(u.gold > gold); // the game task is credited
    }
}

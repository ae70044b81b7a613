/*
 * Covers two content screens with navigation checks. The activities list is reached from the chat
 * tab, and a tapped item opens a web page. The daily digest has a keyword search that leads to a
 * results screen showing only matching articles. Each test logs a new user in and builds its entry
 * screen with an explicit intent.
 */
package com.zennelio.miya.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.ChatActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.TreasureHouseActivity;
import com.zennelio.miya.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Store;

/** The activities list (chat tab header) and the daily digest (tab E) with its search. */
@RunWith(AppTestRunner.class)
public class EventJobsTest {
    /**
     * Gives the list a fixed 480 x 2000 exact size and lays it out, so rows exist as children
     * without a window.
     */
    private static View rowView(ListView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Children are counted from the first visible position, so the adapter position is shifted
        // to a child index.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    @Test
    public void activitiesListOpensAnActivityPage() throws Exception {
        Store.User me = Session.register("EventMum", "secret1");
        Activity main = Session.logIn(me, "secret1");
        // The chat tab is built directly from an intent, with the main screen as the context.
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)).setup().get();
        Screens.waitFor(() -> true);
        chat.findViewById(R.id.recommend_layout).performClick();
        Activity events = Screens.follow(chat);
        assertTrue(events instanceof MiyaEventActivity);
        ListView list = (ListView) events.findViewById(R.id.h_arguelist);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() > 0));
        // Joined visible texts; an ongoing activity is labelled "进行中". The full text is the
        // failure message.
        String texts = Screens.visibleTexts(events);
        assertTrue(texts, texts.contains("进行中"));

        // The first row's view is passed with position 0, and the click handler starts a
        // WebActivity.
        list.performItemClick(rowView(list, 0), 0, 0);
        Intent page = shadowOf(events).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The page address comes from the "url" extra and must point into the event pages.
        assertTrue(page.getStringExtra("url").contains("/front/event/"));
    }

    @Test
    public void dailyDigestIsSearchedByKeyword() throws Exception {
        Store.User me = Session.register("DailyMum", "secret1");
        Activity main = Session.logIn(me, "secret1");
        Activity daily = Robolectric.buildActivity(TreasureHouseActivity.class,
                new Intent(main, TreasureHouseActivity.class)).setup().get();
        // The digest is ready once a known article title is visible.
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(daily).contains("冬天孕妈妈怎样保暖又不闷热")));

        daily.findViewById(R.id.search_layout).performClick();
        Activity search = Screens.follow(daily);
        assertTrue(search instanceof SearchEventActivity);
        ((EditText) search.findViewById(R.id.search_keyword)).setText("补钙");
        search.findViewById(R.id.bt_search).performClick();
        Activity result = Screens.follow(search);
        assertTrue(result instanceof SearchEventResultActivity);
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(result).contains("孕期补钙的几个小方法")));
        // An article without the keyword must not appear, which shows the results are filtered
        // rather than the full list.
        assertFalse(Screens.visibleTexts(result).contains("待产包里要准备什么"));
    }
}

package com.zennelio.miya.activity.commbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.my.MyfansActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Relations;
import stubserver.Store;

@RunWith(AppTestRunner.class)
public class FriendsJobsTest {
    private static void follow(Store.User a, Store.User b) throws Exception {
        Session.post("/front/relation/follow.htm", "miyaid", a.miyaid, "miyaidr", b.miyaid);
    }

    private static Activity addressBook() throws Exception {
        final Activity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        final ListView list = (ListView) book.findViewById(R.id.fl_lv_listfriend);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return book;
    }

    @Test
    public void addressBookListsFriendsAndOpensTheirProfile() throws Exception {
        Store.User me = Session.register("Amy", "secret1");
        Store.User bob = Session.register("Bobby", "secret1");
        follow(me, bob);
        follow(bob, me);
        Session.logIn(me, "secret1");
        Activity book = addressBook();
        System.out.println(Screens.visibleTexts(book));
        assertTrue(Screens.visibleTexts(book).contains("Bobby"));
        ListView list = (ListView) book.findViewById(R.id.fl_lv_listfriend);
        int pos = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        Activity home = Screens.follow(book);
        assertEquals(Discover_MyHome.class, home.getClass());
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(home).contains(bob.miyaid)));
        System.out.println(Screens.visibleTexts(home));
    }

    @Test
    public void searchFiltersTheAddressBook() throws Exception {
        Store.User me = Session.register("Cathy", "secret1");
        Store.User dan = Session.register("Danny", "secret1");
        Store.User eve = Session.register("Evelyn", "secret1");
        follow(me, dan);
        follow(me, eve);
        Session.logIn(me, "secret1");
        Activity book = addressBook();
        book.findViewById(R.id.search_layout).performClick();
        Activity search = Screens.follow(book);
        assertEquals(SearchFriendsActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_keyword)).setText("dan");
        Screens.waitFor(() -> true);
        String texts = Screens.visibleTexts(search);
        System.out.println(texts);
        assertTrue(texts.contains("Danny"));
        assertTrue(!texts.contains("Evelyn"));
    }

    @Test
    public void fansListFollowsAFanBack() throws Exception {
        Store.User me = Session.register("Lara", "secret1");
        final Store.User mia = Session.register("Miabella", "secret1");
        follow(mia, me);
        Session.logIn(me, "secret1");
        Activity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        book.findViewById(R.id.header_layout3).performClick();
        final Activity fans = Screens.follow(book);
        assertEquals(MyfansActivity.class, fans.getClass());
        final ListView list = (ListView) fans.findViewById(R.id.fl_lv_listfriend);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Miabella", ((TextView) row.findViewById(R.id.itemTv)).getText().toString());
        TextView followBack = (TextView) row.findViewById(R.id.tv_guanzhu);
        assertEquals("+关注", followBack.getText().toString());
        followBack.performClick();
        assertTrue(Screens.waitFor(() -> Relations.follows(me.miyaid, mia.miyaid)));
        assertTrue(Screens.waitFor(() -> "已互粉".equals(((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.tv_guanzhu)).getText().toString())));
    }
}

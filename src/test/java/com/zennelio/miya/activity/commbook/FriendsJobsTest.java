package com.zennelio.miya.activity.commbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Store;

@RunWith(AppTestRunner.class)
public class FriendsJobsTest {
    private static void follow(Store.User a, Store.User b) throws Exception {
        Session.post("/front/relation/follow.htm", "miyaid", a.miyaid, "miyaidr", b.miyaid);
    }

    @Test
    public void addressBookListsFriends() throws Exception {
        Store.User me = Session.register("Amy", "secret1");
        Store.User bob = Session.register("Bobby", "secret1");
        follow(me, bob);
        follow(bob, me);
        Session.logIn(me, "secret1");
        final Activity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        final ListView list = (ListView) book.findViewById(R.id.fl_lv_listfriend);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println(Screens.visibleTexts(book));
        assertTrue(Screens.visibleTexts(book).contains("Bobby"));
    }
}

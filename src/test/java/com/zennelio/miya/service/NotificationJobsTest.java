/*
 * Runs the chat service for a logged-in user and checks three status-bar notices and the screens
 * they lead to. Each notice is read back from NotificationManager under a fixed id, and its target
 * is taken from the PendingIntent saved in it. The event notice comes once the service has
 * connected, the ad notice follows the login, and the message notice follows a message sent
 * through the chat server from a second user. Checks wait with Screens.waitFor, since each notice
 * appears only after the service has handled the server's traffic.
 */
package com.zennelio.miya.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.activity.my.MiyaEventActivity;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.MiyaEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ChatServer;
import stubserver.Store;

/** Status-bar notices for new messages and new events, and where tapping them leads. */
@RunWith(AppTestRunner.class)
public class NotificationJobsTest {
    /**
     * Robolectric keeps the intent a PendingIntent was built from; this returns the one that
     * tapping the notice would start.
     */
    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void newMessageAndNewEventsAreNotified() throws Exception {
        Store.User me = Session.register("NoteMum", "secret1");
        Store.User friend = Session.register("NoteFriend", "secret1");
        Session.logIn(me, "secret1");
        SystemService service = Session.runChatService();
        // Notices only come once the chat server sees this user online.
        assertTrue(Screens.waitFor(() -> ChatServer.online(me.miyaid)));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // on connecting the app asks for the events it has not been told of
        assertTrue(Screens.waitFor(() -> shadowOf(nm).getNotification(83812111) != null));
        Notification event = shadowOf(nm).getNotification(83812111);
        Intent eventIntent = opens(event);
        assertEquals(MiyaEventActivity.class.getName(), eventIntent.getComponent().getClassName());
        // The event travels in the intent as a serializable extra; its title must match the
        // notice's title.
        MiyaEvent told = (MiyaEvent) eventIntent.getSerializableExtra("miyaEvent");
        assertEquals(told.title, shadowOf(event).getContentTitle().toString());
        // Building the events screen from the same intent shows the event's description.
        Activity list = Robolectric.buildActivity(MiyaEventActivity.class, eventIntent).setup().get();
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(list).contains(told.desc)));

        // the chat server's ad notices come once after the login; tapping one opens its page
        assertTrue(Screens.waitFor(() -> shadowOf(nm).getNotification(1341238328) != null));
        Intent ad = opens(shadowOf(nm).getNotification(1341238328));
        assertEquals(WebActivity.class.getName(), ad.getComponent().getClassName());
        // The ad opens the web screen on a URL under the server's event path.
        assertTrue(ad.getStringExtra("url").contains("/front/event/"));

        ChatServer.send(friend.miyaid, me.miyaid, "are you there?", 1);
        assertTrue(Screens.waitFor(() -> shadowOf(nm).getNotification(328611) != null));
        Notification message = shadowOf(nm).getNotification(328611);
        // The text is the sender's nickname, a space, a colon and the message.
        assertEquals("NoteFriend :are you there?", shadowOf(message).getContentText().toString());
        Intent chat = opens(message);
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        // Tapping the message opens the chat with the sender, whose number comes in the "friend"
        // extra.
        assertEquals(friend.miyaid, ((Friends) chat.getSerializableExtra("friend")).miyaid);
    }
}

/*
 * Checks the friend screens against the stub server. Users are registered and linked by follow
 * posts before login. The tests then build and click through the address book, its search, the
 * fans list, the add-friends search, the same-city list and the phone-contacts screen. Results are
 * checked both on screen and through Relations on the server side. Contacts feeds fixed device
 * contacts to the app through a content provider registered under the contacts authority. The row
 * helpers rebuild a row from the adapter on every read, so each read reflects the adapter's
 * current data.
 */
package com.zennelio.miya.activity.commbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.my.MyfansActivity;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Relations;
import stubserver.Store;

/** The address book, its search, fans, adding friends, same city, phone contacts. */
@RunWith(AppTestRunner.class)
public class FriendsJobsTest {
    private static void follow(Store.User a, Store.User b) throws Exception {
        // One post makes a follow b. A mutual friendship needs two calls, one in each direction.
        Session.post("/front/relation/follow.htm", "miyaid", a.miyaid, "miyaidr", b.miyaid);
    }

    /** The address book (a forward / share picker when msg is set), once its list has come. */
    private static Activity addressBook(SendMsg msg) throws Exception {
        // The msg extra is put even when null. A non-null message turns the book into a picker for
        // forwarding or sharing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneBookActivity.class);
        intent.putExtra("msg", msg);
        Activity book = Robolectric.buildActivity(PhoneBookActivity.class, intent).setup().get();
        final ListView list = (ListView) book.findViewById(R.id.fl_lv_listfriend);
        // The list is filled after setup, so this waits for an adapter with at least one row
        // before any row is read.
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return book;
    }

    private static void tapRow(ListView list, int pos) {
        // Passes the position as both position and id, and builds the row view fresh from the
        // adapter.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** A text view of a list row, bound afresh. */
    private static TextView cell(ListView list, int pos, int id) {
        // Passing a null convertView makes the adapter build a new row. The text therefore
        // reflects the data at the moment of the call, not a view bound earlier.
        return (TextView) list.getAdapter().getView(pos, null, list).findViewById(id);
    }

    @Test
    public void addressBookListsFriendsAndOpensTheirProfile() throws Exception {
        Store.User me = Session.register("Amy", "secret1");
        Store.User bob = Session.register("Bobby", "secret1");
        follow(me, bob);
        follow(bob, me);
        Session.logIn(me, "secret1");
        Activity book = addressBook(null);
        // The friends heading and the friend's nickname must appear together, heading first.
        assertTrue(Screens.visibleTexts(book).contains("我的好友\nBobby"));
        // Row 0 is the heading, so the only friend is at position 1.
        tapRow((ListView) book.findViewById(R.id.fl_lv_listfriend), 1);
        Activity home = Screens.follow(book);
        assertEquals(Discover_MyHome.class, home.getClass());
        // The profile fills in after loading, so the test waits for the friend's miya id to appear
        // among its texts.
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(home).contains(bob.miyaid)));
    }

    /** Picks the only friend of the picker and confirms; the picker closes with a toast. */
    private static Activity pickFriend(SendMsg msg, String nickname) throws Exception {
        final Activity book = addressBook(msg);
        // Position 1 is the only followed user; position 0 is not a friend row.
        tapRow((ListView) book.findViewById(R.id.fl_lv_listfriend), 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog names the tapped friend by nickname.
        assertEquals("确定发送给：" + nickname + "？",
                ((TextView) confirm.findViewById(R.id.tv_remind_user)).getText().toString());
        confirm.findViewById(R.id.tv_confirm).performClick();
        // Confirming closes the picker, so the test waits for it to finish before reading the
        // toast.
        assertTrue(Screens.waitFor(() -> book.isFinishing()));
        assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
        return book;
    }

    @Test
    public void addressBookPicksWhomToForwardAndShareTo() throws Exception {
        Store.User me = Session.register("Xenia", "secret1");
        Store.User yan = Session.register("Yasmin", "secret1");
        follow(me, yan);
        Session.logIn(me, "secret1");
        SendMsg text = new SendMsg();
        text.type = 1;
        text.text = "see you at ten";
        Activity book = pickFriend(text, "Yasmin");
        // The result intent carries the picked friend under "friend", with the message text copied
        // into msgtext.
        Friends picked = (Friends) shadowOf(book).getResultIntent().getSerializableExtra("friend");
        assertEquals(yan.miyaid, picked.miyaid);
        // The message text travels back inside the picked friend.
        assertEquals("see you at ten", picked.msgtext);

        // a share card (as SendShare sends it) goes through the server before it is sent
        SendMsg share = new SendMsg();
        // Type 9 with a JSON text is the share-card form. The pick must still finish with the same
        // success toast.
        share.type = 9;
        share.fromid = me.miyaid;
        share.text = "{\"title\":\"Week 12\",\"content\":\"a story\",\"url\":\"7\",\"pic\":\"\",\"type\":3}";
        pickFriend(share, "Yasmin");
    }

    @Test
    public void searchFiltersTheAddressBook() throws Exception {
        Store.User me = Session.register("Cathy", "secret1");
        Store.User danny = Session.register("Danny", "secret1");
        Store.User dania = Session.register("Dania", "secret1");
        follow(me, danny);
        follow(me, dania);
        // A third friend whose name does not start with the search text, so the test can show
        // filtering.
        follow(me, Session.register("Evelyn", "secret1"));
        Session.logIn(me, "secret1");
        // both Dan… are recent chats too, so each stands twice in the address book
        FriendsDBManager chats = ((ApplicationUtil) RuntimeEnvironment.getApplication()).getDBManager(FriendsDBManager.class);
        for (Store.User u : new Store.User[] {danny, dania}) {
            Friends chat = new Friends();
            chat.miyaid = u.miyaid;
            chat.nickname = u.nickname;
            // Records the user as a recent chat of the logged-in account in the local database.
            chats.checkUserOrGroup(chat, me.miyaid, false);
        }
        Activity book = addressBook(null);
        book.findViewById(R.id.search_layout).performClick();
        Activity search = Screens.follow(book);
        assertEquals(SearchFriendsActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_keyword)).setText("Dan");
        // Called only to let the screen settle after typing; its result is ignored.
        Screens.waitFor(() -> true);
        String texts = Screens.visibleTexts(search);
        assertTrue(texts.contains("Danny") && texts.contains("Dania"));
        // Evelyn shares no letters with the key, so her absence shows the list was filtered, not
        // just shown in full.
        assertFalse(texts.contains("Evelyn"));
    }

    @Test
    public void fansListFollowsAFanBack() throws Exception {
        Store.User me = Session.register("Lara", "secret1");
        Store.User mia = Session.register("Miabella", "secret1");
        follow(mia, me);
        Session.logIn(me, "secret1");
        // Built directly, without the helper, so the test does not wait for the friends list to
        // load.
        Activity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        book.findViewById(R.id.header_layout3).performClick();
        Activity fans = Screens.follow(book);
        assertEquals(MyfansActivity.class, fans.getClass());
        final ListView list = (ListView) fans.findViewById(R.id.fl_lv_listfriend);
        // a letter row, then the fan
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals("Miabella", cell(list, 1, R.id.itemTv).getText().toString());
        // Before the tap the fan is not followed back, so the button offers a follow.
        assertEquals("+关注", cell(list, 1, R.id.tv_guanzhu).getText().toString());
        cell(list, 1, R.id.tv_guanzhu).performClick();
        // The cell is rebuilt on each poll, so the wait ends once the adapter's data shows the
        // mutual state.
        assertTrue(Screens.waitFor(() -> "已互粉".equals(cell(list, 1, R.id.tv_guanzhu).getText().toString())));
        // The follow-back must also be stored on the server, not only shown.
        assertTrue(Relations.follows(me.miyaid, mia.miyaid));
    }

    @Test
    public void addFriendsFindsAnAccountAndFollowsIt() throws Exception {
        Store.User me = Session.register("Pamela", "secret1");
        Store.User quinn = Session.register("Quinnie", "secret1");
        Session.logIn(me, "secret1");
        Activity add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.add_friend_tv_select)).setText(quinn.phone);
        add.findViewById(R.id.bt_selectusers).performClick();
        final ListView list = (ListView) add.findViewById(R.id.list_select);
        // Exactly one match for the number, and the result list must be visible.
        assertTrue(Screens.waitFor(() -> list.isShown() && list.getAdapter().getCount() == 1));
        assertEquals("Quinnie", cell(list, 0, R.id.tv_lama_id).getText().toString());
        cell(list, 0, R.id.tv_guanzhu).performClick();
        assertTrue(Screens.waitFor(() -> "已关注".equals(cell(list, 0, R.id.tv_guanzhu).getText().toString())));
        // The follow is checked on the server as well as on the button.
        assertTrue(Relations.follows(me.miyaid, quinn.miyaid));
    }

    @Test
    public void sameCityListsNeighboursAndOpensTheirProfile() throws Exception {
        Store.User me = Session.register("Rosalind", "secret1");
        Store.User sue = Session.register("Susanna", "secret1");
        // Both server-side users get the same area before login, so they count as neighbours.
        me.area = "拉萨";
        sue.area = "拉萨";
        Session.logIn(me, "secret1");
        Activity add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        add.findViewById(R.id.rl_samecity).performClick();
        Activity city = Screens.follow(add);
        assertEquals(SameCityAndWeek.class, city.getClass());
        final ListView list = (ListView) city.findViewById(R.id.lv_samebirth);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount()));
        // Exactly one person plus footers: the logged-in user is not listed among her own
        // neighbours.
        assertEquals(1 + list.getFooterViewsCount(), list.getAdapter().getCount());
        assertEquals("Susanna", cell(list, 0, R.id.tv_lama_id).getText().toString());
        // Row 0 is the only neighbour, so tapping it must open her profile.
        tapRow(list, 0);
        Activity home = Screens.follow(city);
        assertEquals(Discover_MyHome.class, home.getClass());
        // The profile screen learns whom to show from the miyaId extra.
        assertEquals(sue.miyaid, home.getIntent().getStringExtra("miyaId"));
    }

    @Test
    public void sameCityWithNoNetworkEndsItsLoading() throws Exception {
        Session.logIn(Session.register("Offline", "secret1"), "secret1");
        Activity add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same-city list cannot load.
        shadowOf(cm).setActiveNetworkInfo(null);
        add.findViewById(R.id.rl_samecity).performClick();
        assertEquals(SameCityAndWeek.class, Screens.follow(add).getClass());
        // The network-error toast must appear.
        assertTrue(Screens.waitFor(() -> "访问网络异常".equals(ShadowToast.getTextOfLatestToast())));
        // The loading dialog is dismissed, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The device's contacts: the rows a test puts in ROWS (number, name). */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so rows added by one test stay in it for later queries. Columns are number, then
         * display name.
         */
        static final MatrixCursor ROWS = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query gets its own copy, so the caller can move or close it without touching
            // ROWS. Projection, selection and sort order are ignored.
            MatrixCursor c = new MatrixCursor(ROWS.getColumnNames());
            // Starting at -1 rewinds ROWS, so every query copies all rows from the first one,
            // whatever an earlier query left.
            for (ROWS.moveToPosition(-1); ROWS.moveToNext(); ) {
                c.addRow(new Object[] {ROWS.getString(0), ROWS.getString(1)});
            }
            return c;
        }

        /**
         * Returning true reports the provider ready. The write methods below accept nothing and
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The button of the contact row whose text starts with name. */
    private static TextView button(ListView list, String name) {
        // Scans rows in order and returns the button of the first row whose name matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Uses startsWith, not equals, so the shown name may carry more text after the
            // contact's name.
            if (cell(list, i, R.id.name).getText().toString().startsWith(name)) {
                return cell(list, i, R.id.add);
            }
        }
        // Null when no row's name starts with name.
        return null;
    }

    @Test
    public void phoneContactsAreFollowedOrInvitedBySms() throws Exception {
        Store.User me = Session.register("Tamara", "secret1");
        Store.User uma = Session.register("Umaima", "secret1");
        Store.User val = Session.register("Valeria", "secret1");
        follow(me, val);
        // The number carries the +86 prefix, yet the screen must still recognise it as the
        // registered account.
        Contacts.ROWS.addRow(new Object[] {"+86" + uma.phone, "Uma"});
        Contacts.ROWS.addRow(new Object[] {val.phone, "Val"});
        // A number no account has, so its row offers an invitation.
        Contacts.ROWS.addRow(new Object[] {"13512345678", "Wendy"});
        // Registering under the contacts authority makes the app's contact queries reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Session.logIn(me, "secret1");
        Activity add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        add.findViewById(R.id.rl_addconnect_friend).performClick();
        Activity book = Screens.follow(add);
        assertEquals(AddPhoneBookActivity.class, book.getClass());
        final ListView list = (ListView) book.findViewById(R.id.contact_listView_id);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null));
        // The three buttons show the three states: already followed, not registered (invite), and
        // registered but not yet followed.
        assertEquals("已关注", button(list, "Val").getText().toString());
        assertEquals("邀请", button(list, "Wendy").getText().toString());
        final TextView followUma = button(list, "Uma");
        assertEquals("+关注", followUma.getText().toString());

        followUma.performClick();
        assertTrue(Screens.waitFor(() -> "已关注".equals(followUma.getText().toString())));
        // The follow must also be stored on the server.
        assertTrue(Relations.follows(me.miyaid, uma.miyaid));

        // an invitation: the SMS composer with the server's text
        button(list, "Wendy").performClick();
        // The composer starts only after the server returns the invitation text, so the test waits
        // for a started activity.
        assertTrue(Screens.waitFor(() -> shadowOf(book).peekNextStartedActivity() != null));
        Intent sms = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the contact's number exactly as stored, with no prefix.
        assertEquals("smsto:13512345678", sms.getDataString());
        // Only checks that the body is not empty. The body text comes from the server.
        assertTrue(sms.getStringExtra("sms_body").length() > 0);
    }
}

/*
 * Drives the help screens end to end under Robolectric, with data read and written through
 * Session. Each test registers fresh users and seeds questions or comments with direct posts where
 * it needs them. It then works the UI by clicking views and tapping list rows, and checks toasts,
 * activity state and the server's responses. Every test starts from the HelpMainActivity that
 * openHelp reaches through the chat tab. The menu helpers act on the latest popup or dialog, so
 * each must be called right after the action that opened that menu.
 */
package com.zennelio.miya.activity.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.ChatActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;
import com.zennelio.miya.uitls.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Store;

@RunWith(AppTestRunner.class)
public class HelpJobsTest {
    /**
     * Typed into the question box and later searched for in the asker's list on the server, so
     * both uses depend on this one text.
     */
    private static final String QUESTION = "How long should a newborn sleep at night, is it normal?";

    /** Logs the user in and opens the help home from the chat tab's header. */
    private static HelpMainActivity openHelp(Store.User u) throws Exception {
        // Every test registers its users with this same password, so the login only works for
        // users created that way.
        Session.logIn(u, "secret1");
        // Tab A of the main screen (Robolectric doesn't start a TabActivity's tab activities)
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The click starts the next activity; Screens.follow picks it up from the chat activity,
        // and the cast fails if it is not the help home.
        chat.findViewById(R.id.help_layout).performClick();
        return (HelpMainActivity) Screens.follow(chat);
    }

    /**
     * Posts a question as the given user without going through the UI and returns the raw response
     * body; publicflag is passed through as given, and the tests use "0".
     */
    private static String ask(Store.User u, String question, String publicflag) throws Exception {
        return Session.post("/front/user/findhelp1.htm", "miyaid", u.miyaid, "type", "3",
                "question", question, "publicflag", publicflag);
    }

    private static PopupWindow latestPopup() {
        // The application's shadow reports the most recently shown popup window, or null if none
        // has been shown yet.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the row of a menu list (MenuListPopup / ListDialog rows carry their own listener). */
    private static void tapMenuRow(View content, int listId, int row) {
        ListView lv = (ListView) content.findViewById(listId);
        // The row is built fresh from the adapter and the click goes to its name view, because the
        // listener sits on the row's own views rather than on the list.
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.name).performClick();
    }

    private static void tapRow(ListView list, int pos) {
        // Fires the list's item click with a freshly built row view, using the position as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static boolean toast(String text) {
        // String.valueOf turns a missing toast into "null", so this returns false instead of
        // throwing when no toast has been shown.
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void askForHelpWithPicture() throws Exception {
        Store.User me = Session.register("Asker1", "secret1");
        final HelpMainActivity help = openHelp(me);
        // a look at the recommendations first: the shared title button must send again afterwards
        help.findViewById(R.id.help_recommend).performClick();
        // The condition holds at once, so the result is not checked.
        Screens.waitFor(() -> true);
        Thread.sleep(1100);
        help.findViewById(R.id.add_help).performClick();
        Screens.waitFor(() -> true);
        // After visiting recommendations and then the add tab, the shared title button must show
        // the send label again.
        assertEquals("发送", ((TextView) help.findViewById(R.id.create_group)).getText().toString());
        ((EditText) help.findViewById(R.id.help_question_edit)).setText(QUESTION);

        help.findViewById(R.id.question_type_layout).performClick();
        assertTrue(Screens.waitFor(() -> latestPopup() != null && latestPopup().isShowing()));
        ListView types = (ListView) latestPopup().getContentView().findViewById(R.id.listView);
        // Row 2 of the type popup is expected to set the type label to the text checked next.
        tapRow(types, 2);
        assertEquals("喂养", ((TextView) help.findViewById(R.id.question_type_text)).getText().toString());

        // a picture from the camera: the camera stand-in writes the file and answers OK
        help.findViewById(R.id.argue_pic0).performClick();
        // Choosing the camera entry starts an activity for result, which Robolectric records
        // rather than launches; the next line reads that intent.
        latestPopup().getContentView().findViewById(R.id.hostpersonpopupwindow_piccamera).performClick();
        Intent camera = shadowOf(help).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40x30 JPEG is written as temp.jpeg in the app's cache directory, where the fragment
        // looks for the captured photo once the result arrives.
        File shot = new File(((ApplicationUtil) help.getApplication()).getCacheHelper().getCacheDir(), "temp.jpeg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result goes straight to the fragment tagged add_help, with request code 202 and no
        // data Intent; the photo itself travels through the file.
        help.getFragmentManager().findFragmentByTag("add_help").onActivityResult(202, Activity.RESULT_OK, null);
        // the uploaded picture fills slot 0, the add button moves to slot 1, the rest are hidden
        assertTrue(Screens.waitFor(() -> help.findViewById(R.id.argue_pic1).isShown()
                && !help.findViewById(R.id.argue_pic2).isShown()));

        help.findViewById(R.id.create_group).performClick();
        assertTrue(Screens.waitFor(() -> toast("发送成功")));
        // A successful send finishes the help activity.
        assertTrue(help.isFinishing());
        String mine = Session.post("/front/user/findhelpmylist.htm", "miyaid", me.miyaid);
        // The response body is the failure message; the "pic":"http check shows the picture was
        // stored as a URL.
        assertTrue(mine, mine.contains(QUESTION) && mine.contains("\"pic\":\"http"));
    }

    @Test
    public void hideMyQuestionFromRecommendations() throws Exception {
        Store.User me = Session.register("Asker2", "secret1");
        // Seeds a question through the server so that the my-help list has a row to act on.
        ask(me, "Hide me please, a question of mine", "0");
        final HelpMainActivity help = openHelp(me);
        help.findViewById(R.id.my_help).performClick();
        // The my-help list is in a second fragment, so waiting for more than one fragment means it
        // has been added, and index 1 picks it.
        assertTrue(Screens.waitFor(() -> help.getFragmentManager().getFragments().size() > 1));
        final ListView list = (ListView) help.getFragmentManager().getFragments().get(1).getView()
                .findViewById(R.id.help_listview);
        // Footers count toward the adapter's count, so a count above the footer count means at
        // least one real row has loaded.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount()));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Menu row 0 for one's own question is the hide action, which the toast confirms.
        tapMenuRow(latestPopup().getContentView(), R.id.listView, 0);
        assertTrue(Screens.waitFor(() -> toast("已在问题推荐中隐藏")));
        assertFalse(Session.post("/front/user/findhelplist.htm").contains("Hide me please"));
    }

    @Test
    public void searchAnswerDeleteShareAndReport() throws Exception {
        Store.User other = Session.register("Asker3", "secret1");
        ask(other, "Zebra striped rash on the baby's back, what is it?", "0");
        // Reads the diary id from the first entry of the other user's list, which holds only the
        // question just asked; the comment below attaches to it.
        String diaryid = String.valueOf(new org.json.JSONArray(Session.post("/front/user/findhelpmylist.htm",
                "miyaid", other.miyaid)).getJSONObject(0).getInt("diaryid"));
        Session.post("/front/diary/comment.htm", "miyaid", other.miyaid, "id", diaryid, "type", "2",
                "content", "It appeared yesterday");
        Store.User me = Session.register("Answer3", "secret1");
        HelpMainActivity help = openHelp(me);
        help.findViewById(R.id.help_recommend).performClick();
        Screens.waitFor(() -> true);
        // On the recommendation tab the same title button reads as search.
        assertEquals("搜索", ((TextView) help.findViewById(R.id.create_group)).getText().toString());
        help.findViewById(R.id.create_group).performClick();
        Activity search = Screens.follow(help);
        ((EditText) search.findViewById(R.id.search_keyword)).setText("Zebra");
        search.findViewById(R.id.bt_search).performClick();
        final Activity result = Screens.follow(search);
        final ListView hits = (ListView) result.findViewById(R.id.help_listview);
        assertTrue(Screens.waitFor(() -> hits.getAdapter().getCount() > 0));
        tapRow(hits, 0);
        final HelpDetailsActivity detail = (HelpDetailsActivity) Screens.follow(result);
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(detail).contains("Zebra striped rash")));

        // answer
        ((EditText) detail.findViewById(R.id.mamaquancomment_editText)).setText("Looks like a heat rash");
        detail.findViewById(R.id.mama_sendcom_btn).performClick();
        final ListView comments = (ListView) detail.findViewById(R.id.help_d_list);
        // Three rows once the answer is added: the asker's comment sits at 1 and the new answer at
        // 2, which the delete and report steps below rely on.
        assertTrue(Screens.waitFor(() -> comments.getAdapter().getCount() == 3));
        assertTrue(Session.post("/front/diary/morecomments.htm", "id", diaryid).contains("Looks like a heat rash"));

        // delete my answer (long press: 复制 / 删除)
        assertTrue(Screens.waitFor(() -> comments.getChildCount() == 3));
        comments.getOnItemLongClickListener().onItemLongClick(comments, comments.getChildAt(2), 2, 2);
        // For one's own answer, menu row 1 is delete.
        tapMenuRow(latestPopup().getContentView(), R.id.listView, 1);
        assertTrue(Screens.waitFor(() -> comments.getAdapter().getCount() == 2));
        assertFalse(Session.post("/front/diary/morecomments.htm", "id", diaryid).contains("Looks like a heat rash"));

        // report the asker's comment (long press: 复制 / 举报)
        comments.getOnItemLongClickListener().onItemLongClick(comments, comments.getChildAt(1), 1, 1);
        // For someone else's comment, menu row 1 is report; it opens a confirm dialog, which is
        // accepted next.
        tapMenuRow(latestPopup().getContentView(), R.id.listView, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(Screens.waitFor(() -> toast("举报成功，我们会尽快处理")));

        // share to friends
        detail.findViewById(R.id.titleRight).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The share menu is a dialog whose list is city_list; its root view is passed so
        // tapMenuRow can look the list up again, and row 0 shares to friends.
        tapMenuRow(menu.findViewById(R.id.city_list).getRootView(), R.id.city_list, 0);
        Intent share = shadowOf(detail).getNextStartedActivity();
        // Sharing to friends opens the phone book with a serializable message extra.
        assertEquals(PhoneBookActivity.class.getName(), share.getComponent().getClassName());
        assertNotNull(share.getSerializableExtra("msg"));
    }
}

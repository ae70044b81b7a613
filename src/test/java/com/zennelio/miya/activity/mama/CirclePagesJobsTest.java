/*
 * Exercises the mother circle's other screens against the stub server: mentions, personal
 * timelines, search, the header background and favourites. Each test seeds users, posts and
 * comments through Session.post, then opens the circle with MamaQuanJobsTest.openCircle. It taps
 * through to the next activity with Screens.follow and reads list rows with rows. Most tests also
 * check the server afterwards, so the screen and the stored record must agree.
 */
package com.zennelio.miya.activity.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.MyCollectActivity;
import com.zennelio.miya.activity.my.MySettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.Uploads;

/** The circle's other pages: @me, a person's timeline, search, header background, favourites. */
@RunWith(AppTestRunner.class)
public class CirclePagesJobsTest {
    /**
     * A suffix for every posted text, because the helpers find posts by exact content. For
     * example, a nanoTime of 123456789012 gives "89012".
     */
    private static final String STAMP = Long.toString(System.nanoTime() % 100000);

    /**
     * Joins the visible text of every row. Each row is built fresh through the adapter with no
     * convert view, so rows are read even if they were never laid out.
     */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Positions with a negative view type are skipped. A ListView's wrapping adapter
            // reports its header and footer rows this way.
            if (list.getAdapter().getItemViewType(i) >= 0) {
                sb.append(MamaQuanJobsTest.texts(list.getAdapter().getView(i, null, list)));
            }
        }
        return sb.toString();
    }

    @Test
    public void postsThatMentionMeOpenTheirDetails() throws Exception {
        Store.User a = Session.register("AtMeOwner", "secret1");
        int id = MamaQuanJobsTest.post(a, "my own news " + STAMP);
        Store.User b = Session.register("AtMeFriend", "secret1");
        // b's comment on a's post is what makes a's header counter show 1.
        Session.post("/front/diary/comment.htm", "miyaid", b.miyaid, "id", String.valueOf(id), "type", "1",
                "content", "congrats " + STAMP);
        final MamaQuanActivity c = MamaQuanJobsTest.openCircle(a, id);
        assertTrue(Screens.waitFor(() -> c.headView.newsnum.getVisibility() == View.VISIBLE
                && "1".equals(c.headView.newsnum.getText().toString())));

        // Tapping the counter hides it at once. The stub server's "diary" reminder is cleared
        // later, which is why the next check waits.
        c.headView.newslin.performClick();
        assertEquals(View.GONE, c.headView.newsnum.getVisibility());
        assertTrue(Screens.waitFor(() -> a.remind.get("diary") == null));
        final Activity atMe = Screens.follow(c);
        assertTrue(atMe instanceof AtMineStateActivity);
        final ListView list = (ListView) atMe.findViewById(R.id.mama_d_list);
        assertTrue(Screens.waitFor(() -> rows(list).contains("my own news " + STAMP)));

        // Position 0 is the mentioning post, the only row this new user's list should hold.
        list.performItemClick(null, 0, 0);
        final Activity details = Screens.follow(atMe);
        assertTrue(details instanceof MumDetailsActivity);
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(details).contains("congrats " + STAMP)));
    }

    @Test
    public void ownTimelineHoldsPrivatePostsOthersSeeOnlyPublicOnes() throws Exception {
        Store.User a = Session.register("TimelineOwner", "secret1");
        // This post is saved with range "1". The owner's timeline must show it and the guest's
        // must not.
        Session.post("/front/diary/save.htm", "miyaid", a.miyaid, "content", "just for me " + STAMP, "range", "1");
        final int open = MamaQuanJobsTest.post(a, "for everyone " + STAMP);
        MamaQuanActivity c = MamaQuanJobsTest.openCircle(a, open);

        c.headView.mypic.performClick();
        final PersonageStateActivity own = (PersonageStateActivity) Screens.follow(c);
        assertTrue(Screens.waitFor(() -> rows(own.listView).contains("just for me " + STAMP)));
        assertTrue(rows(own.listView).contains("for everyone " + STAMP));

        Store.User b = Session.register("TimelineGuest", "secret1");
        MamaQuanActivity other = MamaQuanJobsTest.openCircle(b, open);
        // The guest reaches the author's timeline through the avatar on the post's row in the
        // guest's own circle.
        MamaQuanJobsTest.row(other, open).findViewById(R.id.userpic).performClick();
        final PersonageStateActivity theirs = (PersonageStateActivity) Screens.follow(other);
        assertTrue(Screens.waitFor(() -> rows(theirs.listView).contains("for everyone " + STAMP)));
        assertFalse(rows(theirs.listView).contains("just for me " + STAMP));

        // the timeline's comment box
        MamaQuanJobsTest.row(theirs.listView, theirs.mamaQuanDetails, open).findViewById(R.id.argue_comment_num)
                .performClick();
        // The timeline has its own comment box, opened from a row's comment count the same way as
        // in the circle.
        theirs.mamaquancomment_editText.setText("lovely");
        theirs.sendcomment.performClick();
        assertTrue(Screens.waitFor(() -> rows(theirs.listView).contains("TimelineGuest: lovely")));
        // The post is read back as the guest, and the guest's comment is its first comment.
        assertEquals("lovely", MamaQuanJobsTest.held(open, b).getAsJsonArray("comments").get(0).getAsJsonObject()
                .get("content").getAsString());
    }

    @Test
    public void searchCirclePostsByKeyword() throws Exception {
        Store.User b = Session.register("SearchAuthor", "secret1");
        MamaQuanJobsTest.post(b, "strawberry cake " + STAMP);
        final int id = MamaQuanJobsTest.post(b, "plain bread " + STAMP);
        Store.User a = Session.register("Searcher", "secret1");
        MamaQuanActivity c = MamaQuanJobsTest.openCircle(a, id);

        c.headView.mSearchLayout.performClick();
        Activity search = Screens.follow(c);
        assertTrue(search instanceof SearchMumCircleActivity);
        ((EditText) search.findViewById(R.id.search_keyword)).setText("nothing like this " + STAMP);
        // A keyword that matches nothing shows a toast and keeps the search screen open.
        search.findViewById(R.id.bt_search).performClick();
        assertTrue(Screens.waitFor(() -> "未搜索到符合条件的妈妈圈动态".equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) search.findViewById(R.id.search_keyword)).setText("strawberry cake " + STAMP);
        search.findViewById(R.id.bt_search).performClick();
        // A matching keyword opens the results screen, which must list only the post containing
        // that keyword.
        final SearchMumCircleResultActivity result = (SearchMumCircleResultActivity) Screens.follow(search);
        String shown = rows(result.listView);
        assertTrue(shown.contains("strawberry cake " + STAMP));
        assertFalse(shown.contains("plain bread " + STAMP));

        // a comment on a hit
        final int hit = result.mamaQuanDetails.get(0).id;
        MamaQuanJobsTest.row(result.listView, result.mamaQuanDetails, hit).findViewById(R.id.argue_comment_num)
                .performClick();
        result.mamaquancomment_editText.setText("yum");
        result.sendcomment.performClick();
        assertTrue(Screens.waitFor(() -> rows(result.listView).contains("Searcher: yum")));
        // commentNumber counts the single comment just sent.
        assertEquals(1, MamaQuanJobsTest.held(hit, a).get("commentNumber").getAsInt());
    }

    @Test
    public void changeTheCircleBackgroundPicture() throws Exception {
        Store.User b = Session.register("BgAuthor", "secret1");
        int id = MamaQuanJobsTest.post(b, "background " + STAMP);
        final Store.User a = Session.register("BgChanger", "secret1");
        MamaQuanActivity c = MamaQuanJobsTest.openCircle(a, id);

        // The background image opens a popup, and its picture item leads to the change screen.
        c.headView.bgImage.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.hostpersonpopupwindow_picce).performClick();
        Activity change = Screens.follow(c);
        assertTrue(change instanceof MumUpdateHeadBgActivity);

        // the gallery and the crop screen are the device's: they answer as they would
        change.findViewById(R.id.photo_layout).performClick();
        // The gallery pick comes first. Its result, a content uri, is answered by hand, and only
        // then does the screen start the crop request.
        ShadowActivity.IntentForResult pick = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(change).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(change).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop answers with a bitmap in the "data" extra. Once the screen receives it, it must
        // finish.
        Bitmap cropped = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        shadowOf(change).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertTrue(change.isFinishing());

        // The stub answers the text "null" until a background is stored. The url must then name a
        // file the stub server holds.
        assertTrue(Screens.waitFor(() -> !"null".equals(bg(a))));
        assertNotNull(Uploads.file(bg(a)));
    }

    /**
     * Returns the url field of the user's background record as text.
     */
    private static String bg(Store.User u) throws Exception {
        return JsonParser.parseString(Session.post("/front/diary/userbg.htm", "miyaid", u.miyaid))
                .getAsJsonObject().get("url").getAsString();
    }

    @Test
    public void myFavoritesListAndDelete() throws Exception {
        Store.User b = Session.register("FavAuthor", "secret1");
        int id = MamaQuanJobsTest.post(b, "keep this " + STAMP);
        final Store.User a = Session.register("FavKeeper", "secret1");
        // The favourite is made through the server before login, so the list has to load it from
        // there.
        Session.post("/front/diary/favorite.htm", "miyaid", a.miyaid, "id", String.valueOf(id));
        Activity main = Session.logIn(a, "secret1");

        // The settings screen is started with an intent from the logged-in main screen.
        Activity setting = Robolectric.buildActivity(MySettingActivity.class,
                new Intent(main, MySettingActivity.class)).setup().get();
        setting.findViewById(R.id.my_collect_layout).performClick();
        Activity favorites = Screens.follow(setting);
        assertTrue(favorites instanceof MyCollectActivity);
        final ListView list = (ListView) favorites.findViewById(R.id.mama_d_list);
        assertTrue(Screens.waitFor(() -> rows(list).contains("keep this " + STAMP)));

        // Row 0 is this new user's only favourite. Its delete button asks for confirmation in a
        // dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_mycollect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(Screens.waitFor(() -> !rows(list).contains("keep this " + STAMP)));
        // After confirming, the post must be gone from both the list and the server's favourites.
        assertNull(MamaQuanJobsTest.find(Session.post("/front/favorite/list.htm", "miyaid", a.miyaid),
                "keep this " + STAMP));
    }
}

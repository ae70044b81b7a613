/*
 * Tests the mother circle's feed, comments, item menus and detail page against the stub server. It
 * also holds the helpers the circle's other test classes share. Posts and comments are seeded with
 * Session.post. openCircle logs in and waits until the feed holds a post, and row draws that
 * post's row so texts can read it or its buttons can be tapped. menu, confirm and toast act on the
 * newest popup, dialog and toast Robolectric recorded, so each must come right after the tap that
 * produced it. held reads the post back from the server for the final checks.
 */
package com.zennelio.miya.activity.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.SendMsg;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The mother circle (tab C): feed, comments, item menus, detail page. */
@RunWith(AppTestRunner.class)
public class MamaQuanJobsTest {
    /**
     * A suffix for posted texts, because post and find match posts by exact content.
     */
    private static final String STAMP = Long.toString(System.nanoTime() % 100000);

    /** Posts as the user through the server and returns the new post's id. */
    static int post(Store.User u, String content) throws Exception {
        // The save response is ignored. The id comes from the author's own list, so if two of that
        // user's posts share the same text, the first match wins.
        Session.post("/front/diary/save.htm", "miyaid", u.miyaid, "content", content);
        return find(Session.post("/front/diary/mine1.htm", "miyaid", u.miyaid), content).get("id").getAsInt();
    }

    /**
     * Scans a JSON array of posts and returns the first whose content equals the text exactly, or
     * null if none does. Each element must be an object with a string content field.
     */
    static JsonObject find(String json, String content) {
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            if (content.equals(e.getAsJsonObject().get("content").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The post as the server holds it, or null when gone. */
    static JsonObject held(int id, Store.User u) throws Exception {
        JsonObject o = JsonParser.parseString(Session.post("/front/diary/listone.htm", "id", String.valueOf(id),
                "miyaid", u.miyaid)).getAsJsonObject();
        // The whole response is returned, not just diaryObj, because callers read comments,
        // praiseNumber and praised from it.
        return o.get("diaryObj").isJsonNull() ? null : o;
    }

    /** Logs in and opens the circle, as tab C does; waits for the feed to hold the post. */
    static MamaQuanActivity openCircle(Store.User u, final int id) throws Exception {
        // Always logs in with "secret1", so only users registered with that password can be opened
        // here.
        Activity main = Session.logIn(u, "secret1");
        final MamaQuanActivity c = Robolectric.buildActivity(MamaQuanActivity.class,
                new Intent(main, MamaQuanActivity.class)).setup().get();
        // The feed loads asynchronously. checkStateList turns non-null once the post's id is in
        // the feed.
        assertTrue(Screens.waitFor(() -> c.checkStateList(id) != null));
        return c;
    }

    /** The list row that shows the post, as the list draws it. */
    static View row(ListView list, List<MamaQuanDetail> details, int id) {
        for (int i = 0; i < details.size(); i++) {
            if (details.get(i).id == id) {
                // The adapter counts header rows first, so with one header the post at index 2 is
                // drawn at position 3. The row is built fresh, not taken from the screen. The
                // method returns null when the id is not in the list.
                return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
            }
        }
        return null;
    }

    static View row(MamaQuanActivity c, int id) {
        return row(c.listView, c.mamaQuanDetails, id);
    }

    /**
     * Walks the view tree depth first, adding each TextView's text and a newline. The starting
     * view is read even if it is hidden, but only VISIBLE children are visited, so hidden lines
     * drop out.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) {
                    sb.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** Taps the label of the popup menu now showing. */
    static void menu(String label) {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu must still be showing. A popup that has already closed fails here rather than
        // being tapped.
        assertTrue(p.isShowing());
        ListView lv = (ListView) p.getContentView().findViewById(R.id.listView);
        // Each item is drawn anew and the click goes to its name view. The first exact label match
        // is tapped, and a missing label fails the test.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View item = lv.getAdapter().getView(i, null, lv);
            TextView name = (TextView) item.findViewById(R.id.name);
            if (label.equals(name.getText().toString())) {
                name.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    static void confirm() {
        // The newest dialog must carry a tv_confirm button.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tv_confirm).performClick();
    }

    static boolean toast(String text) {
        // Returns false when no toast has been shown, because the latest text is then null.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedShowsAllPostsThenTheHottest() throws Exception {
        Store.User b = Session.register("FeedAuthor", "secret1");
        final int quiet = post(b, "quiet post " + STAMP);
        final int hot = post(b, "hot post " + STAMP);
        Store.User a = Session.register("FeedReader", "secret1");
        // a's praise is what the hot row's praise line names, with a count of one.
        Session.post("/front/diary/praise.htm", "miyaid", a.miyaid, "id", String.valueOf(hot));
        for (int i = 0; i < 9; i++) { // hot enough to lead the hottest page whatever else the suite posts
            Session.post("/front/diary/comment.htm", "miyaid", b.miyaid, "id", String.valueOf(hot), "type", "1",
                    "content", "up " + i);
        }

        final MamaQuanActivity c = openCircle(a, quiet);
        assertTrue(texts(row(c, quiet)).contains("quiet post " + STAMP));
        assertTrue(texts(row(c, hot)).contains("FeedReader 等1人觉得很赞"));

        // The hottest view must drop the quiet post and keep the hot one. Switching back to all
        // must bring the quiet post back.
        c.headView.hot.performClick();
        assertTrue(Screens.waitFor(() -> c.checkStateList(quiet) == null && c.checkStateList(hot) != null));
        c.headView.all.performClick();
        assertTrue(Screens.waitFor(() -> c.checkStateList(quiet) != null));
    }

    @Test
    public void commentOnAPostAndReplyToAComment() throws Exception {
        Store.User b = Session.register("Commentee", "secret1");
        final int id = post(b, "comment me " + STAMP);
        Session.post("/front/diary/comment.htm", "miyaid", b.miyaid, "id", String.valueOf(id), "type", "1",
                "content", "first!");
        Store.User a = Session.register("Commenter", "secret1");
        final MamaQuanActivity c = openCircle(a, id);

        row(c, id).findViewById(R.id.argue_comment_num).performClick();
        // Tapping the comment count opens the bottom comment bar.
        assertEquals(View.VISIBLE, c.bottomlin.getVisibility());
        c.mamaquancomment_editText.setText("nice one");
        c.sendcomment.performClick();
        assertTrue(Screens.waitFor(() -> texts(row(c, id)).contains("Commenter: nice one")));

        // a tap on the text of Commentee's comment replies to her
        TextView first = (TextView) ((ViewGroup) row(c, id).findViewById(R.id.comment_lin)).getChildAt(0)
                .findViewById(R.id.sub_name);
        // The last clickable span over the final character is on the comment text. Clicking it
        // turns the box into a reply to that comment's author, as the hint shows.
        Spanned text = (Spanned) first.getText();
        ClickableSpan[] spans = text.getSpans(text.length() - 1, text.length(), ClickableSpan.class);
        spans[spans.length - 1].onClick(first);
        assertEquals("回复给Commentee", c.mamaquancomment_editText.getHint().toString());
        c.mamaquancomment_editText.setText("thanks");
        Thread.sleep(1000);
        c.sendcomment.performClick();
        assertTrue(Screens.waitFor(() -> texts(row(c, id)).contains("Commenter 回复 Commentee: thanks")));

        // There are three comments in order: the seeded "first!", "nice one", then the reply. The
        // reply records the replier as miyaid and the comment's author as toId.
        JsonArray comments = held(id, a).getAsJsonArray("comments");
        assertEquals(3, comments.size());
        JsonObject reply = comments.get(2).getAsJsonObject();
        assertEquals(a.miyaid, reply.get("miyaid").getAsString());
        assertEquals(b.miyaid, reply.get("toId").getAsString());
        assertEquals("nice one", comments.get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void guestsCannotCommentPraiseOrWrite() throws Exception {
        Store.User b = Session.register("GuestTarget", "secret1");
        final int id = post(b, "no guests " + STAMP);
        Activity landing = Robolectric.buildActivity(com.zennelio.miya.activity.RegistLoginActivity.class).setup().get();
        // This landing button continues without logging in, so the circle opens as a guest.
        landing.findViewById(R.id.buttom).performClick();
        Activity main = Screens.follow(landing);
        final MamaQuanActivity c = Robolectric.buildActivity(MamaQuanActivity.class,
                new Intent(main, MamaQuanActivity.class)).setup().get();
        assertTrue(Screens.waitFor(() -> c.checkStateList(id) != null));

        // Each blocked action shows the reminder dialog with its own text and nothing else
        // happens. The bar stays hidden, praiseNumber stays 0, and no activity starts.
        row(c, id).findViewById(R.id.argue_comment_num).performClick();
        assertEquals("游客不能评论哦~", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_remind_user))
                .getText().toString());
        assertEquals(View.GONE, c.bottomlin.getVisibility());
        row(c, id).findViewById(R.id.argue_favour_num).performClick();
        assertEquals("游客不能点赞哦~", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_remind_user))
                .getText().toString());
        assertEquals(0, held(id, b).get("praiseNumber").getAsInt());
        c.findViewById(R.id.tv_xinqing).performClick();
        assertEquals("游客不能发动态哦~", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_remind_user))
                .getText().toString());
        assertEquals(null, shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void praiseFavoriteReportAndForwardSomeonesPost() throws Exception {
        Store.User b = Session.register("Praisee", "secret1");
        final int id = post(b, "praise me " + STAMP);
        Store.User a = Session.register("Praiser", "secret1");
        final MamaQuanActivity c = openCircle(a, id);

        row(c, id).findViewById(R.id.argue_favour_num).performClick();
        assertTrue(texts(row(c, id)).contains("Praiser 等1人觉得很赞"));
        // The praise line updates in the row at once, while the server record is polled.
        assertTrue(Screens.waitFor(() -> held(id, a).get("praised").getAsBoolean()));

        row(c, id).findViewById(R.id.report).performClick();
        menu("收藏");
        assertTrue(Screens.waitFor(() -> toast("收藏成功")));
        assertNotNull(find(Session.post("/front/favorite/list.htm", "miyaid", a.miyaid), "praise me " + STAMP));

        row(c, id).findViewById(R.id.report).performClick();
        menu("举报");
        confirm();
        // The report toast's text is not fixed here. The wait only needs a toast other than the
        // favourite's, and the text is printed.
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !toast("收藏成功")));
        System.out.println("report: " + ShadowToast.getTextOfLatestToast());

        row(c, id).findViewById(R.id.report).performClick();
        menu("转发");
        Activity share = Screens.follow(c);
        assertTrue(share instanceof PhoneBookActivity);
        // Forwarding opens the phone book with a SendMsg whose text carries the post's content.
        assertTrue(((SendMsg) share.getIntent().getSerializableExtra("msg")).text.contains("praise me " + STAMP));

        // a post its author deleted meanwhile is not forwarded but dropped from the feed
        Session.post("/front/diary/delete.htm", "miyaid", b.miyaid, "id", String.valueOf(id));
        // Once the author has deleted the post on the server, forwarding shows a toast, drops the
        // post from the feed and starts nothing.
        row(c, id).findViewById(R.id.report).performClick();
        menu("转发");
        assertTrue(Screens.waitFor(() -> toast("该动态已被删除")));
        assertEquals(null, c.checkStateList(id));
        assertEquals(null, shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void deleteOwnCommentAndOwnPost() throws Exception {
        Store.User a = Session.register("SelfDeleter", "secret1");
        final int id = post(a, "delete me " + STAMP);
        Session.post("/front/diary/comment.htm", "miyaid", a.miyaid, "id", String.valueOf(id), "type", "1",
                "content", "my own remark");
        final MamaQuanActivity c = openCircle(a, id);

        ViewGroup comments = (ViewGroup) row(c, id).findViewById(R.id.comment_lin);
        // A long press on one's own comment opens a menu. Deleting a comment needs no
        // confirmation; deleting the post below does.
        comments.getChildAt(0).findViewById(R.id.sub_name).performLongClick();
        menu("删除");
        assertTrue(Screens.waitFor(() -> !texts(row(c, id)).contains("my own remark")));
        assertEquals(0, held(id, a).getAsJsonArray("comments").size());

        row(c, id).findViewById(R.id.report).performClick();
        menu("删除");
        confirm();
        // held returns null once the server reports diaryObj as JSON null.
        assertTrue(Screens.waitFor(() -> held(id, a) == null));
        assertTrue(Screens.waitFor(() -> c.checkStateList(id) == null));
    }

    @Test
    public void tapAPostOpensItsDetailPage() throws Exception {
        Store.User b = Session.register("DetailAuthor", "secret1");
        final int id = post(b, "details here " + STAMP);
        Session.post("/front/diary/comment.htm", "miyaid", b.miyaid, "id", String.valueOf(id), "type", "1",
                "content", "first remark");
        Store.User a = Session.register("DetailReader", "secret1");
        final MamaQuanActivity c = openCircle(a, id);

        // a tap on the list's header row opens nothing
        c.listView.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(c).getNextStartedActivity());
        Thread.sleep(1100); // the list takes one tap a second
        // Position is the post's index in mamaQuanDetails plus the header rows. For example, index
        // 0 with one header gives position 1.
        int pos = c.mamaQuanDetails.indexOf(c.checkStateList(id)) + c.listView.getHeaderViewsCount();
        c.listView.performItemClick(null, pos, pos);
        final Activity details = Screens.follow(c);
        assertTrue(details instanceof MumDetailsActivity);
        assertTrue(Screens.visibleTexts(details).contains("details here " + STAMP));
        // Comments load after the page opens, hence the wait.
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(details).contains("first remark")));

        // its comment box; the feed shows the new comment too
        final TextView box = (TextView) details.findViewById(R.id.mamaquancomment_editText);
        box.setText("seen it");
        details.findViewById(R.id.mama_sendcomment).performClick();
        // Sending clears the box. The new comment becomes the second on the post, and the feed
        // behind this page must show it too.
        assertTrue(Screens.waitFor(() -> box.getText().length() == 0 && Screens.visibleTexts(details).contains("seen it")));
        assertEquals("seen it", held(id, a).getAsJsonArray("comments").get(1).getAsJsonObject().get("content")
                .getAsString());
        assertTrue(Screens.waitFor(() -> texts(row(c, id)).contains("DetailReader: seen it")));
    }
}

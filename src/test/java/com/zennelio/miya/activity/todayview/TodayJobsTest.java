/*
 * Covers two daily screens reached from the chat: the pregnancy knowledge page and the daily quiz.
 * Each test first makes a logged-in user due in 100 days, whose due date the screens count down
 * from. The knowledge test steps a day forward and back and forwards the page. The quiz tests
 * cycle through the four answer views until every question is passed, then check either the
 * finishing share screen or the reset that a fresh chat login causes.
 */
package com.zennelio.miya.activity.todayview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/**
 * Reads quiz state through JinJieView's fields indexSplash and listBean as well as its views.
 */
@RunWith(AppTestRunner.class)
public class TodayJobsTest {
    /**
     * The four answer views in screen order; indexing with i % 4 cycles through them.
     */
    private static final int[] ANSWERS = {R.id.tv_jinjie_answer1, R.id.tv_jinjie_answer2, R.id.tv_jinjie_answer3,
            R.id.tv_jinjie_answer4};

    /** A logged-in user due in 100 days. */
    private static Store.User pregnant(String nick) throws Exception {
        Store.User u = Session.register(nick, "secret1");
        // Seconds, not milliseconds: now plus 100 × 24 × 3600 = 8,640,000 s, which the knowledge
        // page shows as 100 days to go.
        u.expected = String.valueOf(System.currentTimeMillis() / 1000 + 100L * 24 * 3600);
        Session.logIn(u, "secret1");
        return u;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks "转发" in the share menu and returns the screen it opens. */
    private static Intent forward(Activity a, int menuButton) {
        // Row 0 of the menu's list is the forward entry; the returned intent is null if nothing
        // was started.
        a.findViewById(menuButton).performClick();
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.city_list);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.name).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void dailyKnowledgeDayByDayAndForward() throws Exception {
        pregnant("KnowMom");
        // the knowledge card of the chat opens this screen
        final Activity k = Robolectric.buildActivity(KnowledgeView.class).setup().get();
        assertTrue(Screens.waitFor(() -> text(k, R.id.yunzhou).startsWith("孕")));
        // The due date set in pregnant() gives exactly 100 days.
        assertEquals("距离预产期还有100天", text(k, R.id.kon_msg1));
        assertEquals(View.VISIBLE, k.findViewById(R.id.tixing).getVisibility()); // the day's reminder
        assertEquals("今天", text(k, R.id.today));
        assertTrue(text(k, R.id.text_konwledge).length() > 0);

        k.findViewById(R.id.nextday).performClick();
        // One day forward leaves 99 days, and the today label changes to another day.
        assertTrue(Screens.waitFor(() -> "距离预产期还有99天".equals(text(k, R.id.kon_msg1))));
        assertTrue(!"今天".equals(text(k, R.id.today)));
        // Tapping the day label jumps back to today.
        k.findViewById(R.id.today).performClick();
        assertTrue(Screens.waitFor(() -> "今天".equals(text(k, R.id.today))));

        Intent share = forward(k, R.id.iv_right);
        // Forwarding opens the phone book screen.
        assertEquals(PhoneBookActivity.class.getName(), share.getComponent().getClassName());
    }

    @Test
    public void dailyQuizToTheEndThenShare() throws Exception {
        Store.User u = pregnant("QuizMom");
        int gold = u.gold;
        // the "jinjie" task of my mi page opens this screen
        Intent task = new Intent().putExtra("startflag", "jinjie").putExtra("miyaid", u.miyaid);
        final Activity quiz = Robolectric.buildActivity(JinJieView.class, task).setup().get();
        assertTrue(Screens.waitFor(() -> text(quiz, R.id.tv_jinjie_question).length() > 0));
        // Opening the quiz task already adds gold to the user's record.
        assertTrue(u.gold > gold);

        // a wrong answer shows the analysis and then the same question again
        for (int i = 0; i < 40 && shadowOf(quiz).peekNextStartedActivity() == null; i++) {
            quiz.findViewById(ANSWERS[i % 4]).performClick();
            // The analysis shows after every answer, right or wrong; tapping it moves on.
            assertTrue(text(quiz, R.id.tv_analyse).startsWith("分析："));
            quiz.findViewById(R.id.ll_analyse).performClick();
        }
        Activity done = Screens.follow(quiz);
        assertTrue(done instanceof ShareActivity);
        // The count must be a whole number from 1 up, without a leading zero.
        assertTrue(text(done, R.id.tv_add_gold).matches("您今天已经答完[1-9]\\d*题了！"));
        done.findViewById(R.id.iv_share).performClick(); // the share stand-in offers no platform
        // Sharing closes the share screen.
        assertTrue(done.isFinishing());
    }

    @Test
    public void quizAnsweredToTheEndStartsAgainWhenTheChatLogsInAgain() throws Exception {
        Store.User u = pregnant("QuizAgainMom");
        Intent task = new Intent().putExtra("startflag", "jinjie").putExtra("miyaid", u.miyaid);
        final JinJieView quiz = (JinJieView) Robolectric.buildActivity(JinJieView.class, task).setup().get();
        assertTrue(Screens.waitFor(() -> text(quiz, R.id.tv_jinjie_question).length() > 0));
        String first = text(quiz, R.id.tv_jinjie_question);
        // every question answered right, the last one's analysis showing
        for (int i = 0; i < 40 && quiz.indexSplash < quiz.listBean.length; i++) {
            quiz.findViewById(ANSWERS[i % 4]).performClick();
            // The analysis is not tapped after the last question, so the quiz does not move on to
            // the share screen.
            if (quiz.indexSplash < quiz.listBean.length) {
                quiz.findViewById(R.id.ll_analyse).performClick();
            }
        }

        quiz.sendBroadcast(new Intent("loginauthok")); // the chat service logged in again
        // The login broadcast resets the counter to question 1.
        assertTrue(Screens.waitFor(() -> "1".equals(text(quiz, R.id.tv_textnum_id))));
        quiz.findViewById(R.id.ll_analyse).performClick();
        assertEquals(first, text(quiz, R.id.tv_jinjie_question));
        // The quiz starts over instead of opening the share screen, so nothing was started.
        assertEquals(null, shadowOf(quiz).getNextStartedActivity());
    }
}

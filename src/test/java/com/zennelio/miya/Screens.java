package com.zennelio.miya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waiting for the app's background answers, and reading what a screen shows. */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs the main looper, the app's delayed messages included, until the condition holds or
     * 30 s pass; returns whether it held.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits for the screen that from starts next, creates and shows it, and prints its name and
     * texts; null when none is started.
     */
    public static Activity follow(Activity from) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        if (!waitFor(() -> shadow.peekNextStartedActivity() != null)) {
            return null;
        }
        Intent intent = shadow.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> true);
        System.out.println("== " + cls.getSimpleName() + "\n" + visibleTexts(next));
        return next;
    }

    /** The texts of the visible text views of a screen, one a line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}

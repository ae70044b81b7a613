package com.zennelio.miya.manager;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Leaving a screen by its back button.
 */
public final class ExitHelper {

    private ExitHelper() {
    }

    /**
     * Brings the screen stack up to date: screens already finished (e.g. by the system) are
     * dropped, so the screen below the one being left is the one shown next.
     */
    public static void reset() {
        ActivityStack.getInstance().removeFinished();
    }

    /**
     * Closes the soft keyboard of the screen being left, so it does not stay open over the next
     * one.
     */
    public static void exit(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}

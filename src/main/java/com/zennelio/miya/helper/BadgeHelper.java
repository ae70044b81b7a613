package com.zennelio.miya.helper;

import android.widget.TextView;

/**
 * The user's title badge in list rows: the title level ("titles.chat" in the server JSON).
 */
public final class BadgeHelper {

    private BadgeHelper() {
    }

    /**
     * Shows level on view; null shows an empty badge.
     */
    public static void showBadge(TextView view, Object level) {
        view.setText(level == null ? "" : String.valueOf(level));
    }
}

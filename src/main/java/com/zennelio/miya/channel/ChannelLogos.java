package com.zennelio.miya.channel;

import android.content.Context;
import android.text.TextUtils;

import com.zennelio.miya.uitls.ApplicationUtil;

/**
 * The logo a distribution channel shows on the welcome screen (a store's first-release mark): the
 * drawable named "<channel>_logo", when the app carries one.
 */
public final class ChannelLogos {

    private ChannelLogos() {
    }

    /**
     * Drawable id of the channel's logo, or null when the channel has none.
     */
    public static Integer getLogo(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return null;
        }
        Context context = ApplicationUtil.getInstance();
        int resId = context.getResources().getIdentifier(channel.toLowerCase() + "_logo", "drawable",
                ApplicationUtil.packageName);
        return resId == 0 ? null : Integer.valueOf(resId);
    }
}

package com.zennelio.miya.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.zennelio.miya.activity.R;

/**
 * Drawables of the emoji codes ("s012") in chat texts, from the app's resources.
 */
public class StatusResourceGetter implements Html.ImageGetter {
    private final Context context;

    public StatusResourceGetter(Context context) {
        this.context = context;
    }

    /**
     * The drawable named source, or null when there is none.
     */
    @Override
    public Drawable getDrawable(String source) {
        try {
            int resId = R.drawable.class.getField(source).getInt(null);
            Drawable drawable = context.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        } catch (Exception e) {
            return null;
        }
    }
}

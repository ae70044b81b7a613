/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * Shows the loaded bitmap (or the failure drawable) in the container: as the image of an ImageView,
 * as the background of any other view.
 */
public class DefaultBitmapLoadCallBack<T extends View> extends BitmapLoadCallBack<T> {

    @SuppressWarnings("deprecation")
    @Override
    public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
            BitmapLoadFrom from) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageBitmap(bitmap);
        } else {
            container.setBackgroundDrawable(new BitmapDrawable(container.getResources(), bitmap));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLoadFailed(T container, String uri, Drawable drawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else {
            container.setBackgroundDrawable(drawable);
        }
    }
}

/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shows images from a URI in views by handing the loading on to universal-image-loader (the app
 * initialises ImageLoader at start-up; before that, display does nothing). A callback, when given,
 * receives the result and shows it itself.
 */
public class BitmapUtils {

    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public BitmapUtils() {
    }

    public BitmapUtils(Context context) {
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null, null);
    }

    public <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig) {
        display(container, uri, displayConfig, null);
    }

    public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
        display(container, uri, null, callBack);
    }

    public <T extends View> void display(final T container, final String uri, final BitmapDisplayConfig displayConfig,
            BitmapLoadCallBack<T> callBack) {
        if (container == null) {
            return;
        }
        ImageLoader loader = ImageLoader.getInstance();
        // Until ImageLoader has been initialised, nothing is shown and no callback runs. xUtils 2
        // loads through its own memory and disk cache and needs no such setup.
        if (!loader.isInited()) {
            return;
        }
        if (callBack == null) {
            if (container instanceof ImageView) {
                // The display config is never used for loading here; it only reaches the
                // callbacks. xUtils 2 takes placeholders, sizes and animation from it.
                loader.displayImage(uri, (ImageView) container, OPTIONS);
                return;
            }
            callBack = new DefaultBitmapLoadCallBack<T>();
        }
        if (TextUtils.isEmpty(uri)) {
            callBack.onLoadFailed(container, uri, null);
            return;
        }
        final BitmapLoadCallBack<T> target = callBack;
        loader.displayImage(uri, new CallbackAware(container), OPTIONS, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                target.onLoadStarted(container, uri, displayConfig);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                target.onLoadFailed(container, uri, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                target.onLoadCompleted(container, uri, loadedImage, displayConfig, BitmapLoadFrom.URI);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /** Lets the image loader track the view while leaving the showing to the callback. */
    private static class CallbackAware extends ViewAware {
        CallbackAware(View view) {
            super(view);
        }

        @Override
        protected void setImageDrawableInto(Drawable drawable, View view) {
        }

        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view) {
        }
    }
}

/*
 * Downloads pictures on a thread pool and puts them into image views. The cache and the pool are
 * static, so all instances share them. load tags the view with the url, then either serves the
 * picture from the cache or shows the default and queues a download. The downloaded picture is
 * cached and posted to the UI thread through this instance's activity. It is applied only if the
 * view's tag still equals the url.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the network off the main thread into image views, keeping the recent ones
 * in memory. A view reused for another picture before its load ends is left to the newer load.
 */
public class AsyncBitmapLoader {
    /**
     * Capacity is counted in bytes through sizeOf. For example, a 100×100 ARGB_8888 bitmap takes
     * 400 × 100 = 40000 bytes, so about 104 of them fit in 4194304.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };
    /**
     * At most three downloads run at once; the rest wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final Activity activity;

    public AsyncBitmapLoader(Activity activity) {
        this.activity = activity;
    }

    /** Shows the picture at url in view, with defaultRes until it is there (or when it fails). */
    public void load(final ImageView view, final String url, int defaultRes) {
        // The tag is set before anything else, even for a null url. An older pending load for this
        // view then no longer matches, so it cannot overwrite the picture.
        view.setTag(url);
        Bitmap cached = url == null ? null : CACHE.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(defaultRes);
        if (url == null || url.length() == 0) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed download leaves the default picture and caches nothing, so a later load
                // tries again.
                if (bitmap == null) {
                    return;
                }
                // android.util.LruCache is synchronized, so it can be filled from the worker
                // thread.
                CACHE.put(url, bitmap);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been rebound to another url while the download ran.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null on any exception, such as a timeout after 10 s connecting or 20 s reading. It
     * also returns null when decodeStream cannot decode the data. The stream and the connection
     * are closed in both cases.
     */
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

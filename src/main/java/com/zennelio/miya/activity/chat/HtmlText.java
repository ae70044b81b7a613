package com.zennelio.miya.activity.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zennelio.miya.helper.StatusResourceGetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a rich text (HTML) chat message in a text view. Pictures on the web are drawn once
 * loaded; other picture names are the app's own drawables (emoji).
 */
public class HtmlText implements Html.ImageGetter {
    private final TextView view;
    private final String html;
    private final Map<String, Bitmap> loaded = new HashMap<String, Bitmap>();
    private String shown;

    public HtmlText(TextView view, String html) {
        this.view = view;
        this.html = html == null ? "" : html;
        show();
    }

    private void show() {
        // the adapter's own-picture row falls through to the rich-text row with no text view
        if (view == null) {
            return;
        }
        CharSequence text = Html.fromHtml(html, this, null);
        shown = text.toString();
        view.setText(text);
    }

    @Override
    public Drawable getDrawable(String source) {
        if (source == null || !source.startsWith("http")) {
            return new StatusResourceGetter(view.getContext()).getDrawable(source);
        }
        Bitmap bitmap = loaded.get(source);
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
        ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                // The view may show another message by now (rows are reused).
                if (bitmap != null) {
                    loaded.put(imageUri, bitmap);
                    if (shown != null && shown.equals(view.getText().toString())) {
                        show();
                    }
                }
            }
        });
        // A picture already in memory arrives before loadImage returns.
        return loaded.containsKey(source) ? getDrawable(source) : null;
    }
}

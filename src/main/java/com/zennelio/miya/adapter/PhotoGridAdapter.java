/*
 * Shows an array of photo URLs as grid thumbnails loaded through ImageUtils' bitmap utilities.
 * Each cell's height is fixed when the cell is first created, from the parent's width and column
 * count. A tap opens ImagePagerActivity with every URL and the tapped index, passing through the
 * type given to the constructor.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.uitls.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;

/** Thumbnails of a post's photos; a tap opens the photos full screen at the tapped one. */
public class PhotoGridAdapter extends BaseAdapter {
    private final Activity activity;
    private final Context context;
    /**
     * A null array yields zero cells; otherwise each position indexes this array directly.
     */
    private final String[] urls;
    private final ImageUtils utils;
    private final int type;

    /** type tells the photo viewer which screen the photos come from. */
    public PhotoGridAdapter(Activity activity, Context context, String[] urls, ImageUtils utils, int type) {
        this.activity = activity;
        this.context = context;
        this.urls = urls;
        this.utils = utils;
        this.type = type;
    }

    @Override
    public int getCount() {
        return urls == null ? 0 : urls.length;
    }

    @Override
    public Object getItem(int position) {
        return urls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A GridView reports its own column count, clamped to at least 1 so the division below
            // cannot be by zero; any other parent is assumed to have 3 columns.
            int columns = parent instanceof GridView ? Math.max(((GridView) parent).getNumColumns(), 1) : 3;
            // A laid-out parent 900 px wide with 3 columns gives 300 px cells; before layout the
            // width is 0, so a quarter of the screen is used, e.g. 270 px on a 1080 px screen.
            int size = parent.getWidth() > 0 ? parent.getWidth() / columns
                    : context.getResources().getDisplayMetrics().widthPixels / 4;
            // Only the height is set here, so recycled cells keep the height computed when they
            // were created.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        // Resetting to img_default first keeps a recycled cell from showing the previous photo
        // while the new one loads.
        imageView.setImageResource(R.drawable.img_default);
        utils.getBitmapUtils(activity).display(imageView, urls[position]);
        // The listener is replaced on every bind so the captured position matches the photo now in
        // the cell.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new ArrayList from the URL array for the viewer.
                ImagePagerActivity.show(activity, null, type, new ArrayList<String>(Arrays.asList(urls)), position);
            }
        });
        return imageView;
    }
}

/*
 * Adapts the list of ImageFloder objects for AlbumFloderListActivity. The constructor marks the
 * folder at dirposition on the caller's own objects. Each bind counts the folder's pictures by
 * listing it on disk, shows the mark from isSelected, and loads the cover through Universal Image
 * Loader.
 */
package com.zennelio.miya.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.AlbumFloderListActivity;
import com.zennelio.miya.bean.ImageFloder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * The phone's picture folders: cover picture, name, number of pictures, and a mark on the chosen
 * folder (the one at dirposition until the user picks another).
 */
public class AlbumFloderAdapter extends BaseAdapter {
    /**
     * Matches by file name only, case-insensitively. For example, "IMG_1.JPG" counts and "a.gif"
     * does not; file contents are never checked.
     */
    private static final FilenameFilter IMAGES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            String lower = name.toLowerCase();
            return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
        }
    };

    private final DisplayImageOptions options;
    private final AlbumFloderListActivity activity;
    private final ArrayList<ImageFloder> folders;

    public AlbumFloderAdapter(DisplayImageOptions options, AlbumFloderListActivity activity,
            ArrayList<ImageFloder> folders, int dirposition) {
        this.options = options;
        this.activity = activity;
        this.folders = folders;
        // An out-of-range dirposition, such as -1, marks nothing. Flags already set on other
        // folders are not cleared here.
        if (dirposition >= 0 && dirposition < folders.size()) {
            folders.get(dirposition).isSelected = true;
        }
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only once and then reused, so every view in it is set again on
            // each bind.
            convertView = LayoutInflater.from(activity).inflate(R.layout.album_floder_item, parent, false);
        }
        ImageFloder folder = folders.get(position);
        ImageView cover = (ImageView) convertView.findViewById(R.id.floder_img);
        ((TextView) convertView.findViewById(R.id.floder_name)).setText(folder.name);
        TextView count = (TextView) convertView.findViewById(R.id.image_count);
        // The listing runs on every bind. File.list returns null when the path is not a readable
        // directory, and the count is then hidden; an empty folder shows a count of 0.
        String[] images = folder.dir == null ? null : new File(folder.dir).list(IMAGES);
        if (images != null) {
            count.setVisibility(View.VISIBLE);
            count.setText(images.length + "张");
        } else {
            count.setVisibility(View.GONE);
        }
        convertView.findViewById(R.id.selected_img).setVisibility(folder.isSelected ? View.VISIBLE : View.GONE);
        if (folder.firstImagePath != null) {
            ImageLoader.getInstance().displayImage("file://" + folder.firstImagePath, cover, options);
        } else {
            // Without this, a reused row would keep the cover of the folder it showed before.
            cover.setImageResource(R.drawable.img_default);
        }
        return convertView;
    }
}

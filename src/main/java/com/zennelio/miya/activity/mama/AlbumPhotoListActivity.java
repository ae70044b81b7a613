/*
 * Reads every image path from the media store, newest first, groups the paths by parent folder and
 * shows them in a grid where taps toggle a selection. allPaths keeps all images, shown is what the
 * grid displays, and selected survives folder changes. Tapping the album name opens the folder
 * list, whose answer arrives as an updateDir broadcast that refills shown. OK turns the selected
 * paths into AlbumPhoto objects and broadcasts them before closing.
 */
package com.zennelio.miya.activity.mama;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.AlbumPhoto;
import com.zennelio.miya.bean.ImageFloder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks pictures from the phone's albums for a post: at most 9 together with the extra
 * selectedCount already chosen. The folder is switched in AlbumFloderListActivity (broadcast
 * "updateDir"); the choice goes back by the broadcast "selectedFinish" (selectedImageList).
 */
public class AlbumPhotoListActivity extends CommonActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Limit shared by the pictures chosen here and the selectedCount chosen before.
     */
    private static final int MAX_PHOTOS = 9;

    /**
     * Every image path in query order; filled once by loadPhotos.
     */
    private final ArrayList<String> allPaths = new ArrayList<String>();
    /**
     * The subset the grid displays; grid positions index into it directly.
     */
    private final ArrayList<String> shown = new ArrayList<String>();
    /**
     * Chosen paths in tap order, kept when the folder changes, so a choice can span folders.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    /**
     * One entry per folder, in the order of each folder's newest image.
     */
    private final ArrayList<ImageFloder> floders = new ArrayList<ImageFloder>();
    private final PhotoAdapter adapter = new PhotoAdapter();
    private int selectedCount;
    /**
     * Index of the current folder, handed to the folder list so it can mark that folder.
     */
    private int dirPosition;
    private TextView albumName;

    /**
     * Rebuilds shown when the folder list picks a folder. With refresh true it keeps only paths
     * whose parent equals dir, so /x/y/a.jpg stays for dir /x/y; with refresh false or absent it
     * shows all images.
     */
    private final BroadcastReceiver dirReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dirPosition = intent.getIntExtra("position", 0);
            albumName.setText(intent.getStringExtra("dirName"));
            shown.clear();
            if (intent.getBooleanExtra("refresh", false)) {
                String dir = intent.getStringExtra("dir");
                for (String path : allPaths) {
                    // Compares parent path strings; a null dir matches nothing and leaves the grid
                    // empty.
                    if (dir != null && dir.equals(new File(path).getParent())) {
                        shown.add(path);
                    }
                }
            } else {
                shown.addAll(allPaths);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_list_layout);
        selectedCount = getIntent().getIntExtra("selectedCount", 0);
        albumName = (TextView) findViewById(R.id.album_name);
        albumName.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        GridView grid = (GridView) findViewById(R.id.photo_gridview);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        loadPhotos();
        // Registered after the first load, so a folder change always has allPaths to filter;
        // onDestroy unregisters it.
        registerReceiver(dirReceiver, new IntentFilter("updateDir"));
    }

    private void loadPhotos() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // LinkedHashMap keeps first-seen order, so with newest-first rows each folder is placed
        // by, and takes as cover, its newest image.
        Map<String, ImageFloder> byDir = new LinkedHashMap<String, ImageFloder>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows without a path are skipped.
                    if (path == null) {
                        continue;
                    }
                    allPaths.add(path);
                    File dir = new File(path).getParentFile();
                    if (dir != null && !byDir.containsKey(dir.getPath())) {
                        ImageFloder floder = new ImageFloder();
                        floder.dir = dir.getPath();
                        floder.name = dir.getName();
                        floder.firstImagePath = path;
                        byDir.put(dir.getPath(), floder);
                    }
                }
            } finally {
                // Closed in finally, so a failure while reading still releases the cursor.
                cursor.close();
            }
        }
        floders.addAll(byDir.values());
        shown.addAll(allPaths);
        albumName.setText("所有图片");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = shown.get(position);
        // Deselecting is always allowed, but adding is refused once the total reaches the limit.
        // With selectedCount 6 and 3 picked here, 3 + 6 = 9, so a fourth pick is refused.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() + selectedCount >= MAX_PHOTOS) {
            toastText("最多只能选择" + MAX_PHOTOS + "张图片");
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.album_name: {
            Intent intent = new Intent(this, AlbumFloderListActivity.class);
            // AlbumFloderListActivity adds the "all pictures" entry and reverses the list.
            ArrayList<ImageFloder> list = new ArrayList<ImageFloder>(floders);
            java.util.Collections.reverse(list);
            intent.putExtra("imageFloderList", list);
            intent.putExtra("position", dirPosition);
            // The newest image overall, or null when there are no images.
            intent.putExtra("firstImagePath", allPaths.isEmpty() ? null : allPaths.get(0));
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            break;
        }
        case R.id.ok: {
            ArrayList<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
            for (String path : selected) {
                AlbumPhoto photo = new AlbumPhoto();
                photo.imagePath = path;
                photos.add(photo);
            }
            // Nothing is broadcast when nothing was chosen, but the screen closes either way.
            if (!photos.isEmpty()) {
                sendBroadcast(new Intent("selectedFinish").putExtra("selectedImageList", photos));
            }
            back(null);
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs the registerReceiver call in onCreate.
        unregisterReceiver(dirReceiver);
        super.onDestroy();
    }

    private final class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the picture and check state are set again on every call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.album_list_item, parent, false);
            }
            String path = shown.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.image_view);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.check_box);
            getMyApplication().getImageLoader().displayImage("file://" + path, image);
            check.setChecked(selected.contains(path));
            return convertView;
        }
    }
}

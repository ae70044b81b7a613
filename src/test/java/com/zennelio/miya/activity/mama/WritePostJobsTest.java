/*
 * Tests writing a post with an album picture and choosing an album folder, with media-store
 * queries answered by PhoneMedia. Before each test, three small JPEGs are written under DCIM in
 * the app's cache: two in Camera and one in Saved. Their paths are listed in PhoneMedia.PATHS and
 * the provider is registered under the media-store authority. The album screens list those files,
 * and the posting test checks that the chosen picture reached the stub server.
 */
package com.zennelio.miya.activity.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.Uploads;

/** Writing a post with pictures from the phone's albums. */
@RunWith(AppTestRunner.class)
public class WritePostJobsTest {
    /** The phone's pictures, as the media store lists them (a test stand-in for the device's store). */
    public static class PhoneMedia extends ContentProvider {
        /**
         * Static, so it outlives each test. takePictures clears it before adding files.
         */
        static final List<String> PATHS = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection and order. It returns one row per path in PATHS,
            // in the order added, under the media store's DATA column.
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            for (String p : PATHS) {
                c.addRow(new Object[] { p });
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File camera;
    private File saved;

    @Before
    public void takePictures() throws Exception {
        // The album code must see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        camera = new File(root, "Camera");
        saved = new File(root, "Saved");
        // Clearing first keeps the count at three pictures in every test.
        PhoneMedia.PATHS.clear();
        picture(camera, "one.jpg");
        picture(camera, "two.jpg");
        picture(saved, "three.jpg");
        // Registration routes media-store content queries to PhoneMedia. PATHS must be filled
        // before any album screen queries it.
        Robolectric.buildContentProvider(PhoneMedia.class).create(MediaStore.AUTHORITY);
    }

    private static void picture(File dir, String name) throws Exception {
        // Creates the folder, writes a 40×30 single-colour JPEG at quality 90, closes the stream
        // and records the file's path.
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffff6599);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhoneMedia.PATHS.add(f.getPath());
    }

    @Test
    public void writeAPostWithAPictureFromTheAlbum() throws Exception {
        Store.User a = Session.register("PicWriter", "secret1");
        Activity main = Session.logIn(a, "secret1");
        MamaQuanActivity c = Robolectric.buildActivity(MamaQuanActivity.class,
                new android.content.Intent(main, MamaQuanActivity.class)).setup().get();
        c.findViewById(R.id.tv_xinqing).performClick();
        final WriteStateActivity w = (WriteStateActivity) Screens.follow(c);

        ((TextView) w.findViewById(R.id.write_agrue_subject)).setText("our garden today");
        w.findViewById(R.id.argue_pic0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.hostpersonpopupwindow_picce).performClick();
        Activity album = Screens.follow(w);
        assertTrue(album instanceof AlbumPhotoListActivity);
        GridView grid = (GridView) album.findViewById(R.id.photo_gridview);
        // The album opened for writing lists all three pictures across both folders.
        assertEquals(3, grid.getAdapter().getCount());
        // Selects the picture at grid position 1. After tapping ok, the writing screen must hold
        // exactly one picture path.
        grid.performItemClick(null, 1, 1);
        album.findViewById(R.id.ok).performClick();
        assertTrue(Screens.waitFor(() -> w.picpath.size() == 1));

        w.findViewById(R.id.write_argue_ok).performClick();
        // Submitting uploads the picture and sends the post, then the screen finishes.
        assertTrue(Screens.waitFor(() -> w.isFinishing()));
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
        JsonObject held = MamaQuanJobsTest.find(Session.post("/front/diary/mine1.htm", "miyaid", a.miyaid),
                "our garden today");
        // photos is a comma-separated list. Its first entry must equal the chosen path and name a
        // file the stub server holds.
        String photo = held.get("photos").getAsString().split(",")[0];
        assertEquals(w.picpath.get(0), photo);
        assertNotNull(Uploads.file(photo));
    }

    @Test
    public void pickAnAlbumFolder() throws Exception {
        Activity album = Robolectric.buildActivity(AlbumPhotoListActivity.class).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.photo_gridview);
        // Opened directly, the album again shows every picture.
        assertEquals(3, grid.getAdapter().getCount());

        album.findViewById(R.id.album_name).performClick();
        Activity folders = Screens.follow(album);
        assertTrue(folders instanceof AlbumFloderListActivity);
        ListView list = (ListView) folders.findViewById(R.id.floder_listview);
        // Stays -1 if no row is named Saved. The printed names show which folders the screen
        // built.
        int pick = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.floder_name);
            System.out.println("folder " + i + ": " + name.getText());
            if ("Saved".equals(name.getText().toString())) {
                pick = i;
            }
        }
        list.performItemClick(null, pick, pick);
        // Choosing a folder finishes the folder list.
        assertTrue(folders.isFinishing());
        // Lets Screens.waitFor run once before the album screen is checked. Its result is not
        // asserted.
        Screens.waitFor(() -> true);
        assertEquals("Saved", ((TextView) album.findViewById(R.id.album_name)).getText().toString());
        // Saved holds only three.jpg, so the grid shrinks to one picture.
        assertEquals(1, grid.getAdapter().getCount());
    }
}

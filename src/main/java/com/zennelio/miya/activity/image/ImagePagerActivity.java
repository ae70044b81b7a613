/*
 * Shows pictures full screen in a ViewPager built in code, starting at a given index. show packs
 * the urls, index and type into the intent, and onCreate reads them back. ImageAdapter inflates
 * one page per url and loads it through the app's image loader, after toUri turns an absolute path
 * into a file uri. A tap on any picture finishes the activity.
 */
package com.zennelio.miya.activity.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lidroid.xutils.BitmapUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;

import java.util.ArrayList;

/**
 * Full-screen pictures, swiped one by one; a tap closes the viewer. Remote urls and local file
 * paths are both shown.
 */
public class ImagePagerActivity extends CommonActivity {

    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_TYPE = "type";

    /**
     * Opens the viewer on urls at index. utils is the caller's loader; the viewer loads with the
     * app's own. type tells where the pictures come from (0 knowledge, 1 own photos, 2 chat,
     * 3 posts and others' photos).
     */
    public static void show(Context context, BitmapUtils utils, int type, ArrayList<String> urls,
            int index) {
        // A null or empty list opens nothing.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putStringArrayListExtra(EXTRA_URLS, urls);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_TYPE, type);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private ArrayList<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        // A missing extra gives an empty pager instead of a null list in getCount.
        if (urls == null) {
            urls = new ArrayList<String>();
        }
        ViewPager pager = new ViewPager(this);
        setContentView(pager);
        pager.setAdapter(new ImageAdapter());
        // ViewPager clamps an out-of-range index to the first or last page.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0));
    }

    private static String toUri(String url) {
        if (url != null && url.startsWith("/")) {
            return "file://" + url;
        }
        return url;
    }

    private final class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, since instantiateItem returns the view it
            // added.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.image_detail_fragment, container, false);
            ImageView image = (ImageView) page.findViewById(R.id.image);
            // Final so the loading callbacks can hide it once the picture loads or fails.
            final ProgressBar loading = (ProgressBar) page.findViewById(R.id.loading);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            getMyApplication().getImageLoader().displayImage(toUri(urls.get(position)), image,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            loading.setVisibility(View.GONE);
                            toastText("图片加载失败");
                        }
                    });
            // The page is added to the container before it is returned; destroyItem later removes
            // the same view.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

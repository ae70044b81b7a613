/*
 * Builds an auto-rotating ad banner inside the given RelativeLayout. Each MiyaEvent becomes one
 * pager page with an image and a caption, and each page gets a dot indicator. A background thread
 * sends the current page index to a Handler every 4 seconds, and the Handler moves the pager to
 * that page. Touching the pager pauses the rotation through the volatile isContinue flag, and the
 * thread is stopped when the pager leaves the window and started again when it returns. Call
 * initviewpager after construction, with at least one ad in the list.
 */
package com.zennelio.miya.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.activity.mi.MyMiActivtiy;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.myview.HeadViewPager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatHeadView {

	private ArrayList<View> viewlist;
	private ArrayList<MiyaEvent> miyaAds;
	private Context mContext;
	private Activity mActivity;
	private RelativeLayout adrel;
    public ApplicationUtil applicationUtil;
	public ChatHeadView(Context mContext,Activity mActivity,RelativeLayout adrel,ArrayList<MiyaEvent> miyaAds){
		this.mContext = mContext;
        this.mActivity = mActivity;
        this.adrel = adrel;
        this.miyaAds = miyaAds;
        applicationUtil = ((ApplicationUtil)mActivity.getApplication());
        mImageLoader = ((ApplicationUtil)ApplicationUtil.getInstance()).getImageLoader();
        // Loading, empty-URI and failure all show the same placeholder, and images are cached in
        // memory and on disk. RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
        mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_default)
			.showImageForEmptyUri(R.drawable.img_default)
			.showImageOnFail(R.drawable.img_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	public void initviewpager(){
		// The ad count sets both the number of pages and the number of dots.
		int da = miyaAds.size();
		// Clearing the container first means a second call replaces the banner instead of stacking
		// another one beside it.
		adrel.removeAllViews();
		getviewpagerviewlist(da);
		View mViewpagerview = LayoutInflater.from(mContext).inflate(R.layout.viewpagerlayout, null);
		ViewListPagerAdapter mViewListPagerAdapter = new ViewListPagerAdapter(viewlist);
		pager = (HeadViewPager) mViewpagerview.findViewById(R.id.myviewpager);
		LinearLayout group = (LinearLayout) mViewpagerview.findViewById(R.id.pic_content);
		imageViews = new ImageView[da];
		for (int i = 0; i < da; i++) {
			ImageView imageView = new ImageView(mContext);
			imageViews[i] = imageView;
			imageViews[i].setImageResource(R.drawable.spot_d);
			imageViews[i].setPadding(5, 0, 5, 0);
			group.addView(imageViews[i]);
		}
		// The pager starts on page 0, so the first dot starts highlighted; with an empty ad list
		// this index throws.
		imageViews[0].setImageResource(R.drawable.spot_p);
		pager.setAdapter(mViewListPagerAdapter);
		mViewListPagerAdapter.notifyDataSetChanged();
		adrel.addView(mViewpagerview);
		pager.setOnPageChangeListener(new MyHeadOnPageChangeListener(imageViews));
		// Returning false leaves the event to the ViewPager, so swiping still works while rotation
		// is paused.
		pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						isContinue = false;
						break;
					case MotionEvent.ACTION_UP:
						isContinue = true;
						break;
					default:
						isContinue = true;
						break;
				}
				return false;
			}
		});
		
		// Rotation starts here right away; the attach listener only restarts it after a detach has
		// cleared rotateThread.
		startRotation();
		pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (rotateThread == null) {
					startRotation();
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Interrupting ends the thread's loop, and setting the field to null lets the next
				// attach start a new thread.
				if (rotateThread != null) {
					rotateThread.interrupt();
					rotateThread = null;
				}
			}
		});
	}

	private void startRotation() {
		// Any earlier thread is interrupted, so only one loop keeps sending page changes.
		if (rotateThread != null) {
			rotateThread.interrupt();
		}
		rotateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!Thread.currentThread().isInterrupted()){
					if (isContinue) {
						// The index is sent before whatOption advances it, so the first message
						// shows page 0 and the next shows page 1 four seconds later.
						viewHandler.sendEmptyMessage(what.get());
						whatOption();
					}
				}
			}
		});
		rotateThread.start();
	}
	
	HeadViewPager pager;
	ImageView[] imageViews;
	/**
	 * Index of the next page to show; the rotation thread reads and advances it.
	 */
	AtomicInteger what = new AtomicInteger(0);
	/**
	 * Volatile, so the rotation thread sees the pause and resume writes made by the touch listener
	 * on the UI thread.
	 */
	volatile boolean isContinue = true;
	Thread rotateThread;

	/**
	 * This Handler is built without a Looper argument, so it binds to the thread that creates this
	 * object; setCurrentItem then runs on that thread rather than on the rotation thread.
	 */
	final Handler viewHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			pager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

	/**
	 * Advances what cyclically. With 3 ads it goes 0, 1, 2, then 3 minus 3 wraps to 0. It then
	 * sleeps 4000 ms, and an interrupt ends the rotation loop.
	 */
	final void whatOption() {
		what.incrementAndGet();
		if (what.get() > imageViews.length - 1) {
			what.getAndAdd(-imageViews.length);
		}
		try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	class MyHeadOnPageChangeListener implements ViewPager.OnPageChangeListener{
		ImageView[] imageViews;

		public MyHeadOnPageChangeListener(ImageView[] imageViews){
			this.imageViews = imageViews;
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageSelected(int position) {
			// Exactly one dot, the one for the selected page, gets the highlighted drawable.
			for (int i = 0; i < imageViews.length; i++) {
                if (i == position) {
                	imageViews[i].setImageResource(R.drawable.spot_p);
                } else {
                	imageViews[i].setImageResource(R.drawable.spot_d);
                }
            }
		
	}

  }
	/**
	 * 顶部广告
	 * 
	 * @param da 广告数量
	 */
	private void getviewpagerviewlist(int da) {
		// A fresh list is built on each call, one inflated page per ad, in ad order.
		viewlist = new ArrayList<View>();
		for (int i = 0; i < da; i++) {
			View mView = LayoutInflater.from(mContext).inflate(
					R.layout.argueheadpic_item, null);
			ImageView mImageView = (ImageView) mView
					.findViewById(R.id.pic);
			TextView text = (TextView) mView
					.findViewById(R.id.pictext);
            // Only the literal text "null" skips loading. A Java null pic still reaches
            // displayImage, which then shows the empty-URI placeholder.
            if(!"null".equals(miyaAds.get(i).pic)){
            	mImageLoader.displayImage(miyaAds.get(i).pic, mImageView, mOptions);
            }
			if(!"null".equals(miyaAds.get(i).content)){
				text.setVisibility(View.VISIBLE);
				text.setText(miyaAds.get(i).content);
			}else{
				text.setVisibility(View.GONE);
			}
			// Ads without a url get no click listener, so tapping their page does nothing.
			if(miyaAds.get(i).url!=null){
				mView.setOnClickListener(new viewclick(miyaAds.get(i).url,miyaAds.get(i).title));
			}
			viewlist.add(mView);	
		}
	}

	/**
	 * Opens the ad's url in WebActivity, using the ad title both as the page title and as the
	 * share title, along with a fixed share image.
	 */
	class viewclick implements android.view.View.OnClickListener{
		String url,title;
		public viewclick(String url,String title){
			this.url = url;
			this.title = title;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, WebActivity.class);
			intent.putExtra("targetClassName", MyMiActivtiy.class.getName());
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.putExtra("image", "http://app.example/images/icon.png");
			intent.putExtra("share_title",title);
			mActivity.startActivity(intent);
			ActivityAnimUtil.setTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}
	private ImageLoader mImageLoader=null;
	private DisplayImageOptions mOptions;
}

/*
 * Builds a small view holding one ImageView and, depending on the type given at construction,
 * fetches a level image into it. The constructor prepares the image loader and display options,
 * inflates the layout, and then starts the fetch. LevelInfoRequest reads mImageLoader, mImageView
 * and mOptions directly to display the URL it receives.
 */
package com.zennelio.miya.activity.my;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

public class UserLevelInfoView {
	
	private View mUserLevelView;
	private Activity mActivity;
	private Context mContext;
	private String miyaid;
	ImageView mImageView = null;
	/**
	 * Type 1 selects the regular level image and type 2 the gold one. Any other value starts no
	 * request, so the image stays empty.
	 */
	private int mType = 0;
	ImageLoader mImageLoader = null;
	DisplayImageOptions mOptions;
	
	public UserLevelInfoView(Context context, Activity activity, String miyaid, int type){
		this.mContext = context;
		this.mActivity = activity;
		this.miyaid = miyaid;
		this.mType = type;
		
		mImageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
		// Images are cached in memory only, not on disk, scaled exactly to the view and decoded as
		// RGB_565.
		mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY)
			
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// initView must run before initData, because initData starts a request whose handler draws
		// into mImageView.
		initView();
		initData();
		
	}

	public View getView() {
		return mUserLevelView;
	}

	private void initView() {
		// The view is inflated without a parent, and callers place the view returned by getView.
		mUserLevelView = LayoutInflater.from(mContext).inflate(R.layout.title_info, null);
		mImageView = (ImageView) mUserLevelView.findViewById(R.id.image_view);
	}
	
	private void initData(){
		
		switch (mType) {
		case 1:
			getImage("res.img.userlevel");
			break;
		case 2:
			getImage("res.img.userlevelgold");
			break;
		default:
			break;
		}
	}
	
	private void getImage(String type) {
		// The resource key goes out as the request's key parameter, and LevelInfoRequest declares
		// a one-hour cache time for it.
		HttpUtil.doRequest("http://web.example/front/res.htm", new LevelInfoRequest(this, mContext, true, type), false);
	}

	
}

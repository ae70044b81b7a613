/*
 * Lets the user pick a new circle cover from the gallery or the camera, crops it, and hands the
 * result to the rest of the app. Clicks on the two layouts start PhotoPicker; onActivityResult
 * sends gallery and camera results back to cropWide, and the crop result is sent out as a
 * "mum_head_bg" broadcast carrying the bitmap. The screen closes only after a cropped bitmap has
 * been broadcast.
 */
package com.zennelio.miya.activity.mama;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

import java.io.File;

/**
 * 妈妈圈背景更换Activity
 */
public class MumUpdateHeadBgActivity extends CommonActivity {

	@ViewInject(R.id.back_textview_id)
	private TextView mBackTitle;
	// 照片选择工具
	private PhotoPicker mPhotoUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mum_update_head_bg);
		// Must run before initView, which writes to the injected mBackTitle.
		AnnotationInjector.injectViews(this);
		initView();
	}

	private void initView() {
		mBackTitle.setText("更换相册封面");
		// 实例化照片选择工具
		mPhotoUtil = new PhotoPicker(getApplicationContext(), this);

	}

	/**
	 * 选择更换背景点击事件
	 */
	@OnClick({ R.id.photo_layout, R.id.camera_layout })
	private void onClickLayout(View view) {
		switch (view.getId()) {
		case R.id.photo_layout:
			mPhotoUtil.pickFromGallery();
			break;
		case R.id.camera_layout:
			mPhotoUtil.takePhoto();
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 201: // 相册
			if (data != null) {
				// The gallery result carries the chosen image URI in data; only a null data is
				// filtered out.
				mPhotoUtil.cropWide(data.getData());
			}
			break;
		case 202: // 拍照
			ApplicationUtil app = getMyApplication();
			// The camera result ignores data and reads temp.jpeg from the app cache directory.
			File tupPic = new File(app.getCacheHelper().getCacheDir(), "temp.jpeg");
			// Cropping starts only on RESULT_OK with a non-empty file, so a cancelled capture or a
			// zero-length file is skipped.
			if (resultCode == RESULT_OK && tupPic.length() > 0) {
				mPhotoUtil.cropWide(Uri.fromFile(tupPic));
			}
			break;
		case 203: // 裁剪
			if (data != null) {
				setPicToView(data);
			}
			break;
		}
	}

	private void setPicToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The cropped image arrives as a Bitmap under the "data" extra; if it is missing the
			// screen stays open and nothing is sent.
			Bitmap photo = extras.getParcelable("data");
			if (photo != null) {
				Intent intent = new Intent("mum_head_bg");
				intent.putExtra("bitmap", photo);
				sendBroadcast(intent);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered before super.onDestroy runs.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	/**
	 * 返回箭头的点击事件
	 */
	@OnClick(R.id.view_back_textview_id)
	public void backMain(View view) {
		back(null);
	}
}

/*
 * Helper for an activity's picture flow. It builds bottom popups whose buttons all share one
 * caller-supplied click listener, and it launches gallery, camera and crop intents with fixed
 * request codes that the activity handles in its result callback. It also compresses a chosen
 * image before uploading and displaying it. The eight-argument constructor takes an existing photo
 * popup and prepares the image loader, the nine-argument one (marked by its trailing byte) takes
 * the set-picture popup, and the two-argument one sets neither. compressAndUpload needs the loader
 * that only the eight-argument constructor assigns.
 */
package com.zennelio.miya.uitls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.httputil.ApkDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PhotoPicker {
	private RelativeLayout rootLayout;
	private Context context;
	private Activity activity;
	/**
	 * Assigned by the eight-argument constructor or by createPicPopup.
	 */
	PopupWindow popupWindow;
	private PopupWindow setPicPopupWindow;
	private Button pickButton;
	private Button cameraButton;
	private Button cancelButton;
	private Button setPicButton;
	private Button deleteButton;
	private Button setPicCancelButton;
	private View.OnClickListener clickListener;

	private ImageLoader imageLoader = null;
	private DisplayImageOptions displayOptions;

	public PhotoPicker(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public PhotoPicker(Context context, Activity activity,
			PopupWindow popupWindow, Button pickButton, Button cameraButton,
			Button cancelButton, RelativeLayout rootLayout,
			View.OnClickListener clickListener) {
		this.context = context;
		this.activity = activity;
		this.rootLayout = rootLayout;
		this.popupWindow = popupWindow;
		this.cameraButton = cameraButton;
		this.cancelButton = cancelButton;
		this.pickButton = pickButton;
		this.clickListener = clickListener;

		// 设置图片
		ApplicationUtil app = (ApplicationUtil) ApplicationUtil.getInstance();

		imageLoader = app.getImageLoader();
		// Images are cached in memory and on disk and scaled exactly to the view. RGB_565 uses 2
		// bytes per pixel instead of the 4 bytes of ARGB_8888.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)

				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public PhotoPicker(Context context, Activity activity,
			PopupWindow setPicPopupWindow, Button setPicButton,
			Button deleteButton, Button setPicCancelButton,
			RelativeLayout rootLayout, View.OnClickListener clickListener, byte temp) {
		this.context = context;
		this.activity = activity;
		this.rootLayout = rootLayout;
		this.setPicPopupWindow = setPicPopupWindow;
		this.setPicButton = setPicButton;
		this.deleteButton = deleteButton;
		this.setPicCancelButton = setPicCancelButton;
		this.clickListener = clickListener;
	}

	/**
	 * 从相册获取
	 */
	public final void pickFromGallery() {
		// Opens an image picker over external media. The result comes back to the activity with
		// request code 201.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// Any failure to start the picker ends in a short toast instead of a crash.
		try {
			activity.startActivityForResult(intent, 201);
		} catch (Exception ex) {
			Toast.makeText(activity, "无相机程序或相机被其它程序占用",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 拍照
	 */
	public final void takePhoto() {
		// Requires external storage that exists and is writable. The camera writes to temp.jpeg in
		// the ImageUtils cache dir through the "output" extra, so each shot replaces the previous
		// one, and the result arrives with request code 202.
		File f = Environment.getExternalStorageDirectory();
		if ((f != null) && (f.exists()) && (f.canWrite())) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			ApplicationUtil app = (ApplicationUtil) activity.getApplication();
			File photo = new File(app.getCacheHelper().getCacheDir(),
					"temp.jpeg");
			intent.putExtra("output", Uri.fromFile(photo));
			try {
				activity.startActivityForResult(intent, 202);
			} catch (Exception ex) {
				Toast.makeText(activity, "无相机程序或相机被其它程序占用",
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Reached only when external storage is missing or cannot be written.
		Toast.makeText(context, "SD卡不存在", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 裁剪1:1
	 * 
	 * @param uri
	 */
	public final void cropSquare(Uri uri) {
		// Asks the system crop activity for a 1:1 crop scaled to 300x300. With return-data set,
		// the cropped bitmap comes back inside the result intent instead of a file, under request
		// code 203.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);
		try {
			activity.startActivityForResult(intent, 203);
		} catch (Exception ex) {
			Toast.makeText(activity, "无相机程序或相机被其它程序占用",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 裁剪2:1
	 * 
	 * @param uri
	 */
	public final void cropWide(Uri uri) {
		// Same extras as cropSquare except for the 2:1 aspect and its 300x150 output.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 150);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);
		try {
			// Shares request code 203 with cropSquare, so the result alone does not tell the
			// activity which aspect ratio was used.
			activity.startActivityForResult(intent, 203);
		} catch (Exception ex) {
			Toast.makeText(activity, "无相机程序或相机被其它程序占用",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示popup
	 */
	public final void showPopup(PopupWindow popupWindow) {
		// Anchors the popup at the bottom of the activity's fr_parent view, which therefore has to
		// exist in the current layout.
		popupWindow.showAtLocation((View) activity.findViewById(R.id.fr_parent),
				Gravity.BOTTOM, 0, 0);
	}

	public final void showSetPicPopup() {
		setPicPopupWindow.showAtLocation(
				(View) activity.findViewById(R.id.fr_parent), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Wires the three buttons to the shared listener and makes the popup focusable. The background
	 * drawable together with setOutsideTouchable lets a tap outside close the popup. Touches on
	 * parent_layout go to a PopupTouchListener that holds this picker.
	 */
	public final PopupWindow createPicPopup() {
		View view = LinearLayout.inflate(context,
				R.layout.hostpersonpopupwindow, null);
		pickButton = (Button) view.findViewById(R.id.hostpersonpopupwindow_picce);
		pickButton.setOnClickListener(clickListener);
		cameraButton = (Button) view.findViewById(R.id.hostpersonpopupwindow_piccamera);
		cameraButton.setOnClickListener(clickListener);
		cancelButton = (Button) view.findViewById(R.id.hostpersonpopupwindow_cancle);
		cancelButton.setOnClickListener(clickListener);
		rootLayout = (RelativeLayout) view.findViewById(R.id.pop_relaname);
		popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		//点击窗之外可以取消掉
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.update();
		// 设置PopupWindow的动画
		popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		LinearLayout parentlayout = (LinearLayout) view
				.findViewById(R.id.parent_layout);
		parentlayout.setOnTouchListener(new PopupTouchListener(this));
		return popupWindow;
	}
	/**
	 * Built the same way as createPicPopup, but it is not focusable and no touch listener is
	 * attached to its layout.
	 */
	public final PopupWindow createSetPicPopup() {

		View view = LinearLayout.inflate(context, R.layout.setpicpopupwindow,
				null);
		setPicButton = (Button) view.findViewById(R.id.setpic_picce);
		setPicButton.setOnClickListener(clickListener);
		deleteButton = (Button) view.findViewById(R.id.setpic_delete);
		deleteButton.setOnClickListener(clickListener);
		setPicCancelButton = (Button) view.findViewById(R.id.setpic_cancle);
		setPicCancelButton.setOnClickListener(clickListener);
		rootLayout = (RelativeLayout) view.findViewById(R.id.pop_relaname);
		setPicPopupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		setPicPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		//点击窗之外可以取消掉
		setPicPopupWindow.setOutsideTouchable(true);
		setPicPopupWindow.setTouchable(true);
		setPicPopupWindow.setFocusable(false);
		// 设置PopupWindow的动画
		setPicPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		return setPicPopupWindow;
	}

	/**
	 * Decodes the image, rotates it by the angle read from the file if that angle is non-zero,
	 * writes it back as JPEG at quality 60 under the same file name in the cache dir, and switches
	 * path to that copy. For example, a.jpg rotated 90 becomes cacheDir/a.jpg, upright. If
	 * decoding returns null or an IOException occurs, the original path is used. The upload and
	 * the display happen in every case.
	 */
	public final void compressAndUpload(String path,
			ImageView imageView, Handler handler, ApplicationUtil app,
			ApkDownloader.Options opt) {
		try {
			String fileName = new File(path).getName();

			Bitmap bitmap;
			if ((bitmap = BitmapUtil.decodeFile(path)) != null) {
				int degree;
				if ((degree = BitmapUtil.readPictureDegree(path)) != 0) {
					bitmap = BitmapUtil.rotateBitmap(bitmap, degree);
				}
				File file = new File(app.getCacheHelper().getCacheDir(),
						fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
				fileOutputStream.close();
				path = file.getPath();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		ApkDownloader.uploadFile(handler, "http://upload.example/front/upload1.htm", new File(
				path), opt);
		this.imageLoader.displayImage("file://" + path, imageView, this.displayOptions);
	}
}

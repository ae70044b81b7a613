/*
 * Sizes each diary image view to the loaded bitmap's orientation before showing it, picking dp
 * limits from the screen density and converting them to pixels. Portrait bitmaps get the short
 * side as width and the long side as height, and landscape bitmaps the reverse. Square bitmaps get
 * the long side both ways. The xUtils default handling then runs on every load, including a null
 * bitmap.
 */
package com.zennelio.miya.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.zennelio.miya.uitls.DensityUtil;

final class DiaryImageLoadCallback extends DefaultBitmapLoadCallBack {
	final MamaQuanAdapter2 adapter;

	DiaryImageLoadCallback(MamaQuanAdapter2 mamaquanAdapter2) {
		this.adapter = mamaquanAdapter2;
	}

	@Override
	public final void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
		ImageView imageView = (ImageView) container;
			if (bitmap != null) {
				// The cast requires the image view's parent to be a LinearLayout; otherwise a
				// ClassCastException is thrown.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				int densityDpi = adapter.context.getResources().getDisplayMetrics().densityDpi;
				int maxWidth = 0;
				int maxHeight = 0;
				// 按屏幕密度选取短边(maxWidth)和长边(maxHeight)，单位dp
				if (densityDpi <= 240) {
					maxWidth = 90;
					maxHeight = 130;
				} else {
					maxWidth = 130;
					maxHeight = 180;
				}
				int longSide = DensityUtil.dip2px(adapter.context, maxHeight);
				int shortSide = DensityUtil.dip2px(adapter.context, maxWidth);
				// Example at a density above 240: a 300×600 bitmap is portrait, so the view
				// becomes 130dp wide and 180dp high.
				if (bitmap.getHeight() > bitmap.getWidth()) {
					layoutParams.height = longSide;
					layoutParams.width = shortSide;
				} else if (bitmap.getHeight() < bitmap.getWidth()) {
					layoutParams.width = longSide;
					layoutParams.height = shortSide;
				} else if (bitmap.getHeight() == bitmap.getWidth()) {
					layoutParams.width = longSide;
					layoutParams.height = longSide;
				}
				container.setLayoutParams(layoutParams);
				imageView.setImageBitmap(bitmap);
			}	
		super.onLoadCompleted(container, uri, bitmap, config, from);
	}

	@Override
	public final void onLoadStarted(View container, String uri, BitmapDisplayConfig config) {
		
			// container must be an ImageView or this cast throws.
			super.onLoadStarted((ImageView) container, uri, config);
		
	}

}

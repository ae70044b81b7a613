/*
 * Sizes an image view to the loaded bitmap's orientation before showing it, for images loaded on
 * behalf of MamaQuanAdapter. A dp box is picked from the screen density and converted to pixels.
 * Its longer side follows the bitmap's longer axis, and square bitmaps get the long side both
 * ways. onLoadStarted only narrows the view to ImageView before deferring to the default callback.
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

final class DetailBitmapLoadCallback extends
		DefaultBitmapLoadCallBack {
	final MamaQuanAdapter adapter;

	DetailBitmapLoadCallback(MamaQuanAdapter paramMamaQuanAdapter) {
		this.adapter = paramMamaQuanAdapter;
	}

	@Override
	public final void onLoadCompleted(View mView, String url, Bitmap bitmap,
			BitmapDisplayConfig config, BitmapLoadFrom from) {
		ImageView imgView = (ImageView) mView;
		// A null bitmap skips resizing and display; only the default callback's handling below
		// runs.
		if (bitmap != null) {
			// The cast requires the image view to sit inside a LinearLayout.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgView
					.getLayoutParams();
			int densityDpi = this.adapter.context.getResources()
					.getDisplayMetrics().densityDpi;
			int width;
			int height;
			// Screens at or below 240 dpi get a 90 by 130 dp box; denser screens get 130 by 180
			// dp.
			if (densityDpi <= 240) {
				width = 90;
				height = 130;
			} else {
				width = 130;
				height = 180;
			}
			int longSide = DensityUtil.dip2px(this.adapter.context, height);
			int shortSide = DensityUtil.dip2px(this.adapter.context, width);
			// 按图片方向设置显示尺寸
			if (bitmap.getHeight() > bitmap.getWidth()) {
				// For example, a 600 wide by 800 high bitmap on a 480 dpi screen ends up 180 dp
				// tall and 130 dp wide.
				layoutParams.height = longSide;
				layoutParams.width = shortSide;
			} else if (bitmap.getHeight() < bitmap.getWidth()) {
				// A landscape bitmap swaps the box, so the long side becomes the width.
				layoutParams.width = longSide;
				layoutParams.height = shortSide;
			} else if (bitmap.getHeight() == bitmap.getWidth()) {
				// On a dense screen, a square bitmap becomes 180 by 180 dp.
				layoutParams.width = longSide;
				layoutParams.height = longSide;
			}
			// The params are written back so the new size is laid out with the bitmap.
			imgView.setLayoutParams(layoutParams);
			imgView.setImageBitmap(bitmap);
		}
		// The superclass is called in every case, including when the bitmap is null.
		super.onLoadCompleted(imgView, url, bitmap, config, from);
	}

	@Override
	public final void onLoadStarted(View paramView, String paramString,
			BitmapDisplayConfig paramBitmapDisplayConfig) {
		super.onLoadStarted((ImageView) paramView, paramString,
				paramBitmapDisplayConfig);
	}
}

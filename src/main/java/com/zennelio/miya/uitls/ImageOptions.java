package com.zennelio.miya.uitls;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Universal Image Loader display options.
 */
public final class ImageOptions {

	private ImageOptions() {
	}

	/**
	 * Cached in memory and on disk, without a placeholder.
	 */
	public static DisplayImageOptions defaultOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Cached in memory and on disk; resId shows while loading, for an empty url and on failure.
	 */
	public static DisplayImageOptions withDefaultImage(int resId) {
		return new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
				.showImageOnFail(resId).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Square thumbnails of size x size pixels, cropped from the centre.
	 */
	public static DisplayImageOptions getOptions(Context context, final int size) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.preProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bitmap) {
						return ThumbnailUtils.extractThumbnail(bitmap, size, size,
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					}
				}).build();
	}
}

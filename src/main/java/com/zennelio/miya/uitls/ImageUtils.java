package com.zennelio.miya.uitls;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.zennelio.miya.uitls.dialog.HashUtil;

import java.io.File;

/**
 * The app's image cache directory and its xUtils image loaders.
 */
public class ImageUtils {

	private final Application app;
	private BitmapUtils bitmapUtils;
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();

	public ImageUtils(Application app) {
		this.app = app;
	}

	/**
	 * Cache directory for pictures taken, picked or received; created when missing.
	 */
	public File getCacheDir() {
		File dir = ((ApplicationUtil) app).getStorageDir("miya/cache");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Cache file of a picture path or url: the hash of the path plus its extension.
	 */
	public File getCacheFile(String path) {
		int dot = path.lastIndexOf('.');
		String suffix = dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot) : "";
		return new File(getCacheDir(), HashUtil.hash(path.getBytes()) + suffix);
	}

	/**
	 * File suffix of an extension given without its dot, e.g. ".jpg" for "jpg".
	 */
	public static String getSuffix(String ext) {
		return "." + ext;
	}

	/**
	 * The shared loader.
	 */
	public synchronized BitmapUtils getBitmapUtils() {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(app);
		}
		return bitmapUtils;
	}

	/**
	 * A loader for one screen.
	 */
	public BitmapUtils getBitmapUtils(Context context) {
		return new BitmapUtils(context);
	}

	/**
	 * A loader that shows failedImage when an image cannot be loaded.
	 */
	public BitmapUtils getBitmapUtils(final Integer failedImage) {
		return new BitmapUtils(app) {
			@Override
			public <T extends View> void display(T container, String uri, BitmapDisplayConfig config,
					BitmapLoadCallBack<T> callBack) {
				final BitmapLoadCallBack<T> target = callBack != null ? callBack : new DefaultBitmapLoadCallBack<T>();
				super.display(container, uri, config, new BitmapLoadCallBack<T>() {
					@Override
					public void onLoadStarted(T container, String uri, BitmapDisplayConfig config) {
						target.onLoadStarted(container, uri, config);
					}

					@Override
					public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
							BitmapLoadFrom from) {
						target.onLoadCompleted(container, uri, bitmap, config, from);
					}

					@Override
					public void onLoadFailed(T container, String uri, Drawable drawable) {
						target.onLoadFailed(container, uri,
								drawable != null ? drawable : app.getResources().getDrawable(failedImage));
					}
				});
			}
		};
	}

	public BitmapDisplayConfig getDisplayConfig() {
		return displayConfig;
	}

	/**
	 * Shows the loaded image as it is.
	 */
	public DefaultBitmapLoadCallBack<ImageView> getLoadCallback() {
		return new DefaultBitmapLoadCallBack<ImageView>();
	}

	/**
	 * Shows the loaded image cut to a circle (avatars).
	 */
	public DefaultBitmapLoadCallBack<ImageView> getRoundCallback() {
		return new DefaultBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				super.onLoadCompleted(container, uri, toRound(bitmap), config, from);
			}
		};
	}

	private static Bitmap toRound(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		paint.setShader(shader);
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
		return output;
	}
}

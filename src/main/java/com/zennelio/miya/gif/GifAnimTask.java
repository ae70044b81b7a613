package com.zennelio.miya.gif;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Shows the frames one after another in the ImageView, each for its delay, over and over until
 * stop() is called.
 */
public class GifAnimTask implements Runnable {

	private final ImageView imageView;
	private final GifDecoder.GifFrame[] frames;
	private final Activity activity;
	private volatile boolean running;

	public GifAnimTask(ImageView imageView, GifDecoder.GifFrame[] frames,
			Activity activity) {
		this.imageView = imageView;
		this.frames = frames;
		this.activity = activity;
	}

	/**
	 * Shows the first frame and lets run() play.
	 */
	public void prepare() {
		running = true;
		if (frames != null && frames.length > 0) {
			imageView.setImageBitmap(frames[0].image);
		}
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		if (frames == null || frames.length == 0) {
			return;
		}
		int index = 0;
		while (running) {
			final GifDecoder.GifFrame frame = frames[index];
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (running) {
						imageView.setImageBitmap(frame.image);
					}
				}
			});
			try {
				Thread.sleep(frame.delay);
			} catch (InterruptedException e) {
				return;
			}
			index = (index + 1) % frames.length;
		}
	}
}

package com.zennelio.miya.web;

import com.zennelio.miya.activity.WebActivity;

/**
 * The page's bridge to WebActivity, added to the WebView as "app". Pages call these from their
 * script thread, so each one runs its work on the activity's main thread. WebActivity loads the
 * subclass that fits the Android version by name.
 */
public abstract class JsInterface {

	protected final WebActivity activity;

	protected JsInterface(WebActivity activity) {
		this.activity = activity;
	}

	/** reloads the page */
	public void refreshWeb() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.refreshWeb();
			}
		});
	}

	/** opens url (relative to the server when not absolute) in a new page titled title */
	public void loadUrl(final String title, final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadUrl(title, url);
			}
		});
	}

	/** lets the user pick a picture and uploads it */
	public void upload(final boolean fullSelect) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.upload(fullSelect);
			}
		});
	}

	/** closes the page */
	public void back() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.backMain(null);
			}
		});
	}
}

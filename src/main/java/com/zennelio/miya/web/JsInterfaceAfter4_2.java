/*
 * Each of the four JsInterface bridge methods is declared again only to carry the annotation. Each
 * override calls the superclass, which posts the work to the activity's main thread.
 */
package com.zennelio.miya.web;

import android.webkit.JavascriptInterface;

import com.zennelio.miya.activity.WebActivity;

/**
 * Android 4.2 and later expose only methods marked @JavascriptInterface to the page.
 */
public class JsInterfaceAfter4_2 extends JsInterface {

	public JsInterfaceAfter4_2(WebActivity activity) {
		super(activity);
	}

	/**
	 * The overrides add no behaviour, but dropping one would hide that method from pages.
	 */
	@Override
	@JavascriptInterface
	public void refreshWeb() {
		super.refreshWeb();
	}

	@Override
	@JavascriptInterface
	public void loadUrl(String title, String url) {
		super.loadUrl(title, url);
	}

	@Override
	@JavascriptInterface
	public void upload(boolean fullSelect) {
		super.upload(fullSelect);
	}

	@Override
	@JavascriptInterface
	public void back() {
		super.back();
	}
}

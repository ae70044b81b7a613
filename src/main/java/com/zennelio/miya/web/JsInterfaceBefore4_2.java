package com.zennelio.miya.web;

import com.zennelio.miya.activity.WebActivity;

/**
 * Before Android 4.2 every public method of the bridge is exposed to the page.
 */
public class JsInterfaceBefore4_2 extends JsInterface {

	public JsInterfaceBefore4_2(WebActivity activity) {
		super(activity);
	}
}

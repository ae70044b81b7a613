package com.zennelio.miya.uitls;

import android.os.Build;

public final class FeatureFlags {

	/**
	 * Text menus offer "copy" where the system clipboard API (android.content.ClipboardManager,
	 * API 11) is there.
	 */
	public static final boolean copyEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	private FeatureFlags() {
	}
}

package com.zennelio.miya.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of the installed app, and the picture reference sent for an uploaded chat image.
 */
public final class AppInfo {

	private AppInfo() {
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * versionName of the package, or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * versionCode of the package, or 0 when it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * Picture reference of an uploaded file, as the upload reported its path.
	 */
	public static String getUserPic(String path) {
		return path;
	}
}

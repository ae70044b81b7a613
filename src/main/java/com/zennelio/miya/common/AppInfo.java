package com.zennelio.miya.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zennelio.miya.uitls.httputil.ApkDownloader;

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
	 * URL the server gave for an uploaded local file, or null when it was not uploaded.
	 */
	public static String getUserPic(String path) {
		return ApkDownloader.getUploadedPath(path);
	}
}

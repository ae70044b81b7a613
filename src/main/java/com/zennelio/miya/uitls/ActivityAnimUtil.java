package com.zennelio.miya.uitls;

/**
 * Pending activity transition: set before starting an activity, applied with
 * overridePendingTransition by the screen that is paused, then cleared.
 */
public final class ActivityAnimUtil {

	public static int enterAnim;

	public static int exitAnim;

	private ActivityAnimUtil() {
	}

	public static void setTransition(int enterAnimRes, int exitAnimRes) {
		enterAnim = enterAnimRes;
		exitAnim = exitAnimRes;
	}

	public static void clearAnim() {
		enterAnim = 0;
		exitAnim = 0;
	}
}

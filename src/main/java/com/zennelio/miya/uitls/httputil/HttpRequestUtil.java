package com.zennelio.miya.uitls.httputil;

/**
 * Blocking request for worker threads: returns the trimmed body, or null on failure.
 */
public final class HttpRequestUtil {

	private HttpRequestUtil() {
	}

	public static String post(String url, HttpUtil.StringRequest request) {
		return HttpUtil.syncRequest(url, request);
	}
}

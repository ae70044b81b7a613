package com.zennelio.miya.uitls.httputil;

import android.os.AsyncTask;

/**
 * Converts a result with toObject off the main thread and hands the object to processObject on
 * the main thread. Any exception ends in processFailed(false).
 */
final class ProcessTask extends AsyncTask<String, Void, Object> {

	private final HttpUtil.CachedRequest request;
	private boolean failed;

	ProcessTask(HttpUtil.CachedRequest request) {
		this.request = request;
	}

	@Override
	protected Object doInBackground(String... params) {
		try {
			return request.toObject(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (failed) {
			request.processFailed(false);
			return;
		}
		try {
			request.processObject(result);
		} catch (Exception e) {
			e.printStackTrace();
			request.processFailed(false);
		}
	}
}

/*
 * The background step builds a form body from the given Param pairs, POSTs it to the url with
 * UTF-8 encoding and the default timeouts, and returns the trimmed answer. onPostExecute then
 * stops the timer. It sends a null or empty result to onError, and otherwise calls processEnd
 * before processResult.
 */
package com.zennelio.miya.uitls;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POSTs its parameters form-encoded to the task's url and hands the body of a 200 answer to
 * processResult. Any other outcome ends in onError.
 */
public abstract class AsyncJsonTask extends RequestTask<AsyncJsonTask.Param> {

	public static class Param {
		final String name;
		final String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public AsyncJsonTask(Activity activity, String url, int refreshType,
			int refreshResId) {
		super(activity, url, refreshType, refreshResId);
	}

	protected abstract void processResult(String json);

	@Override
	protected String doInBackground(Param... params) {
		// The params are stored on the task before the network check, so they are kept even when
		// no request is made.
		this.params = params;
		// A task already marked NO_NET returns null without connecting. onPostExecute then reports
		// it as no network.
		if (taskStatus == NO_NET) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Param param : params) {
				// Pairs with a null value are left out. For example, (a,"1"), (b,null), (c,"x y")
				// gives the body a=1&c=x+y.
				if (param.value == null) {
					continue;
				}
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(param.value, "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(DEFAULT_TIMEOUT);
			connection.setReadTimeout(DEFAULT_TIMEOUT);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 yields null, which onPostExecute reports as ERROR.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			// Trimmed so that a body of only whitespace counts as empty and goes to onError.
			return bytes.toString("UTF-8").trim();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The connection is closed on every path, including early returns and exceptions.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (timer != null) {
			timer.cancel();
		}
		if (result == null || result.length() == 0) {
			// A NO_NET status set earlier is kept, and any other status becomes ERROR. onError
			// receives true only in the no-network case.
			setTaskStatus(taskStatus == NO_NET ? NO_NET : ERROR);
			onError(taskStatus == NO_NET);
		} else {
			processEnd();
			processResult(result);
		}
	}
}

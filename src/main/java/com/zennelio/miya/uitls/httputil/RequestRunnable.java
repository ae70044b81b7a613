/*
 * Creates a new Apache HttpClient for each run, with one timeout, sends the builder's GET or POST,
 * and stores the status code and the trimmed body of a 200 answer on the request. In the finally
 * block, whether or not the call succeeded, it shuts the connection manager down and wakes a
 * waiting thread through the request's monitor. It then starts a ResultDispatcher on AsyncTask's
 * thread pool.
 */
package com.zennelio.miya.uitls.httputil;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Runs one request built by a RequestBuilder on the shared executor, then wakes the builder's
 * waiter and delivers the outcome through a ResultDispatcher, as HttpUtil's request thread does.
 */
final class RequestRunnable implements Runnable {

	private final HttpUtil.RequestBuilder builder;

	RequestRunnable(HttpUtil.RequestBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void run() {
		HttpUtil.CachedRequest request = builder.request;
		// The request's timeout serves, in milliseconds, as three limits: the wait for a pooled
		// connection, the connect, and each socket read.
		int timeout = request.getTimeout();
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		ConnManagerParams.setTimeout(httpParams, timeout);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		// Plain sockets are registered on port 80 and the default SSL factory on 443, so both http
		// and https URLs can be executed.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		HttpClient httpClient = new DefaultHttpClient(connectionManager,
				httpParams);
		try {
			HttpUriRequest httpRequest;
			if (request.get) {
				httpRequest = builder.buildGet(builder.url, request);
			} else {
				httpRequest = builder.buildPost(builder.url, request);
			}
			builder.addHeaders(httpRequest);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			request.responseCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			// Only a 200 answer with an entity sets result. Any other status leaves request.result
			// as it was, while responseCode still records the status.
			if (request.responseCode == HttpURLConnection.HTTP_OK
					&& entity != null) {
				String body = HttpUtil.readStream(entity.getContent());
				request.result = body == null ? null : body.trim();
			}
			if (request.debug) {
				Log.i("http", "response:" + request.responseCode
						+ ", result: " + request.result);
			}
		} catch (Throwable e) {
			// Every Throwable, errors included, is only printed. responseCode may then stay unset,
			// but the finally block still wakes the waiter and dispatches.
			e.printStackTrace();
		} finally {
			connectionManager.shutdown();
			if (builder.waiter != null) {
				// finished is set before the notify, so a waiter that wakes, or that checks before
				// it waits, sees the request as done. notify reaches only a thread waiting on this
				// same request object, and must be called while holding its monitor.
				builder.waiter.finished = true;
				synchronized (request) {
					request.notify();
				}
			}
			// The request goes to a new ResultDispatcher in every case, including after an
			// exception, and only after the waiter has been released.
			new HttpUtil.ResultDispatcher(false).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new HttpUtil.CachedRequest[] { request });
		}
	}
}

/*
 * Sends HTTP requests to the app's server, with an optional cache for each request kept as files
 * on disk. The instance post methods use one lazily built client and return the body of a 200
 * response, or null for anything else. The static doRequest path loads any stored copy first and
 * may deliver it at once through ResultDispatcher. It then starts a TimeoutWaiter and hands a
 * RequestBuilder to RequestRunnable on RequestExecutor's executor. The outcome reaches the
 * CachedRequest callbacks on the main thread. Every request carries a version header, a user id
 * and a set of session parameters taken from the application config or the "miya_config" shared
 * preferences.
 */
package com.zennelio.miya.uitls.httputil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.activity.LoginActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtil {

	/**
	 * Returned by the post methods and readStream when there is no usable body, so callers must
	 * null-check.
	 */
	public static final String NO_RESULT = null;
	protected static final Integer DEFAULT_TIMEOUT = 10000;
	private static String appVersion = null;
	private static int developmentVersion = 0;
	/**
	 * Filled lazily from the config username the first time a request finds it null, and not
	 * re-read while it is non-null.
	 */
	public static String userId;
	private static String versionHeader;

	/**
	 * Created on first use by getHttpClient and then shared by every post call on this instance.
	 */
	private HttpClient httpClient;
	private final int connectionPoolTimeout;
	private final int connectionTimeout;
	private final int soTimeout;

	public HttpUtil() {
		connectionPoolTimeout = 1000;
		connectionTimeout = 3000;
		soTimeout = 3000;
	}

	/**
	 * Sends params as a UTF-8 form body and returns the response read by readStream, or NO_RESULT
	 * when the status is not 200 or there is no entity; I/O errors propagate to the caller.
	 */
	public final String post(String url, HashMap<String, String> params)
			throws Exception {
		// Adds a "t" timestamp to the caller's own map, so the map holds this extra key after the
		// call.
		params.put("t", "" + System.currentTimeMillis());
		HttpClient client = getHttpClient();
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		if (keys != null) {
			if (url.lastIndexOf('?') == -1) {
				url = url + "?";
			}
			for (String key : keys) {
				nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
				url = url + "&" + key + "=" + params.get(key);
			}
		}
		httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		HttpResponse httpResponse = client.execute(httpRequest);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		HttpEntity entity = httpResponse.getEntity();
		// A non-200 body is consumed so the pooled connection can be reused before NO_RESULT is
		// returned.
		if (statusCode != HttpURLConnection.HTTP_OK && entity != null) {
			entity.consumeContent();
		}
		return statusCode == HttpURLConnection.HTTP_OK && entity != null ? readStream(entity
				.getContent()) : NO_RESULT;
	}

	/**
	 * Same status handling as the form variant but with an empty body; any exception is swallowed
	 * and yields NO_RESULT.
	 */
	public final String post(String url) {
		String result;
		try {
			HttpResponse httpResponse = getHttpClient().execute(new HttpPost(url));
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			if (statusCode != HttpURLConnection.HTTP_OK && entity != null) {
				entity.consumeContent();
			}
			result = statusCode == HttpURLConnection.HTTP_OK && entity != null ? readStream(entity
					.getContent()) : NO_RESULT;
		} catch (Exception e) {
			e.getStackTrace();
			result = NO_RESULT;
		}
		return result;
	}

	/**
	 * The map's values are sent as strings; it goes through post(String, HashMap).
	 */
	public final String postWithParams(String url, Map<String, ?> params)
			throws Exception {
		// Copies the values as strings (null stays null) because post needs a HashMap of Strings.
		HashMap<String, String> values = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			values.put(entry.getKey(), entry.getValue() == null ? null : entry
					.getValue().toString());
		}
		// trimmed of the CRLF readStream adds: PhoneRecordAdapter compares the whole body
		String result = post(url, values);
		return result == null ? null : result.trim();
	}

	public final String postUrl(String url) {
		return post(url);
	}

	/**
	 * Synchronized so that concurrent first calls build only one client; the settings are
	 * HTTP/1.1, a 1 s wait for a pooled connection, and 3 s connect and read timeouts.
	 */
	private synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			ConnManagerParams.setTimeout(httpParams, 1000L);
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			// A thread-safe connection manager lets the one cached client serve several threads at
			// once.
			ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);
			httpClient = new DefaultHttpClient(connectionManager, httpParams);
		}
		return httpClient;
	}

	/**
	 * Base for cached requests: subclasses supply parameters through initParams and handle bodies
	 * through processResult and failures through processFailed. The static request, doRequest and
	 * syncRequest methods fill the package-visible fields and then call back here.
	 */
	public static abstract class CachedRequest {

		/**
		 * Body last read from the cache file by isCached; it is left unchanged when no file
		 * exists.
		 */
		String cacheResult;
		/**
		 * True sends a GET with query parameters and cache validation headers; false sends a form
		 * POST.
		 */
		boolean get = true;
		String result;
		/**
		 * Set by ResultDispatcher once it has delivered a result without the cacheOnly flag, so
		 * that a later "cached" reply delivers the stored copy.
		 */
		boolean show;
		int responseCode;
		public boolean debug;
		private String key;
		private Context context;
		private String url;
		private long lastModi;
		/**
		 * True when doRequest was called with getOnly; onFailure then reports failure even if a
		 * cached copy exists.
		 */
		private boolean refresh;
		/** The user the request is made for, taken when it is made: a logout clears the config right after. */
		private String userName, sessionToken;

		/**
		 * With a key, the result is cached under a file named from the key and the URL.
		 */
		public CachedRequest(Context context, String key) {
			this.context = context;
			this.key = key;
		}

		/**
		 * Leaves key null, so nothing is read from or written to the cache.
		 */
		public CachedRequest(Context context, boolean get) {
			this.context = context;
			this.get = get;
		}

		protected void toastNoNet() {
			Toast.makeText(context, "访问网络异常", Toast.LENGTH_SHORT).show();
		}

		/**
		 * Called on each build of a GET or POST; the session keys from buildParams are added
		 * afterwards and replace any of the same name.
		 */
		protected abstract void initParams(Map<String, Object> params);

		/**
		 * Returns true when the body was accepted; only then does onSuccess write it to the cache
		 * file.
		 */
		protected abstract boolean processResult(String result) throws Exception;

		/**
		 * fromCache is true only when there was no network and no cached copy to deliver.
		 */
		protected abstract void processFailed(boolean fromCache);

		/**
		 * Null means a cached copy never counts as fresh, so the network is always asked.
		 */
		protected Long getCacheTime() {
			return null;
		}

		/**
		 * Only GET requests can skip the network. For example, with a cache time of 60000 and a
		 * file written 30 s ago, 30000 < 60000 gives false. A missing file gives lastModi 0, so
		 * the age is huge and the result is true.
		 */
		private boolean isNeedGet() {
			if (get) {
				Long cacheTime = getCacheTime();
				if (cacheTime != null) {
					if (System.currentTimeMillis() - lastModi < cacheTime) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * In milliseconds; RequestThread applies it to the pool, connect and read waits, and
		 * TimeoutWaiter waits for the same span.
		 */
		protected int getTimeout() {
			return DEFAULT_TIMEOUT;
		}

		/**
		 * Does nothing for a request built without a key.
		 */
		private final void cache(String result) {
			if (key != null) {
				File cacheFile = getCacheFile();
				FileUtil.writeFile(result, cacheFile);
			}
		}

		/**
		 * The file name is the MD5 hex of key + url, so one key used with two URLs gives two
		 * files; the application context must be an ApplicationUtil or the cast fails.
		 */
		private File getCacheFile() {
			File dir = ((ApplicationUtil) context.getApplicationContext())
					.getStorageDir("miya/http");
			String _key = key + url;
			File file = new File(dir, md5(_key));
			return file;
		}

		private boolean isCached() {
			if (key != null) {
				File cacheFile = getCacheFile();
				// Read before the exists check: a missing file yields 0, which isNeedGet treats as
				// stale.
				lastModi = cacheFile.lastModified();
				if (cacheFile.exists()) {
					String json = FileUtil.readFile(cacheFile);
					cacheResult = json;
					return true;
				}
			}
			return false;
		}

		/**
		 * Runs the result through ProcessTask on the shared thread pool and returns true right
		 * away, before that task has finished.
		 */
		protected final boolean processTask(String result) {
			ProcessTask task = new ProcessTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { result });
			return true;
		}

		/**
		 * Default hooks that pass the string through unchanged and ignore the object.
		 */
		protected Object toObject(String result) throws Exception {
			return result;
		}

		protected void processObject(Object t) throws Exception {
		}

		/**
		 * A null or empty body counts as failure. A body with the session timeout marker leads to
		 * the login screen and is not processed. The literal "cached" is written to the file only
		 * when needCache is set. Any other body goes to processResult and is cached only if
		 * processResult accepts it.
		 */
		void onSuccess(String result, boolean needCache) {
			try {
				if (result == null || result.length() <= 0) {
					processFailed(false);
				} else {
					if (isSessionTimeout(result)) {
						exit();
						return;
					}
					if ("cached".equals(result)) {
						if (needCache) {
							cache(result);
						}
						return;
					}
					if (processResult(result)) {
						if (needCache) {
							cache(result);
						}
					}
				}
			} catch (Exception e) {
				// Any exception from processResult, including a subclass parse error, ends up as
				// processFailed(false).
				e.printStackTrace();
				Log.i("HttpUtil", "http result : " + result);
				processFailed(false);
			}
		}

		// session expired on the server: go back to the login screen
		void exit() {
			try {
				ApplicationUtil application = null;
				// Other context types, such as a Service, leave application null and nothing
				// happens.
				if (context instanceof Activity) {
					application = (ApplicationUtil) ((Activity) context)
							.getApplication();
				} else if (context instanceof Application) {
					application = (ApplicationUtil) context;
				}
				if (application != null) {
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					intent.putExtra("type", 0);
					// NEW_TASK is required when starting an activity from a context that is not an
					// Activity, such as the Application.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ActivityAnimUtil.setTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					context.startActivity(intent);
					application.finishOtherActivities(LoginActivity.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The status code is not used. With a cached copy already delivered and no refresh
		 * requested, the timeout is silent.
		 */
		void onFailure(int code) {
			if (cacheResult == null || refresh) {
				processFailed(false);
			}
		}

	}

	/**
	 * Runs one request on its own thread for syncRequest. It builds a client per run, sends the
	 * GET or POST, and leaves the trimmed 200 body in request.result before dispatching it.
	 */
	private static final class RequestThread extends Thread {

		private CachedRequest request;
		public TimeoutWaiter waiter;
		private String url;

		public final void run() {
			// A fresh client with the request's own timeout, unlike the shared client from
			// getHttpClient with its fixed 3 s limits.
			int timeout = request.getTimeout();
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams
					.setVersion(httpParams, org.apache.http.HttpVersion.HTTP_1_1);
			ConnManagerParams.setTimeout(httpParams, timeout);
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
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
					httpRequest = buildGet(url, request);
				} else {
					httpRequest = buildPost(url, request);
				}
				// Lazy one-time setup of the shared header; the lock keeps two threads from
				// writing the field at the same moment.
				if (versionHeader == null && request.context != null) {
					synchronized (HttpUtil.class) {
						versionHeader = getVersionName(request.context)
								+ "@android";
					}
				}
				if (versionHeader != null) {
					httpRequest.setHeader("version", versionHeader);
				}

				if (userId == null) {
					ApplicationUtil application = null;
					if (request.context instanceof Activity) {
						application = (ApplicationUtil) ((Activity) request.context)
								.getApplication();
					} else if (request.context instanceof Application) {
						application = (ApplicationUtil) request.context;
					}
					if (application != null && application.getConfig() != null) {
						synchronized (HttpUtil.class) {
							userId = application.getConfig().getUsername();
						}
					}
				}
				if (userId != null) {
					httpRequest.setHeader("miyaid", userId);
				}

				HttpResponse httpResponse = httpClient.execute(httpRequest);
				request.responseCode = httpResponse.getStatusLine()
						.getStatusCode();
				HttpEntity entity = httpResponse.getEntity();
				// request.result is only set for a 200 with a body; otherwise it keeps its earlier
				// value, null for a new request.
				if ((request.responseCode == HttpURLConnection.HTTP_OK)
						&& (entity != null)) {
					request.result = HttpUtil.readStream(
							entity.getContent()).trim();
				}
				if (request.debug) {
					Log.i("http", "response:" + request.responseCode
							+ ", result: " + request.result);
				}
			} catch (Throwable e) {
				// Every failure is only logged, and the finally block still dispatches whatever
				// result is present.
				e.printStackTrace();
			} finally {
				// Shutting down this run's manager closes its sockets, since the client is not
				// reused.
				connectionManager.shutdown();
				// Marks the run finished before waking the waiter, so its onPostExecute sees
				// finished and does not report a timeout.
				if (waiter != null) {
					waiter.finished = true;
					synchronized (request) {
						request.notify();
					}
				}
				// Delivers the result on the main thread even for syncRequest, so onSuccess runs
				// there in addition to the value syncRequest returns.
				ResultDispatcher dispatcher = new ResultDispatcher(false);
				dispatcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new CachedRequest[] { request });
			}
		}

		private static String getVersionName(Context context) {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo;
			String versionName = "";
			try {
				packageInfo = packageManager.getPackageInfo(
						context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}

		/**
		 * Session parameters sent with every request. It prefers the user and token saved on the
		 * request by doRequest, then the live config, then the "miya_config" preferences with ""
		 * as the default.
		 */
		private HashMap<String, Object> buildParams() {
			HashMap<String, Object> params = new HashMap<String, Object>();

			ApplicationUtil application = null;
			if (request.context instanceof Activity) {
				application = (ApplicationUtil) ((Activity) request.context)
						.getApplication();
			} else if (request.context instanceof Application) {
				application = (ApplicationUtil) request.context;
			}
			String sessionToken = null;
			String username = null;
			if (application != null && application.getConfig() != null) {
				synchronized (HttpUtil.class) {
					// The saved values keep a request that was started before a logout tied to the
					// user it was made for.
					sessionToken = request.sessionToken != null ? request.sessionToken
							: application.getConfig().getSessionToken();
					username = request.userName != null ? request.userName : application.getConfig().getUsername();
				}
			}
			if (!TextUtils.isEmpty(username)) {
				params.put("currentUserId", username);
			} else {
				params.put("currentUserId", request.context
						.getSharedPreferences("miya_config",
								Context.MODE_PRIVATE).getString(
								"username", ""));
			}
			if (!TextUtils.isEmpty(sessionToken)) {
				params.put("sessiontoken", sessionToken);
			} else {
				params.put("sessiontoken", request.context
						.getSharedPreferences("miya_config",
								Context.MODE_PRIVATE).getString(
								"sessionToken", ""));
			}
			// The static appVersion and developmentVersion take effect only when non-empty or
			// non-zero; otherwise the version name and code come from AppInfo.
			params.put("applogintype", "1");
			if (!TextUtils.isEmpty(appVersion)) {
				params.put("appversion", appVersion);
			} else {
				params.put("appversion", AppInfo.getVersionName(request.context));
			}
			if (developmentVersion != 0) {
				params.put("developmentversion", developmentVersion);
			} else {
				params.put("developmentversion",
						String.valueOf(AppInfo.getVersionCode(request.context)));
			}
			return params;
		}

		/**
		 * URL-encodes each element and joins them with commas; for example ["a b", "c"] gives
		 * "a+b,c", and an empty array gives "".
		 */
		private static String joinEncoded(Object[] array)
				throws UnsupportedEncodingException {
			if (array.length > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append(URLEncoder.encode(array[0].toString(), "UTF-8"));
				for (int i = 1, len = array.length; i < len; i++) {
					builder.append(',').append(
							URLEncoder.encode(array[i].toString(), "UTF-8"));
				}
				return builder.toString();
			}
			return "";
		}

		/**
		 * Builds the GET URL from the caller's parameters plus the session parameters, and adds
		 * cache validation headers when a cached copy exists.
		 */
		private HttpGet buildGet(String url, CachedRequest request) {
			Map<String, Object> params = new HashMap<String, Object>();
			request.initParams(params);

			if (!params.containsKey("miyaid") && userId != null) {
				params.put("miyaid", userId);
			}
			// Put after initParams, so the session keys replace any caller value of the same name,
			// while "miyaid" is added only if the caller left it out.
			params.putAll(buildParams());

			StringBuilder urlbuilder = new StringBuilder(url);
			// The separator depends on the URL: "a" becomes "a?", "a?x=1" becomes "a?x=1&", and a
			// URL ending in '?' or '&' is used as is.
			if (params != null && params.size() > 0) {
				if (url.indexOf('?') == -1) {
					urlbuilder.append('?');
				} else if (url.charAt(url.length() - 1) != '?'
						&& url.charAt(url.length() - 1) != '&') {
					urlbuilder.append('&');
				}
				Set<String> keys = params.keySet();
				for (String key : keys) {
					Object value = params.get(key);
					// Null values are skipped entirely, with neither key nor '='.
					if (value != null) {
						urlbuilder.append(key).append('=');
						try {
							if (value instanceof Collection) {
								urlbuilder.append(joinEncoded(((Collection<?>) value).toArray()));
							} else if (value.getClass().isArray()) {
								urlbuilder.append(joinEncoded((Object[]) value));
							} else if (Collection.class.isInstance(value)) {
								urlbuilder.append(joinEncoded(((Collection<?>) value).toArray()));
							} else {
								urlbuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
							}
						} catch (UnsupportedEncodingException e) {
						}
						urlbuilder.append('&');
					}
				}
				// Removes the '&' that follows the last pair; buildParams always adds non-null
				// values, so at least one pair was appended.
				urlbuilder.deleteCharAt(urlbuilder.length() - 1);
			}
			if (request.debug) {
				// Logs a copy without the session token so the token is not written to the log.
				Map<String, Object> loggedParams = new HashMap<String, Object>(params);
				loggedParams.remove("sessiontoken");
				Log.i("http", "url: " + url + " , params : " + loggedParams.toString());
			}
			HttpGet httpRequest = new HttpGet(urlbuilder.toString());
			// length and character sum of the cached result
			if (request.key != null && request.cacheResult != null) {
				// For example, a cached "ab" has length 2 and sum 97 + 98 = 195, so the header is
				// "2195".
				int checksum = 0;
				for (int i = 0; i < request.cacheResult.length(); i++) {
					checksum += request.cacheResult.charAt(i);
				}
				httpRequest.setHeader("validate", Integer
						.toString(request.cacheResult.length())
						+ Integer.toString(checksum));
				httpRequest.setHeader("v", "1");
			}
			return httpRequest;
		}

		/**
		 * Each non-null parameter becomes a form field through toString, merged in the same order
		 * as buildGet.
		 */
		private HttpPost buildPost(String url, CachedRequest request)
				throws UnsupportedEncodingException {
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Map<String, Object> params = new HashMap<String, Object>();
			request.initParams(params);
			if (!params.containsKey("miyaid") && userId != null) {
				params.put("miyaid", userId);
			}
			params.putAll(buildParams());
			if (params != null && params.size() > 0) {
				Set<String> keys = params.keySet();
				for (String key : keys) {
					Object value = params.get(key);
					if (value != null) {
						nameValuePairs.add(new BasicNameValuePair(key, value
								.toString()));
					}
				}
			}
			if (request.debug) {
				Map<String, Object> loggedParams = new HashMap<String, Object>(params);
				loggedParams.remove("sessiontoken");
				Log.i("http", "url: " + url + " , params : " + loggedParams.toString());
			}
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
			return httpRequest;
		}
	}

	// waits up to the request's timeout and reports a timeout unless the request finished first
	static final class TimeoutWaiter extends AsyncTask<Object, Object, Object> {

		/**
		 * Set by the request thread when it ends, before it notifies; it decides whether
		 * onPostExecute reports a timeout.
		 */
		boolean finished;

		private TimeoutWaiter() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return waitForTimeout(params);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread after the wait, which ends either at the notify or after
			// getTimeout milliseconds.
			CachedRequest request = (CachedRequest) result;
			// TimeOut
			if (!this.finished) {
				request.onFailure(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
			}
		}

		/**
		 * Waits on the request's own monitor, the same object the request thread notifies.
		 */
		private static CachedRequest waitForTimeout(Object... params) {
			CachedRequest request = (CachedRequest) params[0];
			try {
				synchronized (request) {
					request.wait(request.getTimeout());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return request;
		}
	}

	/**
	 * Holds what a queued request needs: the URL, the request, its waiter, and builders that match
	 * RequestThread's but add headers through a separate addHeaders call.
	 */
	static final class RequestBuilder {
		String url;
		CachedRequest request;
		// the main looper's: doRequest is also called from worker threads (AsyncActivity.initData)
		Handler handler = new Handler(Looper.getMainLooper());
		public TimeoutWaiter waiter;

		private RequestBuilder() {
		}

		/**
		 * Sets the "version" and "miyaid" headers, filling the shared versionHeader and userId
		 * fields on first use in the same way RequestThread does.
		 */
		final void addHeaders(HttpUriRequest httpRequest) {
			if (versionHeader == null && request.context != null) {
				synchronized (HttpUtil.class) {
					versionHeader = getVersionName(request.context)
							+ "@android";
				}
			}
			if (versionHeader != null) {
				httpRequest.setHeader("version", versionHeader);
			}
			if (userId == null) {
				ApplicationUtil application = null;
				if (request.context instanceof Activity) {
					application = (ApplicationUtil) ((Activity) request.context)
							.getApplication();
				} else if (request.context instanceof Application) {
					application = (ApplicationUtil) request.context;
				}
				if (application != null && application.getConfig() != null) {
					synchronized (HttpUtil.class) {
						userId = application.getConfig().getUsername();
					}
				}
			}
			if (userId != null) {
				httpRequest.setHeader("miyaid", userId);
			}
		}

		/**
		 * Same form-body construction as RequestThread.buildPost.
		 */
		final HttpPost buildPost(String url, CachedRequest request)
				throws UnsupportedEncodingException {
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Map<String, Object> params = new HashMap<String, Object>();
			request.initParams(params);
			if (!params.containsKey("miyaid") && userId != null) {
				params.put("miyaid", userId);
			}
			params.putAll(buildParams());
			if (params.size() > 0) {
				Set<String> keys = params.keySet();
				for (String key : keys) {
					Object value = params.get(key);
					if (value != null) {
						nameValuePairs.add(new BasicNameValuePair(key, value
								.toString()));
					}
				}
			}
			if (request.debug) {
				Map<String, Object> loggedParams = new HashMap<String, Object>(params);
				loggedParams.remove("sessiontoken");
				Log.i("http", "url: " + url + " , params : " + loggedParams.toString());
			}
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
			return httpRequest;
		}

		/**
		 * Same fallback order as RequestThread.buildParams: values saved on the request, then the
		 * live config, then the preferences.
		 */
		final HashMap<String, Object> buildParams() {
			HashMap<String, Object> params = new HashMap<String, Object>();

			ApplicationUtil application = null;
			if (request.context instanceof Activity) {
				application = (ApplicationUtil) ((Activity) request.context)
						.getApplication();
			} else if (request.context instanceof Application) {
				application = (ApplicationUtil) request.context;
			}
			String sessionToken = null;
			String username = null;
			if (application != null && application.getConfig() != null) {
				synchronized (HttpUtil.class) {
					sessionToken = request.sessionToken != null ? request.sessionToken
							: application.getConfig().getSessionToken();
					username = request.userName != null ? request.userName : application.getConfig().getUsername();
				}
			}
			if (!TextUtils.isEmpty(username)) {
				params.put("currentUserId", username);
			} else {
				params.put("currentUserId", request.context
						.getSharedPreferences("miya_config",
								Context.MODE_PRIVATE).getString(
								"username", ""));
			}
			if (!TextUtils.isEmpty(sessionToken)) {
				params.put("sessiontoken", sessionToken);
			} else {
				params.put("sessiontoken", request.context
						.getSharedPreferences("miya_config",
								Context.MODE_PRIVATE).getString(
								"sessionToken", ""));
			}
			params.put("applogintype", "1");
			if (!TextUtils.isEmpty(appVersion)) {
				params.put("appversion", appVersion);
			} else {
				params.put("appversion", AppInfo.getVersionName(request.context));
			}
			if (developmentVersion != 0) {
				params.put("developmentversion", developmentVersion);
			} else {
				params.put("developmentversion",
						String.valueOf(AppInfo.getVersionCode(request.context)));
			}
			return params;
		}

		/**
		 * Same URL and validation-header construction as RequestThread.buildGet, including the
		 * "validate" length-and-sum header and "v" = "1".
		 */
		final HttpGet buildGet(String url, CachedRequest request) {
			Map<String, Object> params = new HashMap<String, Object>();
			request.initParams(params);

			if (!params.containsKey("miyaid") && userId != null) {
				params.put("miyaid", userId);
			}
			params.putAll(buildParams());

			StringBuilder urlbuilder = new StringBuilder(url);
			if (params != null && params.size() > 0) {
				if (url.indexOf('?') == -1) {
					urlbuilder.append('?');
				} else if (url.charAt(url.length() - 1) != '?'
						&& url.charAt(url.length() - 1) != '&') {
					urlbuilder.append('&');
				}
				Set<String> keys = params.keySet();
				for (String key : keys) {
					Object value = params.get(key);
					if (value != null) {
						urlbuilder.append(key).append('=');
						try {
							if (value instanceof Collection) {
								urlbuilder.append(joinEncoded(((Collection<?>) value).toArray()));
							} else if (value.getClass().isArray()) {
								urlbuilder.append(joinEncoded((Object[]) value));
							} else if (Collection.class.isInstance(value)) {
								urlbuilder.append(joinEncoded(((Collection<?>) value).toArray()));
							} else {
								urlbuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
							}
						} catch (UnsupportedEncodingException e) {
						}
						urlbuilder.append('&');
					}
				}
				urlbuilder.deleteCharAt(urlbuilder.length() - 1);
			}
			if (request.debug) {
				Map<String, Object> loggedParams = new HashMap<String, Object>(params);
				loggedParams.remove("sessiontoken");
				Log.i("http", "url: " + url + " , params : " + loggedParams.toString());
			}
			HttpGet httpRequest = new HttpGet(urlbuilder.toString());
			// length and character sum of the cached result
			if (request.key != null && request.cacheResult != null) {
				int checksum = 0;
				for (int i = 0; i < request.cacheResult.length(); i++) {
					checksum += request.cacheResult.charAt(i);
				}
				httpRequest.setHeader("validate", Integer
						.toString(request.cacheResult.length())
						+ Integer.toString(checksum));
				httpRequest.setHeader("v", "1");
			}
			return httpRequest;
		}

		/**
		 * Comma-joins URL-encoded elements, or gives "" for an empty array.
		 */
		private static String joinEncoded(Object[] array)
				throws UnsupportedEncodingException {
			if (array.length > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append(URLEncoder.encode(array[0].toString(), "UTF-8"));
				for (int i = 1, len = array.length; i < len; i++) {
					builder.append(',').append(
							URLEncoder.encode(array[i].toString(), "UTF-8"));
				}
				return builder.toString();
			}
			return "";
		}

		/**
		 * Returns "" if the package lookup fails.
		 */
		private static String getVersionName(Context context) {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo;
			String versionName = "";
			try {
				packageInfo = packageManager.getPackageInfo(
						context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}
	}

	/**
	 * Moves a finished request to the main thread: doInBackground only passes the request along,
	 * and onPostExecute chooses which body reaches onSuccess.
	 */
	static final class ResultDispatcher extends
			AsyncTask<CachedRequest, CachedRequest, CachedRequest> {

		/**
		 * True when there is no network: only the cached copy can be delivered, or
		 * processFailed(true) if there is none.
		 */
		private boolean cacheOnly;

		public ResultDispatcher(boolean cacheOnly) {
			this.cacheOnly = cacheOnly;
		}

		@Override
		protected final CachedRequest doInBackground(CachedRequest... params) {
			return params[0];
		}

		@Override
		protected final void onPostExecute(CachedRequest request) {
			if (cacheOnly) {
				if (request.cacheResult == null) {
					request.processFailed(true);
				} else {
					request.onSuccess(request.cacheResult, false);
				}
			} else if (request.show && "cached".equals(request.result)) {
				request.onSuccess(request.cacheResult, false);
			} else {
				// A real network body is delivered and cached (needCache true); otherwise the
				// stored copy is delivered uncached, and a null copy ends in processFailed(false).
				request.show = true;
				if (request.result != null && !"cached".equals(request.result)) {
					request.onSuccess(request.result, true);
				} else {
					request.onSuccess(request.cacheResult, false);
				}
			}
		}
	}

	/**
	 * Decodes with the platform default charset and ends every line with CRLF, so "a\nb" becomes
	 * "a\r\nb\r\n" and an empty body becomes "". A read error returns the lines read so far, and
	 * the stream is always closed.
	 */
	static String readStream(InputStream input) {
		if (input == null) {
			return NO_RESULT;
		}
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(input));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\r\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * A stored copy, if any, is delivered at once on the caller's thread and the network is not
	 * contacted. Otherwise doRequest runs as a refresh.
	 */
	public static void request(String url, final CachedRequest request) {
		request.url = url;
		if (request.isCached()) {
			request.onSuccess(request.cacheResult, false);
		} else {
			doRequest(url, request, true);
		}
	}

	/**
	 * Saves the current user and token on the request, then loads the cached copy. When not a
	 * refresh and the network is down or a copy exists, it dispatches that copy first. It stops if
	 * offline or if isNeedGet finds the copy fresh; otherwise it starts the timeout waiter and
	 * queues the request.
	 */
	@SuppressLint("NewApi")
	public static void doRequest(String url, CachedRequest request,
			boolean getOnly) {
		request.url = url;
		request.refresh = getOnly;
		Context app = request.context.getApplicationContext();
		if (app instanceof ApplicationUtil && ((ApplicationUtil) app).getConfig() != null) {
			request.userName = ((ApplicationUtil) app).getConfig().getUsername();
			request.sessionToken = ((ApplicationUtil) app).getConfig().getSessionToken();
		}
		request.isCached();
		boolean networkAvailable = NetworkUtil
				.isNetworkAvailable(request.context);
		// For example, online with a copy and a 60 s cache time written 10 s ago: the copy is
		// delivered and the method returns without a network call.
		if (!getOnly && (!networkAvailable || request.cacheResult != null)) {
			ResultDispatcher thread = new ResultDispatcher(
					!networkAvailable);
			// 将执行结果显示在主线程
			thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new CachedRequest[] { request });
			if (!networkAvailable) {
				return;
			}
			if (!request.isNeedGet()) {
				return;
			}
		}
		// The waiter is started before the request is queued so that it is already waiting on the
		// request's monitor.
		TimeoutWaiter waiter = new TimeoutWaiter();
		waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		RequestBuilder reqBuilder = new RequestBuilder();
		reqBuilder.url = url;
		reqBuilder.request = request;
		reqBuilder.waiter = waiter;
		// The builder carries the waiter so the running request can mark it finished.
		RequestExecutor.ExecutorHolder.executor.execute(new RequestRunnable(reqBuilder));
	}

	/**
	 * Not a refresh: a stored copy, if any, is delivered first.
	 */
	public static void doRequest(String url, CachedRequest request) {
		doRequest(url, request, false);
	}

	/**
	 * Blocks the caller until RequestThread ends and returns the trimmed 200 body, or whatever
	 * request.result already held if the call failed.
	 */
	public static String syncRequest(String url, StringRequest request) {
		((CachedRequest) request).url = url;

		RequestThread requestThread = new RequestThread();
		requestThread.url = url;
		requestThread.request = request;
		requestThread.start();
		try {
			requestThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the result may then be read before the thread has
			// finished.
			Thread.currentThread().interrupt();
		}
		return request.result;
	}

	/**
	 * Keeps the delivered body in result and ignores failures, which suits syncRequest.
	 */
	public static abstract class StringRequest extends CachedRequest {

		public StringRequest(Context context, String key) {
			super(context, key);
		}

		@Override
		protected void processFailed(boolean fromCache) {
		}

		@Override
		protected boolean processResult(String result) {
			this.result = result;
			return true;
		}

	}

	/**
	 * Hex MD5 of the string's bytes in the default charset, used as a cache file name.
	 */
	private static String md5(String string) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// A single hex digit gets a leading zero, so byte 0x0A gives "0a" and the output
				// is always 32 characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1) {
					hexString.append('0');
				}
				hexString.append(h);

			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// Falls back to the decimal hashCode if MD5 is not available.
			return String.valueOf(string.hashCode());
		}
	}

	/**
	 * True when the body contains the session timeout marker anywhere; a null body is caught and
	 * gives false.
	 */
	public static boolean isSessionTimeout(String result) {
		boolean isSessionTimeout = false;
		try {
			int sessionFlag = result
					.indexOf("app_session_time_out_statusCode");
			if (sessionFlag != -1) {

				isSessionTimeout = true;
			} else {
				isSessionTimeout = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSessionTimeout;
	}

}

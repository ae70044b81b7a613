/*
 * Hosts an in-app browser that loads a server page in a WebView and exposes a JsInterface to its
 * scripts under the name "app". Pages can be shared, can ask for confirmation, and can pick images
 * for upload. onCreate takes the title and url from the Intent unless initParams already set the
 * title. It passes the url through getUrl and then setUrlParam so it carries user, session,
 * version and device parameters, shows the loading dialog and loads the page. The loading dialog
 * is shared state: onPageFinished cancels it, the handler dismisses it, and postpic reopens it
 * while an image upload runs. Picked images reach postpic through onActivityResult, are rotated
 * and recompressed into the cache dir, and are uploaded through ApkDownloader, whose FINISHED
 * message comes back to the handler.
 */
package com.zennelio.miya.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.onekeyshare.ShareCallback;
import com.zennelio.miya.onekeyshare.ShareContent;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.BitmapUtil;
import com.zennelio.miya.uitls.ListDialog;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.web.JsInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.zennelio.miya.activity.mama.SendShare;

/**
 * Web内置浏览器，在Intent中加入url，title两个参数即可分别读取到页面url以及标题
 */
public class WebActivity extends CommonActivity implements OnClickListener,
		PlatformActionListener {
	/**
	 * Set in onPause and cleared in onResume, so the WebView is resumed only after a real pause
	 * and not on the first onResume after onCreate.
	 */
	private boolean paused;
	/**
	 * url holds the fully parameterized address. A non-null title also tells onCreate that
	 * initParams already filled both fields, so the Intent is not read.
	 */
	protected String url, title;
	/**
	 * Username from the app Config, loaded by initUser before any getUrl call replaces "{miyaid}"
	 * with it.
	 */
	String miyaid;
	String shareTitle;
	public static final String URL = "url";
	public static final String SHARE_TITLE = "share_title";
	public static final String TITLE = "title";
	public static final String IMAGE = "image";
	String image;
	WebView view;
	private TextView tiltle;
	private JsInterface js;
	ApplicationUtil app;
	private boolean test = false;

	private static final String JS_TEST_URL = "front/js_test.html";
	Dialog dialog;
	private PhotoPicker photoUtil;
	public PopupWindow popupWindow;
	public RelativeLayout poprel;
	public RelativeLayout password;
	public Button popupWindow_CancleButton;
	public Button popupWindow_PicButton;
	public Button popupWindow_CameraButton;
	private ShareContent oks;
	private boolean shareOpen;
	/**
	 * Written by every getUrl call with the absolute address before the app parameters are
	 * appended, so it holds the most recently built url; initOnekeyShare shares this value.
	 */
	private String shareUrl;
	/**
	 * Request code for the WebView file chooser; onActivityResult checks it after its switch.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1851310;
	/**
	 * Download address passed to DownFinished when an upload finishes; starts empty.
	 */
	String downLoadUrl = "";

	/**
	 * Runs on the main thread. LOADING_DISMISS comes from the dialog made by
	 * DialogUtil.createLoadingDialog, and ApkDownloader.FINISHED comes from the upload started in
	 * postpic.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogUtil.LOADING_DISMISS:
				// Acts only while the dialog is still up, so a dialog already closed by
				// onPageFinished is left alone; a non-null obj means the load failed and brings up
				// the error panel.
				if (dialog.isShowing()) {
					if (msg.obj != null) {
						loadBlank();
						View netError = findViewById(R.id.net_error);
						netError.setVisibility(View.VISIBLE);
						Toast.makeText(getApplicationContext(),
								R.string.error_net_toast, Toast.LENGTH_SHORT)
								.show();
					}
					dialog.dismiss();
				}
				break;
			case ApkDownloader.FINISHED:
				File f = new File(app.getCacheHelper().getCacheDir(),
						"miya.apk");
				// Runs only when cache file miya.apk is non-empty and the message carries a
				// result; that result is appended to "miyaid=<id>" to form the query passed on
				// with code 14.
				if (f != null && f.length() > 0 && msg.obj != null) {
					new DownFinished(WebActivity.this).setdownurl(f,
							"miyaid=" + miyaid + msg.obj.toString(),
							downLoadUrl, 14);
				}
				break;
			default:
				break;
			}
		}
	};

	/* 上传参数 */
	private final ApkDownloader.Options upParam = new ApkDownloader.Options();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 隐藏顶部栏
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features once content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(getLayoutId());
		view = (WebView) findViewById(R.id.webView);

		// Must come before getUrl, which substitutes miyaid into the path.
		initUser();

		Bundle bundle;
		// 子类可在initParams中预设标题和url，此时不再从Intent读取
		initParams();
		if (title == null) {
			Intent intent = getIntent();
			bundle = intent.getExtras();
			// The Intent must carry extras with a URL here, since bundle and the path are used
			// without null checks.
			title = bundle.getString(TITLE);
			url = getUrl(bundle.getString(URL));
			// The url passes through getUrl and then setUrlParam, so it gets both sets of
			// parameters.
			url = setUrlParam(url);
			image = bundle.getString(IMAGE);
			shareTitle = bundle.getString(SHARE_TITLE);
			// 取消对应的通知
			String notice_id = bundle.getString("broadcase");
			if (notice_id != null) {
				NotificationManager nm = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(Integer.parseInt(notice_id));
			}
		}
		initView();
		AnnotationInjector.injectViews(this);
		initWebView();

		// Shows the loading dialog before the load starts, so onPageFinished or onReceivedError
		// always finds it showing.
		loading();
		if (test) {
			view.loadUrl(getUrl(JS_TEST_URL));
		} else {
			view.loadUrl(url);
		}
		initPopupWindow();
		// Assigned after the page load starts; the handler's FINISHED case and onActivityResult
		// case 202 read this field.
		app = (ApplicationUtil) getApplication();
	}

	// 设置共用参数
	private String setUrlParam(String url) {
		// Returns an empty string for an empty url. Otherwise it appends currentUserId,
		// sessiontoken, applogintype=1, appversion and developmentversion. Example:
		// "…?miyaid=7&…&deviceId=x" becomes "…&deviceId=x&currentUserId=…".
		StringBuffer sb = new StringBuffer();
		if (!TextUtils.isEmpty(url)) {
			if (url.indexOf("?") == 0) {
				url += "?";
			} else {
				url += "&";
			}
			Config config = ((ApplicationUtil) getApplication()).getConfig();
			sb.append(url);
			sb.append("currentUserId=").append(config.getUsername());
			sb.append("&sessiontoken=").append(config.getSessionToken());
			sb.append("&applogintype=").append("1");
			String versionName = AppInfo.getVersionName(getApplicationContext());
			int version = AppInfo.getVersionCode(getApplicationContext());
			sb.append("&appversion=").append(versionName);
			sb.append("&developmentversion=").append(version);
		}
		return sb.toString();
	}

	private void getQrCodeUrl(final String miyaid) {
		HttpUtil.doRequest(
				"http://server.example/front/qrcode/find.htm",
				new HttpUtil.CachedRequest(this, false) {
					@Override
					protected void processFailed(boolean cached) {
					}

					@Override
					protected boolean processResult(String data)
							throws Exception {
						try {
							JSONObject obj = new JSONObject(data);
							downLoadUrl = obj.getString("apkUrl");
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", miyaid);
					}
				}, true);
	}

	/**
	 * 初始化顶部栏
	 */
	private void initView() {
		TextView tv_top_nav_title = (TextView) findViewById(R.id.tv_top_nav_title);
		tv_top_nav_title.setText(title);
		View ibt_top_nav_left = findViewById(R.id.ibt_top_nav_left);
		ibt_top_nav_left.setVisibility(View.VISIBLE);
		ImageView ibt_top_nav_right = (ImageView) findViewById(R.id.ibt_top_nav_right);
		ibt_top_nav_right.setImageResource(R.drawable.next_row);
		// The right button appears only when the Intent supplied an IMAGE. Its list has two
		// entries: item 0 opens the share sheet, and item 1 sends shareTitle, url and image to a
		// friend through SendShare with code 15.
		if (image == null) {
			ibt_top_nav_right.setVisibility(View.GONE);
		} else {
			ibt_top_nav_right.setVisibility(View.VISIBLE);
			ibt_top_nav_right.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> alist = new ArrayList<String>();
					alist.add("分享");
					alist.add("转发米呀好友");
					new ListDialog(WebActivity.this, alist) {

						@Override
						public void setitemclick(int position) {
							switch (position) {
							case 0:

								try {
									initOnekeyShare();
								} catch (Exception e) {
									e.printStackTrace();
								}

								break;
							case 1:
								new SendShare(WebActivity.this, miyaid)
										.sendshareMsg("", shareTitle, url,
												image, 15);
								break;
							default:
								break;
							}
						}
					}.showDialog();

				}
			});
		}
	}

	/**
	 * 顶部栏 左按钮点击--关闭当前页面，返回上一页
	 * 
	 * @param view
	 */
	@OnClick(R.id.ibt_top_nav_left)
	public void backMain(View view) {
		// Bound through the @OnClick annotation, which AnnotationInjector.injectViews wires in
		// onCreate.
		this.back(null);
	}

	/**
	 * Registered by AnnotationInjector and unregistered in onDestroy.
	 */
	@Broadcast("shareClosed")
	private void onShareClosed() {
		shareOpen = false;
	}

	/**
	 * Builds the share content from shareUrl, shareTitle and image, with WechatFavorite
	 * preselected. Because this activity is the callback, the result lands in onComplete, onCancel
	 * or onError.
	 */
	final void initOnekeyShare() {
		String imagepath = "http://server.example/front/download.html?miyaid="
				+ miyaid;
		Context applicationContext = getApplicationContext();
		ShareContent oks = new ShareContent();
		oks.setTitle(shareTitle);
		oks.setTitleUrl(shareUrl);
		oks.setText(shareTitle + shareUrl);
		oks.setImageUrl(image);

		oks.setDefaults();
		oks.setUrl(shareUrl);
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(shareUrl);
		oks.enableSso();
		oks.prepareWeChat();
		oks.setCallback(this);
		oks.setPlatform(WechatFavorite.NAME);
		// 启动分享GUI
		oks.show(applicationContext);
	}

	@Override
	protected void onPause() {
		paused = true;
		// Pauses the WebView through reflection; if the call fails, the page is blanked so it
		// stops running.
		try {
			// 通过反射调用WebView的onPause方法
			Method m = view.getClass().getMethod("onPause");
			m.invoke(view, (Object[]) null);
		} catch (Exception e) {
			loadBlank();
		}
		// Applies a transition stored by loadUrl when it starts a new page. Clearing it afterwards
		// keeps the transition from repeating on later pauses.
		if (ActivityAnimUtil.enterAnim != 0 && ActivityAnimUtil.exitAnim != 0) {
			super.overridePendingTransition(ActivityAnimUtil.enterAnim,
					ActivityAnimUtil.exitAnim);
			ActivityAnimUtil.clearAnim();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			try {
				// 通过反射调用WebView的onResume方法
				Method m = view.getClass().getMethod("onResume");
				m.invoke(view, (Object[]) null);
			} catch (Exception e) {
				refreshWeb();
			}
		}
	}

	private void initUser() {
		ApplicationUtil app = (ApplicationUtil) getApplication();
		Config config = app.getConfig();
		miyaid = config.getUsername();
	}

	@SuppressWarnings("deprecation")
	private void loading() {
		// This local hides the WebView field; the error panel is hidden, and tapping it retries
		// through refreshWeb.
		View view = findViewById(R.id.net_error);
		view.setVisibility(View.GONE);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshWeb();
			}
		});

		this.view.setVisibility(View.VISIBLE);
		// A new dialog is created on each call, and its dismissal is reported to handler.
		dialog = DialogUtil.createLoadingDialog(this, handler);
		try {
			dialog.show();
		} catch (Exception e) {
		}

	}

	public void refreshWeb() {
		loading();
		view.loadUrl(url);
	}

	/**
	 * Stops the current load, hides the WebView and swaps in about:blank; every caller then shows
	 * the net_error panel, which restores the WebView on tap.
	 */
	private void loadBlank() {
		if (view != null) {
			try {
				view.stopLoading();
				view.setVisibility(View.GONE);
				view.loadUrl("about:blank");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Called from onReceivedError; the view check reads the WebView field before a local of the
	 * same name hides it.
	 */
	final void onNetError() {
		loadBlank();
		if (view != null) {
			View view = findViewById(R.id.net_error);
			view.setVisibility(View.VISIBLE);
		}
		Toast.makeText(getApplicationContext(), R.string.error_net_toast,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens mUrl in a new WebActivity instead of this WebView; a null mTitle reuses the current
	 * title. The transition is set before startActivity so this activity's onPause applies it.
	 */
	public void loadUrl(String mTitle, String mUrl) {
		// 会接收两个参数，title为顶部栏标题
		if (mTitle == null) {
			mTitle = title;
		}
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra(TITLE, mTitle);
		intent.putExtra(URL, getUrl(mUrl));
		intent.putExtra("targetClassName", getClass().getName());
		ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
		startActivity(intent);
	}

	/**
	 * Subclasses may override this to supply their own layout, which must still hold webView and
	 * net_error.
	 */
	protected int getLayoutId() {
		return R.layout.web_layout;
	}

	/**
	 * Hook for subclasses: setting title (and url) here makes onCreate skip the Intent.
	 */
	protected void initParams() {
	}

	protected final String getUrl(int resId) {
		return getUrl(getString(resId));
	}

	protected final String getUrl(String path) {
		path = path.replace("{miyaid}", miyaid);

		// 在非http时自动补http
		if (!path.startsWith("http://")) {
			if (path.startsWith("/")) {
				path = "http://server.example/" + path.substring(1);
			} else {
				path = "http://server.example/" + path;
			}
		}
		shareUrl = path;
		Config config = getMyApplication().getConfig();
		char c = path.indexOf('?') == -1 ? '?' : '&';
		if (path.indexOf("miyaid=") == -1) {
			path += (c + "miyaid=" + config.getUsername());
		}
		path += ("&appType=" + 0 + "&channel=" + config.getChannel());

		path += ("&version=" + getMyApplication().getVersionName());
		try {
			path += ("&deviceId=" + URLEncoder.encode(config.getDeviceId(),
					"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return path;
	}

	/**
	 * 设置并启用
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView() {
		// Page scripts reach js as the global "app". MyWebViewClient keeps navigation inside this
		// WebView only for the page's own host.
		js = initInterface();
		view.requestFocus();
		view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = view.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 不保存密码
		webSettings.setSavePassword(false);
		// 不保存表单数据
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		view.setSoundEffectsEnabled(true);

		view.addJavascriptInterface(js, "app");
		view.setWebViewClient(new MyWebViewClient());
		view.setWebChromeClient(new WebChromeClientImpl());
	}

	private JsInterface initInterface() {
		// 针对不同的API构建不同JsInterface实现
		JsInterface js = null;
		String name = JsInterface.class.getPackage().getName();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// >=Android4.2
			name += ".JsInterfaceAfter4_2";
		} else {
			// <Android4.2
			name += ".JsInterfaceBefore4_2";
		}
		ClassLoader cl = JsInterface.class.getClassLoader();
		try {
			Class<?> cls = cl.loadClass(name);
			js = (JsInterface) cls.getConstructor(WebActivity.class)
					.newInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return js;
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 别的站点交给浏览器打开，不进入带 app 接口的页面
			if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebActivity.this.url).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			// Page URLs scroll the view back to the top; CSS, JS and image URLs instead cancel the
			// loading dialog. Either way the URL loads in this same WebView.
			if (isHtml(url)) {
				view.scrollTo(0, 0);
			} else {
				if (dialog.isShowing()) {
					dialog.cancel();
				}
			}

			view.loadUrl(url);
			return true;
		}

		private boolean isHtml(String url) {
			int index = url.indexOf('?');
			String path = index == -1 ? url : url.substring(0, index);
			path = path.toLowerCase();

			return !(path.endsWith(".css") || path.endsWith(".js")
					|| path.endsWith(".jpg") || path.endsWith(".png") || path
						.endsWith(".gif"));
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			onNetError();

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			if (dialog.isShowing()) {
				dialog.cancel();
			}
		}
	}

	class WebChromeClientImpl extends WebChromeClient {

		/**
		 * These three overloads are not SDK overrides; older WebView builds find them by
		 * signature. All of them send the callback to openFileChooser1.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String captureWebType) {
			openFileChooser1(uploadMsg);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			openFileChooser1(uploadMsg);
		}

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser1(uploadMsg);
		}

		/**
		 * Returning true tells WebView that the app will settle the JsResult. The confirm and
		 * cancel buttons call confirm() and cancel(), and the dialog shows this activity's title
		 * with the page's message.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			final JsResult jsResult = result;
			BaseDialog dialog = new BaseDialog(WebActivity.this) {

				@Override
				public void setdismiss() {

				}

				@Override
				public void setconfirm() {
					jsResult.confirm();
				}

				@Override
				public void setcancle() {
					jsResult.cancel();
				}
			};
			dialog.setTitle(title);
			dialog.setContent(message);
			dialog.showDialog();
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		// Child views are removed before destroy. The broadcast receivers from AnnotationInjector
		// are unregistered, and ShareSDK is stopped with the activity.
		view.removeAllViews();
		view.destroy();
		AnnotationInjector.unregisterReceivers(this);
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Code 201 turns the returned content URI into a file path through the MediaStore DATA
		// column. Code 202 expects the image in temp.jpeg in the cache dir and uploads it only on
		// RESULT_OK with a non-empty file.
		switch (requestCode) {
		case 201:
			if (intent != null) {
				Uri uri = intent.getData();
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					postpic(path);

				}
				if (cursor != null) {
					cursor.close();
				}
			}
			break;
		case 202:
			File temp = new File(app.getCacheHelper().getCacheDir(),
					"temp.jpeg");
			if (resultCode == RESULT_OK && temp.length() > 0) {
				String path = temp.getPath();
				postpic(path);
			}
			break;
		}
		// The chooser callback is always answered, with null on cancel, and then cleared so a
		// later chooser request starts fresh.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = null;
			if (intent != null && resultCode == RESULT_OK)
				result = intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		}
	}

	private ValueCallback<Uri> mUploadMessage;

	// 打开系统文件选择器选择图片
	private void openFileChooser1(ValueCallback<Uri> uploadMsg) {
		// Kept until onActivityResult hands back the chosen image.
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "完成操作需要使用"),
				FILECHOOSER_RESULTCODE);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		toast("分享取消");
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		ShareCallback.reportShareSuccess(this, miyaid);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		toast("分享出错");
	}

	private void toast(final String msg) {
		// Posting through handler makes the Toast on the main thread, whichever thread calls the
		// share callback.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	public void upload(boolean full_select) {
		// Shows the picture-source popup built in initPopupWindow; its buttons lead to onClick.
		photoUtil.showPopup(popupWindow);

	}

	public void initPopupWindow() {
		photoUtil = new PhotoPicker(getApplicationContext(), this, popupWindow,
				popupWindow_PicButton, popupWindow_CameraButton,
				popupWindow_CancleButton, poprel, this);

		// The popup returned here is the one that upload shows and onClick dismisses.
		popupWindow = photoUtil.createPicPopup();
	}

	@Override
	public void onClick(View v) {
		// Each popup button first dismisses the popup, then starts the gallery pick or the camera
		// capture.
		switch (v.getId()) {
		case R.id.hostpersonpopupwindow_picce:
			popupWindow.dismiss();
			photoUtil.pickFromGallery();
			break;
		case R.id.hostpersonpopupwindow_piccamera:
			popupWindow.dismiss();
			photoUtil.takePhoto();
			break;
		case R.id.hostpersonpopupwindow_cancle:
			popupWindow.dismiss();
			break;
		}
	}

	private void postpic(String path) {
		// Reopens the shared loading dialog for the upload; the handler's LOADING_DISMISS path
		// closes it.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		try {
			File f = new File(path);
			// Quality 60. If the image cannot be decoded or the file cannot be opened, path keeps
			// the original file.
			path = compressImage(this, path, f.getName(), 60);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		File file = new File(path);
		if (file.exists() && file.length() > 0) {

			// Sends the file with upParam; ApkDownloader reports back to handler with FINISHED.
			ApkDownloader.download(handler,
					"http://server.example/front/upload1.htm", file, upParam);
		} else {
			Toast.makeText(getApplicationContext(), "图片处理失败",
					Toast.LENGTH_SHORT).show();
		}

	}

	// 压缩图片
	public String compressImage(Context context, String path, String fileName,
			int quality) throws FileNotFoundException {

		String picPath = path;
		// The whole bitmap is decoded before anything is written. For code 202 the source
		// temp.jpeg already sits in the cache dir, and writing to the same name overwrites it
		// safely.
		Bitmap bm = BitmapUtil.decodeFile(picPath);

		if (bm != null) {
			// Rotates by the photo's recorded orientation so the uploaded JPEG appears upright.
			int degree = BitmapUtil.readPictureDegree(picPath);
			if (degree != 0) {
				bm = BitmapUtil.rotateBitmap(bm, degree);
			}

			File cacheDir = getMyApplication().getCacheHelper().getCacheDir();
			// Example: "/sdcard/DCIM/a.jpg" with fileName "a.jpg" is written to "<cache>/a.jpg",
			// and that path is returned.
			File cacheFile = new File(cacheDir, fileName);
			FileOutputStream fos = new FileOutputStream(cacheFile);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			} finally {
				try {
					// Closed in finally so the stream is released even if compress throws.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			picPath = cacheFile.getPath();
		}

		return picPath;

	}

}

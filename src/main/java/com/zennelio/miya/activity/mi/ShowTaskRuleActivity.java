/*
 * Displays a task-rule image, offers to share it, and routes the back action to a screen chosen by
 * the caller. The image comes from the "imageUrl" extra. When that extra is empty, it comes from
 * the "url" field of a keyed server response instead. initData copies the intent extras and the
 * stored user into fields that the share and back handlers read later, so it must run in onCreate
 * before either handler can fire.
 */
package com.zennelio.miya.activity.mi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.activity.mama.SendShare;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ListDialog;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowTaskRuleActivity extends CommonActivity {
	@ViewInject(R.id.image_back)
	private ImageView mBackImg;
	@ViewInject(R.id.back_textview_id)
	private TextView mBackTitle;
	@ViewInject(R.id.image_view)
	ImageView mImageView;
	private UserDBManager manager;
	DisplayImageOptions mOptions;

	Users users;
	// 跳转的activity名
	private String mTargetClassName = null;
	private String mStartflag = null;
	private String mMiyaid = null;
	
	String mImageUrl = null;

	ImageLoader mImageLoader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_task_rule_layout);
		AnnotationInjector.injectViews(this);
		initView();
		initData();
	}

	private void initView() {
		mBackTitle.setText(R.string.task_details);
	}

	@OnClick(R.id.btn_share)
	public void onSendShare(View view) {
		// Ignores taps that come within 1000 ms of the last accepted one; currentTime starts at 0,
		// so the first tap always passes.
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
		} else {
			return;
		}
		ArrayList<String> items = new ArrayList<String>();
		items.add("转发");
		final String titleString = getIntent().getStringExtra("title");
		ListDialog dialog = new ListDialog(ShowTaskRuleActivity.this, items) {
			@Override
			public void setitemclick(int pos) {

				switch (pos) {
				case 0:
					// Position 0 is the only item. The shared image is mImageUrl, which holds only
					// the intent extra, so it stays null or empty when the image was fetched by
					// key instead.
					new SendShare(ShowTaskRuleActivity.this, users.getMiyaid()).sendshareMsg("", 
							(!TextUtils.isEmpty(titleString) ? titleString + " 赚米规则" : "赚米规则"), mImageUrl,
							"http://service.example/res/mi_img.png",
							17);
					break;
				}
			}
		};
		dialog.showDialog();
	}

	long currentTime = 0;
	
	private void initData() {
		mImageLoader = ((ApplicationUtil) ApplicationUtil.getInstance())
				.getImageLoader();
		// Images are cached in memory only, scaled exactly to the view, and decoded as RGB_565 at
		// two bytes per pixel.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(false).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		manager = ((ApplicationUtil) getApplicationContext())
				.getDBManager(UserDBManager.class);
		users = manager.getUser();
		// These extras are only stored here; back() reads them later and forwards startflag and
		// miyaid to the next screen.
		mTargetClassName = getIntent().getStringExtra("targetName");
		mStartflag = getIntent().getStringExtra("startflag");
		mMiyaid = getIntent().getStringExtra("miyaid");
		
		mImageUrl = getIntent().getStringExtra("imageUrl");
		if (!TextUtils.isEmpty(mImageUrl)) {
			mImageLoader.displayImage(mImageUrl,
					mImageView, mOptions);
		} else {
			// With neither an image URL nor a key, the view stays empty. A failed request or
			// unparseable response also leaves it empty, because processFailed does nothing, JSON
			// errors are only printed, and processResult still returns true.
			final String key = getIntent().getStringExtra("key");
			if (!TextUtils.isEmpty(key)) {
				String url = "http://service.example/front/res.htm";
				HttpUtil.doRequest(url, new CachedRequest(this, true) {

					@Override
					protected boolean processResult(String content)
							throws Exception {
						try {
							JSONObject jsonObject = new JSONObject(content);
							String iurl = jsonObject.getString("url");
							mImageLoader.displayImage(iurl,
									mImageView, mOptions);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return true;
					}

					@Override
					protected void processFailed(boolean isNetWorkError) {
						
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("key", key);
					}

					@Override
					public Long getCacheTime() {
						// Responses are cached for one hour: 60 × 60 × 1000 = 3,600,000 ms.
						return 3600000L;
					};

				}, false);
			}
		}
	}

	// 返回
	@OnClick(R.id.back_btn)
	public void onBack(View view) {
		back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same routing as the on-screen back button, and the event
		// is consumed.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回处理
	 */
	private void back() {
		try {
			// With no target name the screen just finishes. A MyMiActivtiy target also just
			// finishes, without starting anything. Any other class is started before finishing.
			if (!TextUtils.isEmpty(mTargetClassName)) {
				Class<?> targetClass = Class.forName(mTargetClassName);
				if (!targetClass.equals(MyMiActivtiy.class)) {
					Intent intent = new Intent(this, targetClass);
					// A WebActivity target also receives a fixed game page URL, title, icon and
					// share text, and a stat event is logged.
					if (targetClass.equals(WebActivity.class)) {
						StatService.onEvent(this, "GAME_GSXS", "game_gsxs", 1);
						intent.putExtra("url",
								"http://service.example/game/gsxs/index.html");
						intent.putExtra("title", "玩游戏");
						intent.putExtra("image",
								"http://service.example/images/icon.png");
						intent.putExtra("share_title",
								"米呀游戏：我在“米呀”仅动用了4个七姑八婆干死了小三，不服来战？");
					}
					// The next screen is told to return to MyMiActivtiy and receives the same
					// startflag and miyaid this screen got.
					intent.putExtra("targetClassName",
							MyMiActivtiy.class.getName());
					intent.putExtra("startflag", mStartflag);
					intent.putExtra("miyaid", mMiyaid);
					startActivity(intent);
				}
				finish();
			} else {
				finish();
			}
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * activity被销毁
	 */
	@Override
	protected void onDestroy() {
		// Releases receivers registered by the annotation injector before the base teardown.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

}

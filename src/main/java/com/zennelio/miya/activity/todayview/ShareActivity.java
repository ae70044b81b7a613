/*
 * A transparent popup shown after the day's questions are answered: it reports how many were
 * answered, and on a tap it decides from the due date whether the user has just finished a
 * four-week block. If so, it switches to a share panel with a completion message; otherwise it
 * closes. Tapping the share icon builds a share dialog from that message plus a download link and
 * then closes the activity. The listener callbacks toast cancel or error through the handler, and
 * on success they report the share and finish.
 */
package com.zennelio.miya.activity.todayview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.zennelio.miya.activity.ActionActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.onekeyshare.ShareContent;
import com.zennelio.miya.onekeyshare.ShareCallback;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareActivity extends ActionActivity implements
		PlatformActionListener {
	private static final String appID = "YOUR_WECHAT_APP_ID";
	private ImageView iv_share;
	RelativeLayout rl_addlayout;
	LinearLayout ll_sharelayout;
	private String questGold;
	/**
	 * sharedpreference editor
	 */
	private SharedPreferences.Editor editor;
	String expected;
	String downLoadUrl = "";
	private TextView tv_add_gold;
	/**
	 * 题目的数量
	 */
	int index;
	/**
	 * Holds the completion text, which initOnekeyShare reads back as the body of the share.
	 */
	TextView tv_showmessage;
	private SharedPreferences share;

	private String miyaid;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Transparent);
		setContentView(R.layout.shared_activity);
		handler = new Handler();
		initdata();
		initView();
		initOnclick();
	}

	/**
	 * @category(方法描述)初始化数据
	 * @param(参数)void
	 * @return(返回值) void
	 */
	private void initdata() {
		View iv_golding = findViewById(R.id.iv_golding);
		share = getSharedPreferences("config", Context.MODE_PRIVATE);
		questGold = share.getString("questGold", "");
		// This is -1 when the launcher omits the extra, and the message then shows it as it is.
		index = getIntent().getIntExtra("index", -1);
		editor = share.edit();
		tv_add_gold = (TextView) findViewById(R.id.tv_add_gold);
		tv_add_gold.setText("您今天已经答完" + index + "题了！");
		iv_golding.setVisibility(View.GONE);
		// The due date in seconds as a string; the tap handler parses it.
		expected = getIntent().getStringExtra("expected");
		// The configured username serves as miyaid in the share link.
		miyaid = ((ApplicationUtil) getApplication()).getConfig()
				.getUsername();
	}

	/**
	 * @category(方法描述)获取下载地址
	 */
	private void getQrCodeUrl(final String miyaid) {
		HttpUtil.doRequest("http://web.app-backend.example/front/qrcode/find.htm",
				new HttpUtil.CachedRequest(this, false) {

					@Override
					protected boolean processResult(String result)
							throws Exception {
						try {
							JSONObject jObject = new JSONObject(result);
							downLoadUrl = jObject.getString("apkUrl");
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}

					@Override
					protected void processFailed(boolean status) {

					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", miyaid);
					}
				}, true);
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		iv_share = (ImageView) findViewById(R.id.iv_share);
		rl_addlayout = (RelativeLayout) findViewById(R.id.rl_addlayout);
		ll_sharelayout = (LinearLayout) findViewById(R.id.ll_sharelayout);
		tv_showmessage = (TextView) findViewById(R.id.tv_showmessage);
	}

	/**
	 * @category(方法描述)初始化点击事件
	 * @param(参数)void
	 * @return(返回值) void
	 */
	public void initOnclick() {
		rl_addlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					if (!StringUtil.isEmpty(expected)) {
						String[] BirthdayWithWeek;
						// 根据预产期计算孕周和天数
						long now = System.currentTimeMillis();
						// Whole days until the due date, truncated toward zero.
						int days = (int) ((Long.valueOf(expected) * 1000L - now) / 1000L / 60L / 60L / 24L);
						// Days outside 0..280 give week 0, day 0, which never passes the
						// completion test below. Inside that range, passed counts elapsed days,
						// one less while days remain: 251 days gives passed 28, and 0 days gives
						// 280.
						if (days >= 0 && days <= 280) {
							int passed;
							if (days > 0) {
								passed = 280 - days - 1;
							} else {
								passed = 280 - days;
							}
							// A multiple of 7 is reported as day 7 of that week rather than day 0
							// of the next: passed 28 gives week 4, day 7, and passed 27 gives week
							// 4, day 6.
							if (passed % 7 == 0) {
								BirthdayWithWeek = new String[] { String.valueOf(passed / 7), "7" };
							} else {
								BirthdayWithWeek = new String[] { String.valueOf(passed / 7 + 1),
										String.valueOf(passed % 7) };
							}
						} else {
							BirthdayWithWeek = new String[] { "0", "0" };
						}
						Log.i("进阶------->", expected+"***"+BirthdayWithWeek[1]+"***"+BirthdayWithWeek[0]);
						// Completion means the last day of a week whose number is a multiple of 4.
						// monthNum is that week divided by 4, so week 4 gives month 1 and week 40
						// gives month 10.
						if (BirthdayWithWeek[1].equals("7")
								&& ((Integer.parseInt(BirthdayWithWeek[0])) % 4) == 0) {
							int monthNum=(Integer.parseInt(BirthdayWithWeek[0]))/4;
							rl_addlayout.setVisibility(View.GONE);
							ll_sharelayout.setVisibility(View.VISIBLE);
							tv_showmessage.setText("我已经掌握孕"+monthNum+"月的全部知识，"+"从米呀准妈妈学院"+monthNum+"年纪毕业啦，即将升入"+(monthNum+1)+"年纪，为宝宝加油~");
						} else {
							finish();
						}
					} else {
						finish();
					}
				} catch (Exception e) {
					// A non-numeric due date throws above; the exception is printed and the popup
					// stays open.
					e.printStackTrace();
				}
			}
		});
		ll_sharelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The activity finishes right after opening the share dialog, which is shown from
				// the application context rather than from this activity.
				initOnekeyShare();
				finish();
			}
		});

	}

	/**
	 * @category(方法描述)分享功能
	 * @param(参数) void
	 * @return(返回值) void
	 */
	final void initOnekeyShare() {
		// This local value shadows the field and is built from miyaid alone.
		String downLoadUrl = "http://web.app-backend.example/front/download.html?miyaid="
				+ miyaid;
		Context context = getApplicationContext();
		ShareContent shareUtil = new ShareContent();
		shareUtil.setTitle("米呀进阶分享");
		shareUtil.setTitleUrl(downLoadUrl);
		String sharemsg = tv_showmessage.getText().toString();
		String string2 = "快来下载米呀跟我交流孕育知识吧！米呀，专注孕育内容和孕育交流，下载地址："
				+ downLoadUrl;
		shareUtil.setText(sharemsg + "\n" + string2);
		shareUtil.disableImage();
		shareUtil.setComment(getString(R.string.share));
		shareUtil.setSite(getString(R.string.app_name));
		shareUtil.setSiteUrl(downLoadUrl);
		shareUtil.setDialogMode();
		shareUtil.disableSsoWhenAuthorize();
		shareUtil.setCallback(this);
		// WechatFavorite is hidden from the list of platforms.
		shareUtil.addHiddenPlatform(WechatFavorite.NAME);
		shareUtil.show(context);
	}

	@Override
	public void onCancel(final Platform arg0, int arg1) {
		toast("分享取消");
	}

	@Override
	public void onComplete(final Platform plat, int action,
			HashMap<String, Object> res) {
		// 分享成功接口
		ShareCallback.reportShareSuccess(this, getMyApplication().getConfig()
				.getUsername());
		// The success is reported for the configured username before the popup closes.
		finish();
	}

	@Override
	public void onError(final Platform arg0, int arg1, Throwable arg2) {
		toast("分享出错");
	}

	private void toast(final String msg) {
		// Posting through the handler created in onCreate runs the Toast on the main thread,
		// whichever thread calls the listener callbacks.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ShareActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

/*
 * Shows the pregnancy knowledge entry for a day offset from today, fetched from the server and
 * rendered into the text, title, picture and navigation buttons. onCreate injects the views, then
 * initDate loads the local user, computes the day count to the due date, sets up the reminder
 * label and a broadcast receiver. After that getLyrics(step) sends a request whose parsed result
 * flows into setdata. The step field is the shared offset: the previous, next and today buttons
 * change it before refetching, and setdata refreshes the reminder label only when step is 0. Login
 * and profile-change broadcasts reload the user and refetch today.
 */
package com.zennelio.miya.activity.todayview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mama.SendShare;
import com.zennelio.miya.bean.Knowledge;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.ListDialog;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

public class KnowledgeView extends CommonActivity {

	@ViewInject(R.id.text_konwledge)
	private TextView text_konwledge;

	@ViewInject(R.id.sv_jinjie_null)
	private ScrollView null_view;

	// 底部上一天
	@ViewInject(R.id.previousday)
	private TextView previousday;

	// 底部下一天
	@ViewInject(R.id.nextday)
	private TextView nextday;

	@ViewInject(R.id.today)
	private TextView today;

	@ViewInject(R.id.yunzhou)
	private TextView yunzhou;

	@ViewInject(R.id.tixing)
	TextView tixing;

	/**
	 * Preferences file "isremiand"; each key tixingkey + day holds whether the reminder label may
	 * still be shown for that day count.
	 */
	SharedPreferences chanjian_tixing;
	String tixingkey = "chanjian_tixing_";

	@ViewInject(R.id.back_textview_id)
	private TextView mBackTitle;

	public Intent intent;

	@ViewInject(R.id.sv_mengban)
	private RelativeLayout linearLayout;

	private UserDBManager manager;

	@ViewInject(R.id.img_knowledge)
	private ImageView knowledge_pic;

	private MyBroadcastReceiver broadcastReceiver;

	String miyaid;

	Knowledge knowledge;

	Users users;

	/**
	 * Time of the last accepted share click, used to ignore repeated clicks within one second.
	 */
	long currentTime = 0;

	@ViewInject(R.id.kon_msg1)
	private TextView kon_msg1;
	
	/**
	 * Offset in days from today that is requested and shown: 0 is today and negative values are
	 * earlier days. It is read from the "step" extra on launch.
	 */
	int step = 0;

	private BitmapUtils bitmapUtils1;

	int day;

	private int width = 0, nowday = 1, nowi;

	/**
	 * picurl holds the entry's own picture URL and userpic holds the fallback picture shown when
	 * the entry has none; imgClick opens whichever is set, preferring picurl.
	 */
	private String title, picurl = null, userpic = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge_list_item);
		// Views must be injected before initDate, which writes to several injected fields.
		ViewUtils.inject(this);
		initDate();
		getLyrics(step);
	}

	public void initDate() {
		mBackTitle.setText(R.string.gestation_remind);

		manager = ((ApplicationUtil) getApplicationContext())
				.getDBManager(UserDBManager.class);
		users = manager.getUser();
		// An explicit miyaid extra takes precedence; otherwise the stored user's id is used.
		miyaid = getIntent().getStringExtra("miyaid");
		step = getIntent().getIntExtra("step",0);
		if (TextUtils.isEmpty(miyaid)) {
			miyaid = users.getMiyaid();
		}
		// day: 距预产期的天数（expected 以秒计），与 JinJieView 的算法相同；未设置预产期时为 0
		try {
			// Example: a due date 10.5 days from now gives 10 after integer division, and a due
			// date already passed gives a negative count.
			day = (int) ((Long.valueOf(users.getExpected()) * 1000 - System.currentTimeMillis()) / 1000 / 60 / 60 / 24);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// setHeader reads day, so it has to run after day is computed.
		setHeader();
		broadcastReceiver = new MyBroadcastReceiver();
		// The receiver registered here is released in onDestroy.
		registerBoradcastReceiver();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		width = localDisplayMetrics.widthPixels;
	}

	@OnClick(R.id.iv_left)
	public void backMain(View v) {
		back(null);
	}

	@OnClick(R.id.iv_right)
	public void onSendShare(View view) {
		// Clicks that come less than 1000 ms after the previously accepted one are ignored.
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			ArrayList<String> ltargetRelateTypes = new ArrayList<String>();
			ltargetRelateTypes.add("转发");
			// The list has a single entry. Position 0 sends a share of type 13 with the user's
			// picture, carrying the pair miyaid,step, for example "u1,-2".
			new ListDialog(this, ltargetRelateTypes) {
				@Override
				public void setitemclick(int position) {
					switch (position) {
					case 0:
						new SendShare(KnowledgeView.this, miyaid)
								.sendshareMsg(
										"",
										"孕期提醒",
										miyaid+ ","+ step,
										users.getPic(), 13);
						break;
					default:
						break;
					}
				}
			}.showDialog();
		}
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("loginauthok");
		myIntentFilter.addAction("updateuserinfo");
		// 注册广播
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	private void setHeader() {
		title = "孕育提醒";
		tixing.setText(title);
		chanjian_tixing = getSharedPreferences("isremiand", 0);
		// The label shows only when more than four days remain and the user has not dismissed it
		// for this exact count. For example, day 10 checks the key "chanjian_tixing_10", which
		// defaults to true.
		boolean tag = chanjian_tixing.getBoolean(tixingkey + day, true);
		if (day > 4 && tag) {
			tixing.setVisibility(View.VISIBLE);
		} else {
			tixing.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.nextday)
	private void nextday(View v) {
		step++;
		getLyrics(step);
	}

	@OnClick(R.id.previousday)
	private void previousday(View v) {
		step--;
		getLyrics(step);
		// Stepping back means a later day exists, so the next button is re-enabled before the
		// response arrives; setdata then sets it again from the server's next flag.
		nextday.setClickable(true);
		nextday.setBackgroundResource(R.drawable.next_btn_pressed);
	}

	@OnClick(R.id.today)
	private void today(View v) {
		step = 0;
		getLyrics(step);
	}


	/**
	 * @param step  上一天前一天
	 */
	public void getLyrics(final int step) {
		// The request parameters use the step argument, not the field, so each request carries the
		// value from the time of the call. The cache key joins step, miyaid and the due date, for
		// example "-2_u1-E". processResult returns false when the JSON yields no Knowledge, so
		// setdata is only called with a non-null entry.
		HttpUtil.doRequest("http://web.app-backend.example/front/knowledge/pregnancy2.htm", new HttpUtil.CachedRequest(
				getApplicationContext(),step+ "_"+miyaid+ "-"+ users.getExpected()) {
			@Override
			protected boolean processResult(String result) throws Exception {
				boolean flag = false;
				knowledge = JsonUtil.fromJson(result, Knowledge.class);
				if ((flag = (knowledge != null))) {
					setdata(knowledge);
				}
				return flag;
			}

			@Override
			protected void processFailed(boolean status) {
				if (status) {
					// The no-network toast appears only when status is true.
					super.toastNoNet();
				}
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				params.put("step", step);
			}
		}, false);
	}

	@OnClick(R.id.tixing)
	private void tixing(View v) {
		showAlertDialog(title);
	}

	public void setdata(Knowledge knowledge) {
		kon_msg1.setText(knowledge.birth);
		// Only today's entry refreshes the reminder label, because setHeader keys its preference
		// on day, which is counted from today.
		if (step == 0) {
			setHeader();
		}

		null_view.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(knowledge.title)) {
			yunzhou.setVisibility(View.VISIBLE);
			yunzhou.setText(knowledge.title);
		} else {
			yunzhou.setVisibility(View.GONE);
		}
		// The server text carries literal backslash-n pairs, which become real newlines. Runs of
		// two or more newlines then collapse to one, so a, backslash-n, backslash-n, b ends up as
		// a, one newline, b.
		String content = knowledge.content.replace("\\n", "\n");
		content = content.replaceAll("[\n]{2,}", "\n");
		text_konwledge.setText(content);
		picurl = knowledge.pic;
		previousday.setText(knowledge.pretext);
		nextday.setText(knowledge.nexttext);
		today.setText(knowledge.today);

		// Each navigation button's clickability and look follow the server's next and pre flags,
		// so clicks past the available range are blocked.
		if (knowledge.next) {
			nextday.setClickable(true);
			nextday.setBackgroundResource(R.drawable.next_btn_pressed);
		} else {
			nextday.setClickable(false);
			nextday.setBackgroundResource(R.drawable.next_n);
		}
		if (knowledge.pre) {
			previousday.setClickable(true);
			previousday.setBackgroundResource(R.drawable.next_btn_pressed);
		} else {
			previousday.setClickable(false);
			previousday.setBackgroundResource(R.drawable.next_n);
		}
		if (picurl != null) {
			displayPic(picurl, false);
		} else {
			displayPic(((ApplicationUtil)getApplication())
					.getConfig().getPic(), true);
		}
	}

	

	public void updatePic(String userpic) {
		// Acts only once an entry picture is set. It then shows userpic with the display config
		// without clearing picurl, so imgClick still opens picurl.
		if (null != picurl) {
			displayPic(userpic, true);
		}
	}

	private void displayPic(String userpic, boolean type) {
		ImageUtils localImageLoader = ((ApplicationUtil)getApplicationContext())
				.getCacheHelper();
		bitmapUtils1 = localImageLoader.getBitmapUtils();
		// type chooses both the display call and which field records the URL: true uses the shared
		// display config and sets userpic, false uses the default display and sets picurl.
		if (type) {
			bitmapUtils1.display(knowledge_pic, userpic,
					localImageLoader.getDisplayConfig());
			this.userpic = userpic;
		} else {
			bitmapUtils1.display(knowledge_pic, userpic);
			picurl = userpic;
		}
	}

	// 封面图片点击事件
	@OnClick(R.id.img_knowledge)
	private void imgClick(View v) {
		ArrayList<String> listUrl = new ArrayList<String>();
		listUrl.add(picurl == null ? userpic : picurl);
		// Opens the pager at index 0 with the single URL and passes day along.
		ImagePagerActivity.show(this, bitmapUtils1, 0,
				listUrl, day);
	}

	private void showAlertDialog(String title) {
		BaseDialog dialog = new BaseDialog(KnowledgeView.this) {

			@Override
			public void setdismiss() {
			}

			@Override
			public void setconfirm() {
			}

			@Override
			public void setcancle() {
				// Only the cancel button stores the dismissal, keyed by the current day count, and
				// hides the label; the confirm and dismiss callbacks change nothing, so the label
				// stays visible.
				dismissDialog();
				chanjian_tixing
						.edit()
						.putBoolean(tixingkey + day, false)
						.commit();
				tixing.setVisibility(View.GONE);
			}
		};
		dialog.setTitle(title);
		// Falls back to a not-available message when no entry has loaded or its notify text is
		// empty.
		if (null == knowledge || null == knowledge.notify
				|| knowledge.notify.length() <= 0) {
			dialog.setContent("对不起，暂时没有获取到这个时间的" + title);
		} else {
			dialog.setContent(knowledge.notify);
		}
		dialog.settv_cancle("我知道了");
		dialog.settv_confirm("继续提醒");
		// Any exception from showing the dialog is printed and otherwise ignored.
		try {
			dialog.showDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in initDate is released here, together with any that the
		// injector registered, before super.onDestroy runs.
		AnnotationInjector.unregisterReceivers(this);
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if ("loginauthok".equals(action)) {
				users = manager.getUser();
				// A login or profile change refetches today (0) with the reloaded user. The step
				// field is reset to today as well.
				step = 0;
				getLyrics(0);
			} else if ("updateuserinfo".equals(action)) {
				users = manager.getUser();
				step = 0;
				getLyrics(0);
			}
		}
	}

}

/*
 * Shows a daily quiz of multiple-choice questions, with previous, today and next buttons to change
 * the day. initData reads the stored user and the intent's miyaid and step. getDate then computes
 * the pregnancy week from the user's expected date and either shows an empty view (under 5 weeks)
 * or starts a JinJieLoader, which answers through handler. The handler stores the questions and
 * shows the current one. MyOnClickListener checks a tapped option against the right letter and
 * shows its analysis; tapping the analysis returns to the question at indexSplash. A receiver
 * registered in onCreate and removed in onDestroy reloads day 0 when the user logs in or updates
 * their info.
 */
package com.zennelio.miya.activity.todayview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.SendShare;
import com.zennelio.miya.bean.JinJieBean;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service2.JinJieLoader;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.ListDialog;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.httputil.NetworkUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.time.DateParseUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class JinJieView extends CommonActivity implements View.OnClickListener {
	/**
	 * indexSplash indexes listBean for the shown question; it grows only on a right answer and is
	 * reset to 0 on every reload. step is decremented by the previous button, incremented by next,
	 * set to 0 by today, and passed to the loader.
	 */
	int indexSplash = 0;
	int step = 0;
	TextView previousday, nextday, today;
	/**
	 * 问题
	 */
	private TextView tv_jinjie_question,textnum;
	/**
	 * 分析
	 */
	private TextView tv_analyse;
	/**
	 * 选项*4
	 */
	TextView tv_jinjie_answer1, tv_jinjie_answer2, tv_jinjie_answer3,
			tv_jinjie_answer4;
	/**
	 * 分析滚动条
	 */
	private ScrollView sv_jinjie_analyse;
	/**
	 * 问题滚动条
	 */
	private ScrollView sv_jinjie_ask;
	/**
	 * 分析视图
	 */
	private LinearLayout ll_analyse;
	/**
	 * 显示对,错
	 */
	private ImageView iv_right_wrong;
	/**
	 * 选项数组
	 */
	private ArrayList<TextView> allTextView;
	/**
	 * 标题
	 */
	@ViewInject(R.id.back_textview_id)
	private TextView mBackTitle;
	// 对象封装questions
	JinJieBean bean;
	/**
	 * Questions of the loaded day, taken from the loader's result; null until a load delivers
	 * some.
	 */
	JinJieBean.Question[] listBean;
	String miyaid;
	JinJieLoader mJinJieServrce;
	
	/**
	 * 孕周不足5周时显示的视图
	 */
	private  ScrollView sv_jinjie_null;
	
	public MyBroadcastReceiver broadcastReceiver;

	private UserDBManager manager = null;
	Users user = null;
	/**
	 * Time of the last accepted share tap, used to drop repeated taps.
	 */
	private long currentTime = 0l;
	
	/**
	 * The stored user's expected date string, re-read on each getDate call and passed to the
	 * loader and the share screen.
	 */
	private String expected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_jinjie);

		/** 分享按钮注解 */
		ViewUtils.inject(this);
		// initView must run before initData, because initData ends in getDate, which uses the
		// scroll views and, through the handler, the option and day views.
		initView();
		initData();
		// 注册
		broadcastReceiver = new MyBroadcastReceiver();
		// The same receiver instance is unregistered in onDestroy.
		registerBoradcastReceiver();

	}

	@OnClick(value = R.id.head_send_share)
	public void onSendShare(View v) {
		long nowTime = System.currentTimeMillis();
		// A tap within 1000 ms of the last accepted one is ignored; for example, a second tap 600
		// ms later opens no dialog.
		if ((nowTime - currentTime) > 1000) {// 两次时间差超过1秒
			currentTime = nowTime;
			ArrayList<String> names = new ArrayList<String>();
			names.add("转发");

			new ListDialog(this, names) {
				@Override
				public void setitemclick(int position) {
					switch (position) {
					case 0:
						// The share payload joins miyaid and step with a comma, for example
						// "abc,-2" after two taps on the previous day.
						new SendShare(JinJieView.this, JinJieView.this.miyaid).sendshareMsg("", "知识进阶", JinJieView.this.miyaid
								+ "," + JinJieView.this.step, JinJieView.this.user.getPic(), 14);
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
		this.registerReceiver(broadcastReceiver, myIntentFilter);
	}

	void initView() {
		tv_jinjie_question = (TextView) findViewById(R.id.tv_jinjie_question);
		textnum = (TextView) findViewById(R.id.tv_textnum_id);
		tv_jinjie_answer1 = (TextView) findViewById(R.id.tv_jinjie_answer1);
		tv_jinjie_answer2 = (TextView) findViewById(R.id.tv_jinjie_answer2);
		tv_jinjie_answer3 = (TextView) findViewById(R.id.tv_jinjie_answer3);
		tv_jinjie_answer4 = (TextView) findViewById(R.id.tv_jinjie_answer4);
		// The options are kept in A to D order so that showView fills option j from answer part j.
		allTextView = new ArrayList<TextView>();
		allTextView.add(tv_jinjie_answer1);
		allTextView.add(tv_jinjie_answer2);
		allTextView.add(tv_jinjie_answer3);
		allTextView.add(tv_jinjie_answer4);

		/**
		 * 选项，解析点击
		 */
		tv_jinjie_answer1.setOnClickListener(new MyOnClickListener());
		tv_jinjie_answer2.setOnClickListener(new MyOnClickListener());
		tv_jinjie_answer3.setOnClickListener(new MyOnClickListener());
		tv_jinjie_answer4.setOnClickListener(new MyOnClickListener());
		/**
		 * 问题，分析滚动条
		 */
		sv_jinjie_ask = (ScrollView) findViewById(R.id.sv_jinjie_ask);
		sv_jinjie_null = (ScrollView) findViewById(R.id.sv_jinjie_null);
		sv_jinjie_analyse = (ScrollView) findViewById(R.id.sv_jinjie_analyse);

		/**
		 * 对 错,图像显示
		 */
		iv_right_wrong = (ImageView) findViewById(R.id.iv_right_wrong);
		/**
		 * 分析,文本信息
		 */
		tv_analyse = (TextView) findViewById(R.id.tv_analyse);
		/**
		 * 分析视图
		 */
		ll_analyse = (LinearLayout) findViewById(R.id.ll_analyse);
		// The analysis panel shares the option listener; its click returns to the question view.
		ll_analyse.setOnClickListener(new MyOnClickListener());

		/** 天进度标题 */
		previousday = (TextView) findViewById(R.id.previousday);
		nextday = (TextView) findViewById(R.id.nextday);
		today = (TextView) findViewById(R.id.today);

		previousday.setOnClickListener((android.view.View.OnClickListener) this);
		nextday.setOnClickListener((android.view.View.OnClickListener) this);
		today.setOnClickListener((android.view.View.OnClickListener) this);
		 // Next starts disabled until a loaded result says another day follows.
		 nextday.setBackgroundResource(R.drawable.next_n);
		 nextday.setClickable(false);


	}

	public void initData() {
		mBackTitle.setText(R.string.knowledge);
		// 数据库的单例模式
		manager = ((ApplicationUtil) getApplicationContext()).getDBManager(UserDBManager.class);
		user = manager.getUser();
		expected = user.getExpected();

		miyaid = getIntent().getStringExtra("miyaid");
		step = getIntent().getIntExtra("step", 0);
		// A missing or empty miyaid extra falls back to the stored user's own id.
		if(TextUtils.isEmpty(miyaid)) {
			miyaid = user.getMiyaid();
		}
			getDate(step, miyaid);

	}

	@OnClick(value = R.id.back_layout_id)
	public void backMain(View v) {
		this.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	public void getDate(int step, String miyaid) {

		try {
			// Read again from the database on each call so that a user info update is picked up.
			expected = manager.getUser().getExpected();

			if (!StringUtil.isEmpty(expected)) {
				java.util.Date format = DateParseUtil.parse(expected, false);
				boolean boo = DateUtil.isPregnant(format);
				// The week check runs only when an expected date exists and isPregnant is true;
				// otherwise the questions load without it.
				if (boo) {
					String time = expected;
					/**
					 * 设置孕期
					 */
					String expect = null;
					if (time != null && !"null".equals(time) && JSONObject.NULL != time) {

						Long curtime = System.currentTimeMillis();

						// expected is read as seconds since the epoch and scaled to milliseconds
						// before the current time is subtracted; day counts the whole days until
						// that date, truncated toward zero.
						long expectedTime = Long.valueOf(time);
						Long l = (expectedTime * 1000) - curtime;
						int day = (int) (l / 1000 / 60 / 60 / 24);

						int count = 0;
						// count is the day of a 280-day term. For example, 100 days left gives
						// 280-100-1=179, then 179/7+1=26 and 179%7=4, giving "26周4天". A count of
						// 182, a multiple of 7, gives "26周7天", and a count under 8 gives "1周" plus
						// the count.
						if (day > 0) {
							count = 280 - day - 1;
						} else {
							count = 280 - day;
						}

						if (count < 8) {
							expect = 1 + "周" + count + "天";
						} else {
							if (count % 7 == 0) {
								expect = count / 7 + "周" + "7" + "天";
							} else {
								expect = count / 7 + 1 + "周" + "" + count % 7 + "天";
							}
						}

					} else {
						expect = "未设置孕期";
					}
					// 调整
					int index = expect.indexOf("周");
					int week = -1;
					if (index != -1) {
						week = Integer.valueOf(expect.substring(0, index));
					}

					if (week < 5) {// 不足5周,显示无数据的视图
						sv_jinjie_ask.setVisibility(View.GONE);
						sv_jinjie_null.setVisibility(View.VISIBLE);
						return;
					}
					sv_jinjie_ask.setVisibility(View.VISIBLE);
					sv_jinjie_null.setVisibility(View.GONE);
				}
				// A new loader is created for each call, and its results arrive on handler.
				mJinJieServrce = new JinJieLoader(handler, this.getApplicationContext());
				mJinJieServrce.loadJinJie(step, miyaid, expected);

			} else {
				mJinJieServrce = new JinJieLoader(handler, this.getApplicationContext());
				mJinJieServrce.loadJinJie(step, miyaid, expected);
			}

		} catch (Exception e) {
			// Any failure here, such as a non-numeric expected value making Long.valueOf throw, is
			// only printed and leaves the views as they were.
			e.printStackTrace();
		}
	}

	/**
	 * 设置分析的视图
	 */
	public void setAnswerView() {

		// Reads indexSplash before addindex2 advances it, which is why the right-answer branches
		// call this method first.
		tv_analyse.setText("分析：" + listBean[indexSplash].analysis);
		sv_jinjie_analyse.setVisibility(View.VISIBLE);
		sv_jinjie_ask.setVisibility(View.GONE);
	}

	public void addindex() {
		// Wrong answer: indexSplash stays the same, so the same question is shown again after the
		// analysis; its 1-based number is shown with the wrong mark.
		textnum.setText("" + (indexSplash + 1));
		iv_right_wrong.setBackgroundResource(R.drawable.cuo_03);
	}

	public void addindex2() {
		iv_right_wrong.setBackgroundResource(R.drawable.dui_05);
		// Right answer: indexSplash advances, and showing the new index keeps the same 1-based
		// number on screen; for example, index 2 becomes 3 and "3" is shown.
		indexSplash++;
		textnum.setText("" + indexSplash);
	}

	protected void showView(int i) {

		boolean isNetwork = NetworkUtil.isNetworkAvailable(getApplicationContext());
		// With no questions, the no-data toast appears only when offline; when online the method
		// returns silently.
		if (listBean == null || listBean.length == 0) {
			if (!isNetwork) {
				Toast.makeText(getApplicationContext(), "没有数据", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		textnum.setText((i+1)+"");
		String temp = listBean[i].answer;
		if (temp == null || "".equals(temp)) {
			return;
		}

		// Options are split on either the ASCII or the full-width semicolon; for example,
		// "A.x;B.y；C.z" gives 3 parts, so option 3 is shown and option 4 hidden.
		String[] str = temp.split("[;；]");
		if (str.length == 1) {
			str = temp.split("[；;]");
		}

		int count = str.length;
		// A count other than 2, 3 or 4 leaves options 3 and 4 as they were; options 1 and 2 are
		// never hidden here.
		if (count == 3) {
			tv_jinjie_answer3.setVisibility(View.VISIBLE);
			tv_jinjie_answer4.setVisibility(View.INVISIBLE);
		} else if (count == 2) {
			tv_jinjie_answer4.setVisibility(View.INVISIBLE);
			tv_jinjie_answer3.setVisibility(View.INVISIBLE);
		} else if (count == 4) {
			tv_jinjie_answer4.setVisibility(View.VISIBLE);
			tv_jinjie_answer3.setVisibility(View.VISIBLE);
		}
		
		// Empty question text brings a server-error toast and leaves the previous question and
		// options on screen.
		if ("".equals(listBean[i].advanced)) {
			Toast.makeText(getApplicationContext(), "服务器出错啦！", Toast.LENGTH_SHORT).show();
		}else{
			tv_jinjie_question.setText(listBean[i].advanced);

			// Because of the count <= 4 guard, an answer with more than four parts fills no
			// option.
			for (int j = 0; j < count; j++) {
				if (count <= 4)
					allTextView.get(j).setText(str[j].trim());
			}
		}
	}

	/**
	 * Created with the activity, so it handles messages on that thread. 10016111 carries a loaded
	 * JinJieBean, and 214329 reports a failed load.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10016111:
				JinJieBean result = (JinJieBean) msg.obj;
				if (result != null) {
					previousday.setText(result.pretext);
					nextday.setText(result.nexttext);
					today.setText(result.today);
					// The result's next and pre flags set both the look and the clickability of
					// the day buttons.
					if(result.next){
						nextday.setBackgroundResource(R.drawable.next_btn_pressed);
						nextday.setClickable(true);
					}else{
						nextday.setBackgroundResource(R.drawable.next_n);
						nextday.setClickable(false);
					}
					if(result.pre){
						previousday.setBackgroundResource(R.drawable.next_btn_pressed);
						previousday.setClickable(true);
					}else{
						previousday.setBackgroundResource(R.drawable.next_n);
						previousday.setClickable(false);
					}
					listBean = result.questions;
					// Re-enables options a failed load disabled; showView still runs when the list
					// is null and then at most shows a toast.
					if (listBean != null) {
						tv_jinjie_answer1.setClickable(true);
						tv_jinjie_answer2.setClickable(true);
						tv_jinjie_answer3.setClickable(true);
						tv_jinjie_answer4.setClickable(true);
					}
					
					showView(indexSplash);
				}
				break;
			
			
			case 214329:
				tv_jinjie_answer1.setClickable(false);
				tv_jinjie_answer2.setClickable(false);
				tv_jinjie_answer3.setClickable(false);
				tv_jinjie_answer4.setClickable(false);
				Toast.makeText(getApplicationContext(), "数据加载错误", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	Long curtime = System.currentTimeMillis()/1000;
	/**
	 * 点击事件，根据答案区分操作,是否跳转到解析
	 * 
	 */

	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (listBean == null || listBean.length == 0) {
				Toast.makeText(getApplicationContext(), "数据错误", Toast.LENGTH_SHORT).show();
				return;
			}
			// 如果索引等于数据列表长度时，点击屏幕跳转到结束页面
			if (indexSplash == listBean.length) {
				indexSplash = 0;
				Intent iSharePage = new Intent(JinJieView.this, ShareActivity.class);
				iSharePage.putExtra("index", listBean.length);
				iSharePage.putExtra("expected", expected);
				iSharePage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(iSharePage);
				return;
			}
			// canswer holds the right option's letter, with A to D matching options 1 to 4.
			String answer = listBean[indexSplash].canswer;
			if (answer == null) {
				Toast.makeText(getApplicationContext(), "数据错误", Toast.LENGTH_SHORT).show();
				return;
			}

			switch (view.getId()) {
			case R.id.tv_jinjie_answer1:
				if (answer.equals("A")) {
					setAnswerView();
					addindex2();
				} else {
					addindex();
					setAnswerView();
				}
				break;
			case R.id.tv_jinjie_answer2:
				if (answer.equals("B")) {
					setAnswerView();
					addindex2();
				} else {
					addindex();
					setAnswerView();
				}
				break;
			case R.id.tv_jinjie_answer3:
				if (answer.equals("C")) {
					setAnswerView();
					addindex2();
				} else {
					addindex();
					setAnswerView();
				}
				break;
			case R.id.tv_jinjie_answer4:
				if (answer.equals("D")) {
					setAnswerView();
					addindex2();
				} else {
					addindex();
					setAnswerView();
				}
				break;
			case R.id.ll_analyse:
				// Returns to the question at the current indexSplash: the next one after a right
				// answer, the same one after a wrong answer.
				sv_jinjie_analyse.setVisibility(View.GONE);
				sv_jinjie_ask.setVisibility(View.VISIBLE);
				showView(indexSplash);
				break;
			default:
				break;

			}
		}

	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("loginauthok".equals(action) || "updateuserinfo".equals(action)) {
				// This reloads today on login or a user info change, starting at its first
				// question.
				step = 0;
				indexSplash = 0;
				getDate(step, miyaid);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Receivers held by AnnotationInjector are released first, then the one registered in
		// onCreate, before the activity is torn down.
		AnnotationInjector.unregisterReceivers(this);
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with the same slide animation as the title back button and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.previousday:				
				// Moves one day back and restarts at that day's first question.
				step--;
				indexSplash=0;
				getDate(step, miyaid);
				break;
			case R.id.today:				
				step=0;
				indexSplash=0;
				getDate(step, miyaid);
				// Next is disabled at once for today; the loaded result then sets it again.
				nextday.setBackgroundResource(R.drawable.next_n);
				nextday.setClickable(false);
				break;
			case R.id.nextday:
				// Moves one day forward; this is reachable only while the last result allowed
				// next.
				step++;
				indexSplash=0;
				getDate(step, miyaid);
				break;
			default:
				break;
		}
	}

}

/*
 * Shows a six-week sign-in calendar and lets the user sign in for today. onCreate builds 42 date
 * cells keyed by "MM-dd", then getsigndate fetches the signed days, marks the matching cells,
 * shows streak badges and sets the sign button state. userSign posts a sign-in and, on status "1",
 * calls getsigndate(true) to refresh. Both requests are made through HttpUtil callbacks, and the
 * grid, badges and button are updated from those callbacks.
 */
package com.zennelio.miya.activity.mi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.SDate;
import com.zennelio.miya.bean.SignDate;
import com.zennelio.miya.bean.SignResult;
import com.zennelio.miya.myview.CustomGridView;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.pojo.RedPoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignActivity extends CommonActivity {

	@ViewInject(R.id.sigredpoint_state)
	@RedPoint("sign")
	private View sigredpoint_state;

	@ViewInject(R.id.continu7)
	ImageView continu7;
	@ViewInject(R.id.continu15)
	ImageView continu15;
	@ViewInject(R.id.continu30)
	ImageView continu30;

	@ViewInject(R.id.mysignGridview)
	CustomGridView gridView;

	@ViewInject(R.id.today_sign)
	TextView today_sign;
	
	Config config;

	@SuppressLint("SimpleDateFormat")
	final static DateFormat df = new SimpleDateFormat("MM-dd");
	CalendarAdapter calendarAdapter;
	SignDate signDate;
	SignResult signResult;
	List<SDate> calendarList = new ArrayList<SDate>();
	/**
	 * Holds the same SDate objects as calendarList, so marking a cell signed through the map
	 * changes what the adapter draws.
	 */
	Map<String, SDate> map = new HashMap<String, SDate>();
	
	int day = 0;
	String today;
	String miyaid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_sign_layout);
		AnnotationInjector.injectViews(this);
		calendarAdapter = new CalendarAdapter();
		gridView.setAdapter(calendarAdapter);
		initData();
		// Must run before getsigndate, whose callback looks up today and the signed days in map.
		geCalendartlist();
		calendarAdapter.notifyDataSetChanged();
		getsigndate(false);
	}

	private void initData() {

		miyaid = getIntent().getStringExtra("miyaid");
		
	}

	@OnClick(R.id.image_back)
	private void mback(View v) {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@OnClick(R.id.today_sign)
	public void onClickAt(View v) {
		userSign();
	}

	private List<SDate> geCalendartlist() {
		Calendar cal = Calendar.getInstance();
		today = df.format(cal.getTime());
		// month is the "MM" part of today, e.g. "03" from "03-17".
		month = today.substring(0, today.indexOf('-'));
		int i = cal.get(Calendar.DAY_OF_WEEK);
		// Steps back i - 1 days to this week's Sunday (DAY_OF_WEEK counts Sunday as 1), then 35
		// more. On a Wednesday, i = 4, so it goes back 38 days; the 42 cells then end on this
		// week's Saturday, which keeps today in the last row.
		cal.add(Calendar.DAY_OF_MONTH, 0 - (i + 35 - 1));
		for (int c = 0; c < 42; c++) {
			SDate sdate = new SDate();
			int k = cal.get(Calendar.DAY_OF_MONTH);
			sdate.date = String.valueOf(k);
			sdate.time = df.format(cal.getTime());
			sdate.sign = false;
			calendarList.add(sdate);
			map.put(sdate.time, sdate);
			cal.add(Calendar.DATE, 1);
		}
		return calendarList;
	}

	private void userSign() {
		final String url = "http://service.example/front/user/sign.htm";
		HttpUtil.doRequest(url, new CachedRequest(getApplicationContext(),
				false) {

			@Override
			protected void processFailed(boolean isNetWorkError) {
				if (isNetWorkError) {
					this.toastNoNet();
				}
			}

			@Override
			protected boolean processResult(String content) throws Exception {

				signResult = JsonUtil.fromJson(content, SignResult.class);
				// Status "1" disables the button, clears the reminder and reloads with s = true so
				// the signed style is applied. Status "2" applies the signed style without
				// reloading. Any other status changes nothing.
				if ("1".equals(signResult.status)) {
					today_sign.setClickable(false);
					getMyApplication().getRemind().clearParam(getMyApplication(), "sign");
					getsigndate(true);
				} else if ("2".equals(signResult.status)) {
					today_sign.setTextColor(Color.WHITE);
					today_sign.setBackgroundResource(R.drawable.signed);
					today_sign.setClickable(false);
					getMyApplication().getRemind().clearParam(getMyApplication(), "sign");
				}
				return true;
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				Log.i("签到--url--->", url + params.toString());
			}
		}, false);
	}

	final void getsigndate(final boolean s) {

		String url = "http://service.example/front/user/signdate.htm";
		HttpUtil.doRequest(url, new CachedRequest(getApplicationContext(),
				false) {

			@Override
			protected void processFailed(boolean isNetWorkError) {
				if (isNetWorkError) {
					this.toastNoNet();
				}
			}

			@Override
			protected boolean processResult(String content) throws Exception {
				signDate = JsonUtil.fromJson(content,
						SignDate.class);

				for (int i = 0; i < signDate.days.length; i++) {
					// Signed days outside the grid find no cell and are skipped.
					SDate sdate = map.get(df.format(signDate.days[i]));
					if (sdate != null) {
						sdate.sign = true;
					}
				}
				// Example: a total of 20 shows the 7-day and 15-day badges. Below 7, only continu7
				// is touched, so the other two keep their layout visibility.
				if (signDate.total < 7) {
					continu7.setVisibility(View.GONE);
				} else if (signDate.total < 15) {
					continu7.setVisibility(View.VISIBLE);
				} else if (signDate.total < 30) {
					continu7.setVisibility(View.VISIBLE);
					continu15.setVisibility(View.VISIBLE);
				} else {
					continu7.setVisibility(View.VISIBLE);
					continu15.setVisibility(View.VISIBLE);
					continu30.setVisibility(View.VISIBLE);
				}
				calendarAdapter.notifyDataSetChanged();
				Integer sign = getMyApplication().getRemind().getSign();

				// map.get(today) is never null, because today is always in the grid. The button is
				// enabled only on an initial load with today unsigned and no stored sign value,
				// and that case stores 0. After a sign-in, or when no stored value exists, the
				// button is shown as signed. On an initial load with a stored value, the button is
				// left unchanged.
				if (!s && !map.get(today).sign && (sign == null)) {
					 getMyApplication().getRemind().setValue(getMyApplication(), "sign", 0);
					today_sign.setBackgroundResource(R.drawable.sign_pressed);
					today_sign.setClickable(true);
				} else if (sign == null || s) {
					today_sign.setTextColor(Color.WHITE);
					today_sign.setBackgroundResource(R.drawable.signed);
					today_sign.setClickable(false);
				}
				return true;
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
			}
		}, false);
	}

	class ViewHolder {
		TextView textView;
	}

	private String month;

	class CalendarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return calendarList.size();
		}

		@Override
		public Object getItem(int position) {
			return calendarList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse their ViewHolder from the tag, so findViewById runs once per
			// inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.calendar_item, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.calendar_t);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SDate sDate = calendarList.get(position);
			holder.textView.setText(sDate.date);

			// Days from other months get light grey text whether signed or not. Current-month days
			// get white text on the signed background, or dark grey text on white.
			boolean ism = sDate.time.startsWith(month);
			if (sDate.sign) {
				holder.textView.setTextColor(ism ? Color.WHITE : Color.LTGRAY);
				holder.textView.setBackgroundResource(R.drawable.calendar_t_s);
			} else {
				holder.textView.setTextColor(ism ? 0xFF555555: Color.LTGRAY);
				holder.textView.setBackgroundColor(Color.WHITE);
			}

			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases injector-registered receivers before the base teardown.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

}

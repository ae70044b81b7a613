/*
 * Builds the header at the top of the mama-circle feed: initheadview inflates the layout, finds
 * its views, wires clicks and loads the avatar, name, due-date badge, background and mention
 * counter. The constructor takes its image loader and round callback from the activity's cache
 * helper, so the activity's applicationUtil must already be set. The background comes from a
 * configured app-wide image and then from a per-user server image, whose URL is kept in
 * backgroundPic for updateBackground. updateExcepted, updatePic and updateBackground refresh parts
 * later, but only after initheadview has assigned the views.
 */
package com.zennelio.miya.activity.mama;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.httputil.NetworkUtil;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

import org.json.JSONObject;

public class HeadView {

	ApplicationUtil applicationUtil;
	public BitmapUtils bitmapUtils;
	public DefaultBitmapLoadCallBack<ImageView> roundCallback;
	public ImageUtils utils;
	MamaQuanActivity activity;
	Context context;
	ImageView mypic;
	public TextView newsnum;
	public ImageView newspic;
	private OnClickListener clickListener;
	public EditText keyword;
	public TextView hot, all, search;
	public ImageView bgImage, newsText;
	private View headview;
	public LinearLayout newslin, layout;
	public RelativeLayout mSearchLayout;
	private TextView username;
	/**
	 * Set by the user-background response in initheadviewbg and read by updateBackground; stays
	 * null until that response arrives.
	 */
	public String backgroundPic;
	private TextView mBirthText;

	public HeadView(Context context, OnClickListener clickListener, MamaQuanActivity activity) {
		this.context = context;
		this.activity = activity;
		this.clickListener = clickListener;
		applicationUtil = activity.applicationUtil;
		utils = activity.applicationUtil.getCacheHelper();
		bitmapUtils = utils.getBitmapUtils();
		roundCallback = utils.getRoundCallback();
	}

	/**
	 * Returns null until initheadview has run.
	 */
	public View getheadview() {
		return headview;
	}

	@SuppressWarnings("deprecation")
	public void initheadview(String pic, final String excepted) {
		// Every view lookup below depends on this inflation, so initheadview must run before any
		// update method or getheadview is used.
		headview = LinearLayout.inflate(context, R.layout.mamaquanheadview, null);
		layout = (LinearLayout) headview.findViewById(R.id.search_lin);
		mSearchLayout = (RelativeLayout) headview.findViewById(R.id.search_layout);
		username = (TextView) headview.findViewById(R.id.uername);
		all = (TextView) headview.findViewById(R.id.group_1);
		hot = (TextView) headview.findViewById(R.id.group_2);
		search = (TextView) headview.findViewById(R.id.group_3);
		keyword = (EditText) headview.findViewById(R.id.edit_kegword);
		// mBirthText and username must be looked up before the updateExcepted call below, which
		// writes to both.
		mBirthText = (TextView) headview.findViewById(R.id.birth);
		// Drawable alpha runs 0 to 255, so 100 leaves the search bar background about 39% opaque.
		mSearchLayout.getBackground().setAlpha(100);

		newsText = (ImageView) headview.findViewById(R.id.news_text);
		// The name shown here is overwritten with the same config name further down, after the
		// click handlers are wired.
		updateExcepted(pic, excepted, applicationUtil.getConfig().getName());

		all.setOnClickListener(clickListener);
		hot.setOnClickListener(clickListener);
		search.setOnClickListener(clickListener);
		mypic = (ImageView) headview.findViewById(R.id.headerusericon);
		bgImage = (ImageView) headview.findViewById(R.id.diaryheaderbg);
		newslin = (LinearLayout) headview.findViewById(R.id.neslin);
		newspic = (ImageView) headview.findViewById(R.id.newspic);
		newslin.getBackground().setAlpha(100);
		newsnum = (TextView) headview.findViewById(R.id.newsnum);
		newslin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the mentions screen also hides the counter and clears the stored "diary"
				// reminder, so the badge stays hidden when the user returns.
				Intent intent = new Intent(context, AtMineStateActivity.class);
				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				activity.startActivity(intent);
				newsnum.setVisibility(View.GONE);
				newspic.setVisibility(View.GONE);
				newsText.setVisibility(View.VISIBLE);
				activity.applicationUtil.getRemind().clearParam(activity.applicationUtil, "diary");
			}
		});
		mypic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonageStateActivity.class);
				intent.putExtra("miyaid", applicationUtil.getConfig().getUsername());
				intent.putExtra("nickname", applicationUtil.getConfig().getName());
				intent.putExtra("pic", applicationUtil.getConfig().getPic());
				intent.putExtra("self", true);
				// excepted is the value passed to initheadview and is not updated if
				// updateExcepted later receives a newer one.
				intent.putExtra("excepted", excepted);

				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				activity.startActivity(intent);
			}
		});
		username.setText(applicationUtil.getConfig().getName());
		String mypic;
		// A null pic falls back to the picture stored in the user config.
		if (pic == null) {
			mypic = applicationUtil.getConfig().getPic();
		} else {
			mypic = pic;
		}
		updatePic(mypic);
		// Runs last because initBackground writes to newsnum, newspic and newsText, which are only
		// assigned above.
		initBackground(bgImage);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
	public void updateExcepted(String pic, String excepted, String name) {
		try {
			Resources res = context.getResources();
			// An empty excepted skips date formatting and shows the fixed pregnancy-preparation
			// text with the gestation sign.
			if (!StringUtil.isEmpty(excepted)) {
				// A non-numeric excepted makes Long.valueOf throw; the catch below prints it and
				// leaves the badge unchanged, while the name update after the try still runs.
				String exceptedStr = DateUtil.formatTimestamp((Long.valueOf(excepted)));
				Drawable drawable;
				// The exact born-today text, or any text without the two-character 宝宝 prefix, gets
				// the gestation sign and circle background; other 宝宝-prefixed text gets the baby
				// sign.
				if (exceptedStr.equals("宝宝今天出生") || !exceptedStr.startsWith("宝宝")) {
					drawable = res.getDrawable(R.drawable.gestaion_sign);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					mBirthText.setCompoundDrawables(drawable, null, null, null);
					mBirthText.setBackgroundResource(R.drawable.baby_circlebg);
					// substring(2) drops the first two characters, the prefix in the 宝宝 case; text
					// shorter than two characters throws into the catch.
					mBirthText.setText(exceptedStr.substring(2, exceptedStr.length()));
				} else {
					drawable = res.getDrawable(R.drawable.baby_sign);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					mBirthText.setCompoundDrawables(drawable, null, null, null);
					mBirthText.setBackgroundResource(R.drawable.gestation_bg);
					mBirthText.setText(exceptedStr.substring(2, exceptedStr.length()));
				}
			} else {
				Drawable drawable = res.getDrawable(R.drawable.gestaion_sign);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				mBirthText.setCompoundDrawables(drawable, null, null, null);
				mBirthText.setBackgroundResource(R.drawable.baby_circlebg);
				mBirthText.setText("备孕中");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty or null name keeps whatever username already shows.
		if (!TextUtils.isEmpty(name)) {
			username.setText(name);
		}
	}

	private void initBackground(ImageView bgImage) {
		String mum_bg = activity.applicationUtil.getAppConfig().getStringValue("mama_bg");
		// The configured image is loaded only when the "mama_bg" key exists and a network is
		// available; the per-user request below can then replace it on the same view.
		if (mum_bg != null && NetworkUtil.isNetworkAvailable(context)) {
			bitmapUtils.display(bgImage, mum_bg);
		}
		initheadviewbg();
		bgImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.mMumHeadBgPopup.showPopup(activity.popupWindow);
			}
		});
		Integer newsnums = activity.applicationUtil.getRemind().getDiary();
		// A missing or zero reminder count shows the plain news icon; any other count shows the
		// number and loads the picture for the latest mention.
		if (newsnums == null || newsnums == 0) {
			newsnum.setVisibility(View.GONE);
			newspic.setVisibility(View.GONE);
			newsText.setVisibility(View.VISIBLE);
		} else {
			newsText.setVisibility(View.GONE);
			newsnum.setVisibility(View.VISIBLE);
			newspic.setVisibility(View.VISIBLE);
			newsnum.setText(String.valueOf(newsnums));
			setnewsInfo();
		}
	}

	/**
	 * Posts the user's miyaid and puts the returned "pic" URL into newspic with the round
	 * callback. A JSON null comes back from getString as the text "null", which is skipped.
	 * processFailed is empty, so on failure the icon keeps its current image.
	 */
	public void setnewsInfo() {
		final String url = "http://app-server.example/front/diary/atpic.htm";
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(context, false) {
			@Override
			protected boolean processResult(String result) throws Exception {
				JSONObject json = new JSONObject(result);
				String urlpic = json.getString("pic");
				if (!"null".equals(urlpic)) {
					String picurl = urlpic;
					bitmapUtils.display(newspic, picurl, roundCallback);
				}
				return true;
			}

			@Override
			protected void processFailed(boolean toastNoNet) {
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", applicationUtil.getConfig().getUsername());
				Log.i("加载妈妈圈提醒头像----》", url + params.toString());
			}
		}, false);
	}

	private void initheadviewbg() {
		final String url = "http://app-server.example/front/diary/userbg.htm";
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(context, false) {
			@Override
			protected boolean processResult(String result) throws Exception {
				JSONObject json = new JSONObject(result);
				// Stored even when it is the text "null", which updateBackground then treats as no
				// image.
				backgroundPic = json.getString("url");
				if (!"null".equals(backgroundPic)) {
					utils.getBitmapUtils(activity).display(bgImage, backgroundPic);
				}
				return true;
			}

			@Override
			protected void processFailed(boolean toastNoNet) {

			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", applicationUtil.getConfig().getUsername());
			}
		}, false);
	}

	public void updatePic(String url) {
		bitmapUtils.display(mypic, url, roundCallback);
	}

	/**
	 * Re-shows the per-user background if one was received; before that response, or when it was
	 * empty or "null", the bundled default image is used.
	 */
	public void updateBackground() {
		if (backgroundPic != null && !"".equals(backgroundPic) && !"null".equals(backgroundPic)) {
			utils.getBitmapUtils(activity).display(bgImage, backgroundPic);
		} else {
			bgImage.setImageResource(R.drawable.mamaquan_head_bg);
		}
	}
}

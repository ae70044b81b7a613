/*
 * Builds a header view showing a user's level, coin total and next-level figures, filled from one
 * server request. The constructor inflates the layout, looks up the child views and shows a
 * loading dialog, then starts the request. The request callbacks later write into those same view
 * fields and cancel the dialog, so the views must exist before getLevelInfo runs. Callers take the
 * finished view from getView and attach it themselves.
 */
package com.zennelio.miya.activity.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Level;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class MyTitleView {

	private Context mContext = null;

	private Activity mActivity;

	private View mMyTitleView = null;

	TextView mGrade = null;
	TextView mMibiCount = null;
	TextView mNextGold = null;
	TextView mNextGoldPoor = null;

	LinearLayout mNextGoldLayout = null;
	LinearLayout mNextGoldPoorLayout = null;

	View mNextLine = null;
	View mNextPoorLine = null;

	String miyaid;

	Dialog dialog;

	public MyTitleView(Context context, Activity activity, String miyaid) {
		mContext = context;
		mActivity = activity;
		this.miyaid = miyaid;

		initView();
		getLevelInfo();
	}

	/**
	 * Returns the view inflated in the constructor. It was inflated with a null root, so it has no
	 * parent until the caller adds it to a layout.
	 */
	public View getView() {
		return mMyTitleView;
	}

	private void initView() {
		mMyTitleView = LayoutInflater.from(mContext).inflate(
				R.layout.my_title_view, null);

		mGrade = (TextView) mMyTitleView.findViewById(R.id.grade);
		mMibiCount = (TextView) mMyTitleView.findViewById(R.id.mibi_count);
		mNextGold = (TextView) mMyTitleView.findViewById(R.id.next_gold);
		mNextGoldPoor = (TextView) mMyTitleView
				.findViewById(R.id.next_gold_poor);

		mNextGoldLayout = (LinearLayout) mMyTitleView
				.findViewById(R.id.next_gold_layout);
		mNextGoldPoorLayout = (LinearLayout) mMyTitleView
				.findViewById(R.id.next_gold_poor_layout);

		mNextLine = mMyTitleView.findViewById(R.id.next_line);
		mNextPoorLine = mMyTitleView.findViewById(R.id.next_poor_line);

		// The loading dialog is shown here and is cancelled in processResult or processFailed. show() is
		// wrapped because it can throw when the activity's window is no longer valid. The
		// exception is only logged.
		dialog = DialogUtil.createLoadingDialog(mContext, mActivity, "");
		try {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cached request is keyed by the endpoint path joined with miyaid, so different users do
	 * not share a key. The final false is passed through to HttpUtil.doRequest unchanged.
	 */
	private void getLevelInfo() {
		final String httpUrlPrefix = "http://web.server.example/";
		final String httpUrl = "front/user/level/info.htm";

		HttpUtil.doRequest(httpUrlPrefix + httpUrl,
				new HttpUtil.CachedRequest(mActivity, httpUrl + miyaid) {
					@Override
					protected boolean processResult(String result)
							throws Exception {
						JSONObject json = new JSONObject(result);
						Level level = JsonUtil.fromJson(json, Level.class);
						// At level 10 the two next-gold rows and their divider lines are hidden.
						// The next-gold values are still written into the hidden views below.
						if (level.level == 10) {
							mNextGoldLayout.setVisibility(View.GONE);
							mNextGoldPoorLayout.setVisibility(View.GONE);

							mNextLine.setVisibility(View.GONE);
							mNextPoorLine.setVisibility(View.GONE);
						}
						mGrade.setText(String.valueOf(level.level));
						mMibiCount.setText(String.valueOf(level.sumGold));
						mNextGold.setText(String.valueOf(level.nextGold));
						mNextGoldPoor.setText(String
								.valueOf(level.nextGoldPoor));
						// On success the dialog is cancelled after all four fields are filled.
						try {
							if (dialog.isShowing()) {
								dialog.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}

					@Override
					protected void processFailed(boolean isConnectError) {
						// Only connection errors show the no-network toast; other failures just
						// close the dialog.
						if (isConnectError) {
							super.toastNoNet();
						}
						try {
							if (dialog.isShowing()) {
								dialog.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						// miyaid is sent as a request parameter as well as being part of the cache
						// key.
						params.put("miyaid", miyaid);
					}
				}, false);
	}
}

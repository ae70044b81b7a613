/*
 * Lets the user search the mama-circle feed by keyword and opens a result screen for what is
 * found. A non-empty keyword disables the search button, shows a loading dialog and sends a
 * request whose endpoint depends on whether groupids came in the intent. A non-empty parsed list
 * goes to SearchMumCircleResultActivity with the keyword, groupids and isDeleteDiary flag; an
 * empty list only shows a toast. The button is enabled again on both the success and failure
 * paths, and tapping the surrounding layout closes the screen.
 */
package com.zennelio.miya.activity.mama;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

public class SearchMumCircleActivity extends Activity {

	@ViewInject(R.id.bt_search)
	Button mSearchButton;
	@ViewInject(R.id.search_keyword)
	EditText search_keyword;
	@ViewInject(R.id.parent_layout)
	private LinearLayout mParentlayout;
	String groupids, miyaid;
	public String keyword;
	public Dialog dialog;
	/**
	 * Read from the intent and passed on unchanged to the result screen.
	 */
	public boolean isDeleteDiary = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchgroup_activity);
		ViewUtils.inject(this);
		initView();
		initDate();
	}

	@SuppressWarnings("deprecation")
	public void initView() {
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
		search_keyword.requestFocus();
		// An alpha of 50 out of 255 leaves the backdrop about 20% opaque.
		mParentlayout.getBackground().setAlpha(50);
		search_keyword.setHint(R.string.search_hint);
	}

	public void initDate() {
		groupids = this.getIntent().getStringExtra("groupids");
		miyaid = this.getIntent().getStringExtra("miyaid");
		// Defaults to false when the caller does not pass the extra.
		isDeleteDiary = this.getIntent().getBooleanExtra("isDeleteDiary", false);
	}

	@OnClick(R.id.bt_search)
	private void search(View view) {
		// An empty field does nothing; the button stays clickable.
		if (!TextUtils.isEmpty(search_keyword.getText().toString())) {
			// Blocks repeat requests until disposed or processFailed enables the button again.
			mSearchButton.setClickable(false);
			search();
		} 
	}
	@OnClick(R.id.parent_layout)
	private void onContentClick(View view) {
		finish();
	}
	private void search() {
		
		// The keyword is captured when the request starts. The result screen gets this same
		// keyword.
		keyword = search_keyword.getText().toString();
		try {
			// Exceptions from showing the dialog are swallowed so the request is still sent.
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
		}
		getdetail(true, null, null);
	}

	@SuppressWarnings("unchecked")
	final boolean disposed(String result) {
		try {
			mSearchButton.setClickable(true);
			ArrayList<MamaQuanDetail> dataList = JsonUtil.parseList(result, MamaQuanDetail.class);
			if (dataList != null && dataList.size() > 0) {
				Intent intent = new Intent(this, SearchMumCircleResultActivity.class);
				intent.putExtra("circleList", dataList);
				intent.putExtra("groupids", groupids);
				intent.putExtra("isDeleteDiary", isDeleteDiary);
				intent.putExtra("keyword", keyword);
				intent.putExtra("targetClassName", SearchMumCircleActivity.class.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				return true;
			} else {
				Toast.makeText(getApplicationContext(), "未搜索到符合条件的妈妈圈动态", Toast.LENGTH_SHORT).show();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void getdetail(boolean toastNoNet, final String lastId, final PullToRefreshView1 pulldownlist) {
		String url;
		// No groupids selects the general list endpoint; otherwise the group endpoint is used, and
		// groupids is also sent as a parameter.
		if (groupids == null) {
			url = "http://app-server.example/front/diary/list1.htm";
		} else {
			url = "http://app-server.example/front/diary/group1.htm";
		}
		final String urls = url;
		HttpUtil.doRequest(urls, new HttpUtil.CachedRequest(this, false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The return value of disposed is ignored; processResult always reports true.
				disposed(result);
				return true;
			}

			@Override
			protected void processFailed(boolean toastNoNet) {
				mSearchButton.setClickable(true);
				boolean showing = false;
				try {
					if (dialog != null) {
						showing = dialog.isShowing();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog is cancelled only if it was found showing, and any error while
				// cancelling is ignored.
				if (showing) {
					try {
						dialog.cancel();
					} catch (Exception e1) {
					}
				}
				if (toastNoNet) {
					toastNoNet();
				}

			}

			@Override
			protected void initParams(Map<String, Object> params) {
				// Empties the map before the keys below are added; null lastId, groupids or
				// keyword are left out.
				params.clear();
				params.put("miyaid", miyaid);
				if (groupids != null) {
					params.put("groupids", groupids);
				}
				if (lastId != null) {
					params.put("lastId", lastId);
				}
				if (keyword != null) {
					params.put("keyword", keyword);
				}
				Log.i("==搜索=>", urls + params.toString());
			}

		}, toastNoNet);
	}

	@Override
	protected void onDestroy() {
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}
}

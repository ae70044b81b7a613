/*
 * Shows a paged list of users loaded from a URL passed in the starting intent, under a title also
 * taken from the intent. onCreate sets up the views, then the adapter and API helper, then
 * requests page 1; each pull-to-refresh requests the next page and appends it. Responses reach
 * disposed through SameCityRequest, which closes the loading dialog, appends the parsed users and
 * advances the page counter. Follow changes made through the adapter come back through
 * SameCityHandler, which reads this activity's list and adapter fields directly.
 */
package com.zennelio.miya.activity.commbook;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.miya.adapter.SelectUsersAdapter2;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.bean.SelectUsers;
import com.zennelio.miya.service2.UserApi;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;

/**
 * 同龄宝宝主界面
 */

public class SameCityAndWeek extends CommonActivity implements View.OnClickListener {
	// 页面
	private RefreshListView lv_samebirth;
	private TextView tv_no_friend;
	private ImageView iv_im_samebirth;
	// page
	int index = 1;

	// 对象
	SelectUsersAdapter2 selectadapter;
	UserApi mMyHomeServrce;
	/**
	 * Backing list shared with the adapter and read by the handler; pages are appended to it and
	 * never cleared here.
	 */
	ArrayList<SelectUsers> findAllUsers;
	private Dialog dialog;
	// 变量
	String focusUser;// 返回加好友
	String delFocusUser;// 返回删除
	String miyaid;
	private String internetUrl;
	/**
	 * Created during field initialisation, so it already exists when initDate passes it to
	 * UserApi.
	 */
	Handler handler = new SameCityHandler(this);
	private TextView tv_titlename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.same_birth_baby);
		initView();
		// Must run after initView, because it attaches the adapter and listeners to the list view
		// found there.
		initDate();
		/* 请求网络数据 */
		getdata(false, index);
	}

	private void initView() {
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);

		lv_samebirth = (RefreshListView) findViewById(R.id.lv_samebirth);
		tv_no_friend = (TextView) findViewById(R.id.tv_no_friend);
		iv_im_samebirth = (ImageView) findViewById(R.id.iv_im_samebirth);
		tv_titlename = (TextView) findViewById(R.id.tv_titlename);
		iv_im_samebirth.setOnClickListener(this);

	}

	private void initDate() {
		mMyHomeServrce = new UserApi(this, handler);

		findAllUsers = new ArrayList<SelectUsers>();
		selectadapter = new SelectUsersAdapter2(this, findAllUsers, lv_samebirth, mMyHomeServrce);
		lv_samebirth.setAdapter(selectadapter);
		// The config's username is sent with every request and forms part of the cache key.
		miyaid = ((ApplicationUtil) getApplication()).getConfig().getUsername();
		// 获取标题
		String titlename = getIntent().getStringExtra("titlename");
		tv_titlename.setText(titlename);
		// 获取访问地址
		internetUrl = getIntent().getStringExtra("url");
		initOnlickListener();
	}

	private void initOnlickListener() {
		lv_samebirth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent itselffriendu = new Intent(SameCityAndWeek.this, Discover_MyHome.class);
				// Reads the tapped user from the same list the adapter displays, so the positions
				// match.
				itselffriendu.putExtra("miyaId", findAllUsers.get(position).getMiyaid());
				itselffriendu.putExtra("flag", "other");
				startActivity(itselffriendu);
			}
		});
		lv_samebirth.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Asks for the next page not yet loaded rather than page 1, so new results append
				// below the existing rows.
				getdata(true, index);
			}
		});
	}

	/* 网络请求数据 */
	final void getdata(final boolean showFailTip, int page) {
		// For example, a url extra of ".../list_" with page 2 gives ".../list_2.htm".
		String url = internetUrl + page + ".htm";
		try {
			// Showing the dialog is wrapped so that a failure there is only logged and the request
			// still goes out.
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The key differs per user and per page URL, so accounts and pages do not share cached
		// results.
		String key = miyaid + "_" + url + "adf";
		// showFailTip is false for the first load from onCreate and true for refreshes.
		HttpUtil.doRequest(url, new SameCityRequest(this, this, key, url), showFailTip);

	}

	/* 数据处理 */
	final void disposed(String data) {
		try {
			if (dialog.isShowing()) {
				dialog.cancel();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Stays empty if parsing throws, so nothing is appended in that case.
		ArrayList<SelectUsers> selectusers = new ArrayList<SelectUsers>();
		try {
			selectusers = JsonUtil.parseList(data, SelectUsers.class);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Only a non-empty page is appended and advances index; an empty or failed page leaves
		// index unchanged, so the next refresh asks for the same page again.
		if (selectusers != null && selectusers.size() > 0) {
			findAllUsers.addAll(selectusers);
			if (findAllUsers.size() == 0) {
				lv_samebirth.setVisibility(View.GONE);
				tv_no_friend.setVisibility(View.VISIBLE);
			} else {
				lv_samebirth.setVisibility(View.VISIBLE);
				tv_no_friend.setVisibility(View.GONE);
				index++;
			}
			selectadapter.notifyDataSetChanged();
		}
		// Stops the refresh indicator on every call, even when nothing was added.
		lv_samebirth.onRefreshFinish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_im_samebirth:// 返回
			finish();
			overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
			break;
		}
	}

}

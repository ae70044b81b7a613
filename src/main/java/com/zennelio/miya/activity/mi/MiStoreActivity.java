/*
 * Mi-coin store screen: a pull-to-refresh grid of goods under a header with the user's nickname,
 * avatar and coin balance. onCreate injects annotated views, reads config and builds the adapter,
 * then wires listeners; each onResume re-queries the balance through queryUserInfo and reloads
 * goods through loadData. Header and footer pulls set pullfalg before calling loadData, and
 * disposed uses that flag to choose how results merge into misStores, which backs the adapter.
 * Tapping a good opens its detail with the current balance, and the avatar follows "updateuserpic"
 * broadcasts until onDestroy unregisters the annotated receivers.
 */
package com.zennelio.miya.activity.mi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.StoreAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.bean.Store;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 米币商城界面
 */
public class MiStoreActivity extends CommonActivity implements
		View.OnClickListener, PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	@ViewInject(R.id.mistore_refresh_view)
	private PullToRefreshView mPullToRefreshView;
	@ViewInject(R.id.store_gridview)
	private GridView gridview;
	@ViewInject(R.id.image_id)
	private ImageView argueback;
	@ViewInject(R.id.imgback_id)
	private ImageView imgback;

	private StoreAdapter adapter;
	/**
	 * Backing list for the adapter; also the source of the paging cursor and of the id passed to
	 * the detail screen.
	 */
	private ArrayList<Store> misStores = new ArrayList<Store>();

	private Config config;
	private ImageUtils imageUtils;
	private String miyaid;
	/**
	 * 0 selects the header merge in disposed, 1 the footer merge; it starts at 0, so loads from
	 * onResume take the header branch.
	 */
	private int pullfalg;// 上拉和下拉的标识

	@ViewInject(R.id.mymi_num)
	private TextView mymi_num;// 用户的米币数
	@ViewInject(R.id.nickname)
	private TextView nickname;
	@ViewInject(R.id.user_pic)
	private ImageView user_pic;// 头像

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mistorelayout);
		// Views must be injected before initDate and initView touch any annotated field.
		AnnotationInjector.injectViews(this);
		initDate();
		initView();
	}

	@Broadcast("updateuserpic")
	private void onPicChanged(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Reloads the avatar from the "pic" extra carried by the broadcast intent.
		String pic = bundle.getString("pic");

		imageUtils.getBitmapUtils().display(user_pic, pic,
				imageUtils.getDisplayConfig());
	}

	@Override
	protected void onResume() {
		queryUserInfo(miyaid);
		// With goods already shown the reload passes refresh false; an empty grid forces refresh
		// true, which also makes a failed request show the no-network toast.
		if (misStores.size() > 0) {
			loadData(false, null, null);
		} else {
			loadData(true, null, null);
		}
		super.onResume();
	}

	public void initDate() {
		ApplicationUtil application = (ApplicationUtil) getApplication();
		config = application.getConfig();
		imageUtils = application.getCacheHelper();
		miyaid = config.getUsername();
		adapter = new StoreAdapter(misStores, this, this);
	}

	public void initView() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView.setLastUpdated();

		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new gridviewItemClickListener());// 商品点击监听器
		argueback.setOnClickListener(this);
	}

	@OnClick(R.id.miyami_layout)
	private void toSign(View v) {
		StatService.onEvent(MiStoreActivity.this, "MIBI", "mibi", 1);// 百度统计
														// 米币
		if (config.getName().startsWith("游客")) {
			DialogUtil.showTip(MiStoreActivity.this,
					MamaQuanActivity.class.getName(),
					"该项功能不对游客开放,请修改您的信息成为用户来赚米吧！");
		} else {
			Intent intent = new Intent(this, MyMiActivtiy.class);
			intent.putExtra("targetClassName", MiStoreActivity.class.getName());
			startActivity(intent);
			ActivityAnimUtil.setTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 用户的信息<br>
	 * nickname,user_pic,mymi_num,
	 */
	int mibinum;

	/**
	 * Fills the header from config plus mibinum; mibinum stays 0 until a balance response has been
	 * parsed, and the failure path still calls this so name and avatar appear.
	 */
	final void setuserinfo() {
		nickname.setText(config.getName());
		imageUtils.getBitmapUtils().display(user_pic, config.getPic(),
				imageUtils.getDisplayConfig());
		mymi_num.setText(mibinum + "");
	}

	/**
	 * 获取用户的账户信息
	 * 
	 * @param miyaid
	 */
	private void queryUserInfo(final String miyaid) {
		String url = "http://service.example/front/user/gold.htm";

		// The cache key is the user id, so each user's balance response is cached separately.
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(this, miyaid) {

			@Override
			protected boolean processResult(String result) throws Exception {
				JSONObject jo = new JSONObject(result);
				// Reads the integer "gold" field, e.g. {"gold":120} shows 120 in the header.
				mibinum = jo.getInt("gold");
				setuserinfo();
				return true;
			}

			@Override
			protected void processFailed(boolean hasCache) {
				if (hasCache) {
					toastNoNet();
				}
				setuserinfo();
			}

			@Override
			protected void initParams(Map<String, Object> map) {
				map.put("miyaid", miyaid);
			}
		}, false);
	}

	/**
	 * 解析商品数据
	 * 
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	final void disposed(String result) {
		try {
			List<Store> MiStores = JsonUtil.parseList(
					result, Store.class);
			if (pullfalg == 0) {
				JsonUtil.mergeList(misStores, MiStores, "id", true);
				adapter.notifyDataSetChanged();
				new StringBuilder("更新于:").append(new Date().toLocaleString());
				mPullToRefreshView.onHeaderRefreshComplete();
			} else {
				JsonUtil.mergeList(misStores, MiStores, "id", false);
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载商品的入口，包括上下拉
	 */
	@SuppressWarnings("unchecked")
	private void loadData(final boolean refresh, final String lastId,
			final PullToRefreshView view) {
		String key = null;
		if (lastId == null) {
			// Only first-page requests get a cache key; lastId is null here, so Java concatenation
			// gives miyaid followed by "null", e.g. "abc" becomes "abcnull".
			key = miyaid + lastId;
		}
		String url = "http://service.example/front/mall/comms.htm";

		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(this, key) {

			private void endRefresh() {
				if (view != null) {
					if (lastId != null) {
						view.onFooterRefreshComplete();
					} else {
						view.onHeaderRefreshComplete();
					}
				}
			}

			@Override
			protected void processFailed(boolean hasCache) {
				// The no-network toast appears only for forced refreshes.
				if (refresh)
					toastNoNet();
				endRefresh();
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				disposed(result);
				// disposed already closes the activity's own indicator; endRefresh also closes the
				// one passed in, and does nothing for onResume loads, whose view is null.
				endRefresh();
				return true;
			}

			@Override
			protected void initParams(Map<String, Object> map) {
				if (lastId != null) {
					map.put("lastId", lastId);
				}
				// Every goods request sends edit=true, and lastId only when paging.
				map.put("edit", true);
				Log.i("****商城****------>",
						"http://service.example/front/mall/comms.htm"
								+ map.toString());
			}
		}, refresh);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass.
		return false;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pullfalg = 1;
		// Paging needs the id of the last good held; with an empty list the footer is closed at
		// once.
		if (misStores.size() > 0) {
			String lastid = String.valueOf(misStores
					.get(misStores.size() - 1).id);
			loadData(true, lastid, view);
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pullfalg = 0;
		loadData(true, null, view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_id:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the annotation-bound receivers, such as onPicChanged, before the activity is
		// destroyed.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	/**
	 * girdview 监听器
	 *
	 */
	class gridviewItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 防止时间时间过短覆盖跳转前一个页面造成的重复跳转
			long timeInterval = System.currentTimeMillis() - currentTime;
			// Taps less than 1000 ms after the last accepted one are ignored, e.g. taps at t and
			// t+600 ms open one detail screen; the first tap always passes since currentTime
			// starts at 0.
			if (timeInterval > 1000) {
				currentTime = System.currentTimeMillis();
				// Guards against positions outside the current list.
				if (position >= 0 && position < misStores.size()) {
					Intent intent = new Intent(getApplicationContext(),
							GoodsDetailActivity.class);
					intent.putExtra("id",
							String.valueOf(misStores.get(position).id));
					// Passes the balance last read by queryUserInfo to the detail screen.
					intent.putExtra("mibinum", mibinum);
					intent.putExtra("targetClassName",
							GoodsDetailActivity.class.getName());
					startActivity(intent);
					ActivityAnimUtil.setTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				}
			}
		}
	}

	/**
	 * 避免gridview点击快速跳转 current milli second.
	 */
	private long currentTime = 0;

}

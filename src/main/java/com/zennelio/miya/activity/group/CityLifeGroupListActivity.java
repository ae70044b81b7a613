/*
 * Lists groups of one type fetched from the server, loads them page by page, and leads from the
 * list to search, group creation and group detail. onCreate injects views and wires the list with
 * a search header and a loading footer. It then reads the type, location and city from the
 * launching intent and requests the first page. Each response goes through disposed, which either
 * replaces the shown list or merges new rows into it, depending on orderBychange and pullfalg.
 * Scrolling onto the footer requests the next page with the last group's id as cursor, and a
 * "creatgroupok" broadcast reloads from the first page.
 */
package com.zennelio.miya.activity.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.GroupListAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.homepage.HomeActivtiy1;
import com.zennelio.miya.bean.Grade;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 城市生活群列表
 * 
 */
public class CityLifeGroupListActivity extends CommonActivity implements
		AbsListView.OnScrollListener, PullToRefreshView1.OnFooterRefreshListener,
		PullToRefreshView1.OnHeaderRefreshListener {

	@ViewInject(R.id.image_back)
	private ImageView mBackImg;

	@ViewInject(R.id.home_refresh_view)
	private PullToRefreshView1 mPullToRefreshView = null;
	@ViewInject(R.id.group_listview)
	private ListView mGroupListView = null;

	private GroupListAdapter adapter = null;
	private ArrayList<Grouphome> grouphomelist;

	/**
	 * When true, the next response replaces the list. Header pull and load-more set it false so
	 * that responses merge instead.
	 */
	private boolean orderBychange = true;
	/**
	 * "1", "0" and "3" each select their own endpoint and parameters; any other value is sent to
	 * the server as gtypeid.
	 */
	String mGroupType = "0";
	private Config config;
	// 当前屏幕最后一个可见项索引
	int lastVisibleIndex;
	// 滚动到的项索引
	int firstVisibleItem;
	// 脚部视图
	private View footview;
	private View mHeaderView = null;
	@ViewInject(R.id.back_textview_id)
	private TextView mBackTitle;
	private String typeName = "";
	@ViewInject(R.id.no_data) // 无数据
	private TextView noDataText;
	Double lon;
	Double lat;
	int mExpectType = 0;
	int mGroupNummber = 0;
	@ViewInject(R.id.create_group)
	private TextView mCreateGroup;
	String miyaid;
	String mLocationCity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_life_group_list_layout);
		AnnotationInjector.injectViews(this);
		initView();
		initData();
	}

	private void initView() {

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		String current = new Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();

		mHeaderView = getLayoutInflater().inflate(
				R.layout.search_group_headview, null);
		// The header takes list position 0 and the footer takes the position after the last group,
		// which the scroll and click index math depends on.
		mGroupListView.addHeaderView(mHeaderView);

		footview = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.listviewfootview, null);
		mGroupListView.addFooterView(footview);
		mGroupListView.setOnScrollListener(this);

		mGroupListView.setOnItemClickListener(new myOnItemClickListener());
		mSearchLayout = (LinearLayout) mHeaderView
				.findViewById(R.id.search_layout);
		mSearchLayout.setOnClickListener(new OnSearchClick());

	}

	private void initData() {
		grouphomelist = new ArrayList<Grouphome>();
		adapter = new GroupListAdapter(this, grouphomelist, 1);
		gettitle();
		mGroupListView.setAdapter(adapter);
		this.config = ((ApplicationUtil) getApplication()).getConfig();
		miyaid = config.getUsername();
		mUserDB = ((ApplicationUtil) getApplication())
				.getDBManager(UserDBManager.class);

		// With no username in the config, the id of the locally stored user is used for every
		// request.
		if (TextUtils.isEmpty(miyaid))
			miyaid = mUserDB.getUser().getMiyaid();

		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();

		lon = getIntent().getDoubleExtra("lon", 0.00);
		lat = getIntent().getDoubleExtra("lat", 0.00);
		mGroupType = getIntent().getStringExtra("type");
		mExpectType = getIntent().getIntExtra("expectType", 0);
		mGroupNummber = getIntent().getIntExtra("nummber", 0);
		mLocationCity = getIntent().getStringExtra("city");

		typeName = getIntent().getStringExtra("typeName");
		// For "1", typeName is overwritten here because it is later passed to create-group
		// validation. The create-group button is hidden only for types other than "0", "1", "3"
		// and "9".
		if ("1".equals(mGroupType)) {
			adapter.isNearby = true;
			mBackTitle.setText(R.string.group_near);
			typeName = "同城群";
		} else if ("0".equals(mGroupType)) {
			mBackTitle.setText(R.string.group_recommend);

		} else if ("3".equals(mGroupType)) {
			mBackTitle.setText(typeName);
		} else {
			mBackTitle.setText(typeName);
			if (!"9".equals(mGroupType))
				mCreateGroup.setVisibility(View.GONE);
		}

		// First page: lastId "0", no cache flag and no refresh view to complete.
		getdata(false, mGroupType, "0", null);
	}

	@OnClick(R.id.image_back)
	public void backMain(View v) {
		back(null);
	}

	/**
	 * Time of the last accepted tap, shared by search, create-group and item clicks, so any one of
	 * them blocks all three for one second.
	 */
	private long currentTime = 0;

	class OnSearchClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if ((System.currentTimeMillis() - currentTime) > 1000) {
				currentTime = System.currentTimeMillis();

				// The height is saved before hiding the bar. The slide then starts the content at
				// its old offset, and onActivityResult can run the slide in reverse.
				topLayoutHeight = mTopLayout.getHeight();
				mTopLayout.setVisibility(View.GONE);

				TranslateAnimation animation = new TranslateAnimation(0, 0,
						topLayoutHeight, 0);
				animation.setDuration(300);// 设置动画持续时间
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						StatService.onEvent(CityLifeGroupListActivity.this,
								"GROUP_SEARCH", "group_search", 1);

						Intent qs = new Intent(
								CityLifeGroupListActivity.this,
								SearchGroupActivity.class);
						// 传递当前类名给搜索页
						qs.putExtra("targetClassName",
								CityLifeGroupListActivity.class.getName());
						// 传值
						if ("1".equals(mGroupType))
							qs.putExtra("type", 1);
						else
							qs.putExtra("type", 0);

						qs.putExtra("lon", lon);
						qs.putExtra("lat", lat);
						qs.putExtra("city", mLocationCity);

						ActivityAnimUtil.setTransition(R.anim.push_right_in,
								R.anim.push_left_out);
						// Request code 101; onActivityResult ignores the request and result codes
						// and restores the bar on any return.
						CityLifeGroupListActivity.this.startActivityForResult(qs,
								101);
						overridePendingTransition(R.anim.search_animation_in,
								R.anim.search_animation_out);
					}
				});

				mParentLayout.startAnimation(animation);
			}
		}
	}

	@OnClick(R.id.create_group)
	public void onCreateGroup(View v) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			// A guest is recognised by "游客" appearing anywhere in the display name.
			if (config.getName().indexOf("游客") >= 0) {
				DialogUtil.showTip(this,
						HomeActivtiy1.class.getName(), "游客不能建群~");
				return;
			}
			// chat is filled only by gettitle's result; while it is null or not above zero,
			// creation is refused.
			if (chat == null || chat <= 0) {
				DialogUtil.showTip(this,
						CityLifeGroupListActivity.class.getName(), "您还不符合建群资格");
				return;
			}

			StatService.onEvent(this, "GROUP_CREATE", "group_create", 1);
			// 建群验证
			CreateGroupValidate mpv = new CreateGroupValidate(this, miyaid);
			mpv.validate(false, null, null, typeName,
					CityLifeGroupListActivity.class.getName());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reverses the search slide: the bar reappears and the content moves from minus the saved
		// height back to 0.
		mTopLayout.setVisibility(View.VISIBLE);

		TranslateAnimation animation = new TranslateAnimation(0, 0, -topLayoutHeight, 0);
		animation.setDuration(300);// 设置动画持续时间
		animation.setFillAfter(true);
		mParentLayout.startAnimation(animation);

		super.onActivityResult(requestCode, resultCode, data);
	}

	final boolean disposed(String result) {
		boolean flag = true;
		try {
			// For types "1", "3" and "0" the body is itself the JSON array. Other types wrap it in
			// an object whose "list" field holds the array, and an empty "list" leaves result
			// unchanged.
			if ("1".equals(mGroupType) || "3".equals(mGroupType) || "0".equals(mGroupType)) {

			} else {
				JSONObject object = new JSONObject(result);
				if (!TextUtils.isEmpty(object.getString("list")))
					result = object.getString("list");
			}

			if (TextUtils.isEmpty(result)) {

				flag = false;
			} else {
				List<Grouphome> list = JsonUtil.parseList(
						result, Grouphome.class);

				// 判断是否上拉刷新到没有返回内容了
				if (list != null && list.size() < 10) {
					// A page shorter than 10 counts as the last page. Removing the footer also
					// stops further loading, because lastVisibleIndex then tops out at count - 1.
					// A full page puts the footer back if it was removed.
					mGroupListView.removeFooterView(footview);
				} else if (list != null && mGroupListView.getFooterViewsCount() == 0) {
					mGroupListView.addFooterView(footview);
				}

				if (orderBychange) {
					// Replace path: old rows are dropped before merging, keyed on "groupids".
					grouphomelist.clear();
					JsonUtil.mergeList(grouphomelist, list, "groupids", true);
					adapter.notifyDataSetChanged();
					if (list != null && list.size() <= 0) {
						Toast.makeText(getApplicationContext(), "无数据",
								Toast.LENGTH_SHORT).show();
					}

				} else {

					// pullfalg 0 (header pull) merges with true and closes the header; 1
					// (load-more) merges with false and closes the footer.
					if (pullfalg == 0) {
						JsonUtil.mergeList(grouphomelist, list, "groupids",
								true);
						adapter.notifyDataSetChanged();
						String updateTime = "更新于:" + new Date().toLocaleString();
						mPullToRefreshView.onHeaderRefreshComplete();
					} else {
						JsonUtil.mergeList(grouphomelist, list, "groupids",
								false);
						adapter.notifyDataSetChanged();
						mPullToRefreshView.onFooterRefreshComplete();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Any JSON or parse error reports failure to the request instead of propagating.
			flag = false;

		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerBoradcastReceiver called in initData.
		unregisterReceiver(broadcastReceiver);
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	// -----------------网络数据请求--start ------------------
	private void getdata(final boolean cache, final String groupType,
			final String lastId, final PullToRefreshView1 refreshView) {

		// 数据请求
		// 首次加载（lastId为0）时用miyaid和群类型做缓存key
		String url = "";
		// The endpoint is chosen by type, matching the parameter branches in initParams.
		if ("1".equals(groupType))
			url = "http://server.example/front/group/list.htm";
		else if ("0".equals(groupType)) {
			url = "http://server.example/front/recommend/grouplistmore.htm";
		} else if ("3".equals(groupType))
			url = "http://server.example/front/recommend/groupinoculationtype.htm";
		else
			url = "http://server.example/front/group/findbytype1.htm";

		Log.i("=========", url);

		HttpUtil.doRequest(
				url,
				new HttpUtil.CachedRequest(this,
						"0".equals(lastId) ? miyaid + "_" + mGroupType : null) {

					@Override
					protected boolean processResult(String json)
							throws Exception {

						// The indicator is ended before parsing, so it stops even when disposed
						// fails.
						endRefresh();
						return disposed(json);
					}

					@Override
					protected void processFailed(boolean fromCache) {
						endRefresh();
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", miyaid);

						if ("3".equals(groupType)) {
							params.put("searchtype", mExpectType);
							params.put("nummber", mGroupNummber);
						} else if ("1".equals(groupType)) {

							// Zero, which is the intent default, is treated as no location, so
							// missing coordinates are never sent.
							if (lon != null && lon != 0) {
								params.put("lon", lon);
							}
							if (lat != null && lat != 0)
								params.put("lat", lat);

							params.put("orderBy", 4);
							if(!TextUtils.isEmpty(mLocationCity))
								params.put("city",mLocationCity);
						} else
							params.put("gtypeid", groupType);

						// The first page sends no cursor; later pages send the last shown group's
						// id.
						if (!"0".equals(lastId)) {
							params.put("lastId", lastId);
						}
					}

					// A non-"0" lastId marks load-more, so the footer is closed; otherwise the
					// header is. Nothing happens without a refresh view.
					private void endRefresh() {
						if (refreshView != null) {
							if (!"0".equals(lastId)) { // 上拉加载
								refreshView.onFooterRefreshComplete();
							} else { // 下拉刷新
								refreshView.onHeaderRefreshComplete();
							}
						}
					}
				}, cache);
	}

	// -----------------网络数据请求--end ------------------
	Integer chat;
	private void gettitle() {
		HttpUtil.doRequest("http://server.example/front/user/titles.htm", // 获取平台头衔
				new HttpUtil.CachedRequest(this, true) {

					@Override
					protected boolean processResult(String result)
							throws Exception {

						ArrayList<Grade> mapList = (ArrayList<Grade>) JsonUtil
								.parseList(result, Grade.class);
						// Only the first title's level is kept; onCreateGroup requires it to be
						// above zero.
						chat = mapList.get(0).level;
						return true;
					}

					@Override
					protected void processFailed(boolean fromCache) {
						if (fromCache)
							super.toastNoNet();
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", miyaid);
					}
				}, false);

	}

	// 广播接收者类
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("creatgroupok".equals(intent.getAction())) {
				// Resets orderBychange so the reload replaces the list rather than merging the new
				// group into it.
				orderBychange = true;
				getdata(false, mGroupType, "0", null);
			}
		}
	}

	// 注册广播
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("creatgroupok");
		// 注册广播
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	private MyBroadcastReceiver broadcastReceiver;

	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {

		// A footer pull only closes the indicator; more pages are requested from
		// onScrollStateChanged.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		// Read by disposed to choose the header merge path.
		pullfalg = 0;
		getdata(true, mGroupType, "0", view);
		orderBychange = false;
	}

	private int pullfalg; // 下拉刷新 0、上拉加载 1。

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 判断滚动到底部
		if (scrollState == 0 && (lastVisibleIndex == adapter.getCount())) {
			pullfalg = 1;

			if (grouphomelist.size() > 0) {
				// The last group's id is the cursor for the next page. With no rows there is
				// nothing to page from, so only the footer is closed.
				getdata(true, mGroupType, grouphomelist.get(
						grouphomelist.size() - 1).getGroupids(), null);
				orderBychange = false;

			} else {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.firstVisibleItem = firstVisibleItem;
		// Subtracting 2 covers the header and makes the last index one-based. Example with header
		// at 0, 10 groups at 1..10 and footer at 11: first 3 and visible 9 show up to position 11,
		// and 3 + 9 - 2 = 10 matches the count of 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;

	}

	/**
	 * 列表单击监听器类
	 * 
	 */
	class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if ((System.currentTimeMillis() - currentTime) > 1000) {
				currentTime = System.currentTimeMillis();
				// Position 0 is the header, so position - 1 indexes grouphomelist; -1 means the
				// header was tapped and size means the footer was.
				if ((position - 1) != grouphomelist.size() && (position - 1) != -1) {
					if (grouphomelist.get(position - 1) != null) {
						Intent intent = new Intent(CityLifeGroupListActivity.this,
								OpenQun.class);
						intent.putExtra("flag", "qunzu");
						intent.putExtra("Groupsid", grouphomelist.get(position - 1)
								.getGroupids());
						// 传递类名引用给下一个跳转类
						intent.putExtra("targetClassName",
								CityLifeGroupListActivity.class.getName());
						// 设置切换动画，从右边进入，左边退出
						ActivityAnimUtil.setTransition(R.anim.push_right_in,
								R.anim.push_left_out);
						CityLifeGroupListActivity.this.startActivity(intent);
						// 开启一个新的Activity进入的动画
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_left_out);
					}
				}
			}
		}
	}

	@ViewInject(R.id.parent_layout)
	private LinearLayout mParentLayout;
	@ViewInject(R.id.top_layout)
	private RelativeLayout mTopLayout;
	float topLayoutHeight;
	private LinearLayout mSearchLayout;
	private UserDBManager mUserDB = null;

}

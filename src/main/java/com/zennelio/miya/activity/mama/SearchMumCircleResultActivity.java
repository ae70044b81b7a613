/*
 * Shows mum-circle posts passed in by the caller as search results, lets the user reload or page
 * them from the server with the same keyword, and lets them comment with emoji. onCreate injects
 * the views, then initView wires the pull-to-refresh view, list footer and keyboard, and initData
 * binds the intent's list to the adapter and registers the broadcast receiver. Loading runs
 * onHeaderRefresh or onScrollStateChanged, then getdetail, then disposed, with pullfalg telling
 * disposed and finishPullRefresh whether rows are replaced or appended. Comments share hashMap:
 * setinfosub sets the reply target, onClick adds the content, then sendComment posts it.
 */
package com.zennelio.miya.activity.mama;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.EmojiGridAdapter;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.adapter.EmojiLoader.EmojiTextWatcher;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.adapter.MamaQuanAdapter2;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.listener.EmojiItemClickListener;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.myview.PullToRefreshView1.OnFooterRefreshListener;
import com.zennelio.miya.myview.PullToRefreshView1.OnHeaderRefreshListener;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchMumCircleResultActivity extends CommonActivity implements
		OnClickListener, OnScrollListener, OnFooterRefreshListener,
		OnHeaderRefreshListener {
	ApplicationUtil applicationUtil;
	@ViewInject(R.id.mamaquan_refresh_view)
	private PullToRefreshView1 mPullToRefreshView;
	@ViewInject(R.id.image_id)
	private ImageView mBackImag;
	@ViewInject(R.id.mamaquan_subject)
	private TextView mBackTitle;
	@ViewInject(R.id.mamaquancomment_editText)
	public EditText mamaquancomment_editText;
	@ViewInject(R.id.mama_sendcomment)
	public TextView sendcomment;
	@ViewInject(R.id.mama_bottom_lin)
	public LinearLayout bottomlin;
	private ViewPager emojiviewpager;
	private ArrayList<View> viewlist;
	@ViewInject(R.id.mama_emoji_laout)
	LinearLayout emojilayout;
	@ViewInject(R.id.mama_biaoqing)
	private ImageView biaoqing;
	private ViewListPagerAdapter pageradapter;
	public InputMethodManager inputManager;
	public String miyaid;
	public Dialog dialog;
	public BitmapUtils bitmapUtils;
	public EmojiLoader loader;
	View footview;
	public boolean refresh = true;
	public DefaultBitmapLoadCallBack<ImageView> roundCallback;
	/**
	 * 0 while a header refresh is in flight, so disposed replaces the list; 1 for a page load, so
	 * disposed merges new rows onto the end.
	 */
	private int pullfalg;
	MamaQuanAdapter2 mamaquanAdapter;
	public String mynickname;
	/**
	 * The adapter is built on this same list, so every in-place change here followed by
	 * notifyDataSetChanged is what updates the screen.
	 */
	List<MamaQuanDetail> mamaQuanDetails;
	public String keyword;
	public Config config;
	/**
	 * Never assigned in this class; while null, getdetail uses the list endpoint and sends no
	 * groupids.
	 */
	String groupids;
	private MyBroadcastReceiver broadcastReceiver;
	/**
	 * Reply parameters reused across sends; setinfosub refills it and onClick adds the content
	 * just before each send.
	 */
	private HashMap<String, Object> hashMap = new HashMap<String, Object>();
	public boolean isDeleteDiary = false;
	public ImageUtils utils;
	@ViewInject(R.id.mama_d_list)
	public ListView listView;
	/**
	 * Index of the last row on screen, counting the footer, kept by onScroll for
	 * onScrollStateChanged.
	 */
	int lastVisibleIndex;
	int firstVisibleItem;
	/**
	 * Time of the last item click that was acted on, used for the one-second click guard.
	 */
	long currentTime = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mamaquan_layout);
		// Must run before initView, since the @ViewInject fields stay null until it does.
		AnnotationInjector.injectViews(this);
		initView();
		initData();

	}

	private void initView() {
		mBackImag.setVisibility(View.VISIBLE);
		inputManager = (InputMethodManager) mamaquancomment_editText
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		applicationUtil = (ApplicationUtil) this.getApplication();
		utils = ((ApplicationUtil) getApplicationContext()).getCacheHelper();
		bitmapUtils = utils.getBitmapUtils();
		roundCallback = utils.getRoundCallback();
		loader = new EmojiLoader(this);
		mBackTitle.setText(R.string.search_result);
		mPullToRefreshView
				.setOnHeaderRefreshListener((OnHeaderRefreshListener) SearchMumCircleResultActivity.this);
		mPullToRefreshView
				.setOnFooterRefreshListener((OnFooterRefreshListener) SearchMumCircleResultActivity.this);
		String cur_date = new java.util.Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();

		footview = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.listviewfootview, null);

		// The footer is added here, before initData calls setAdapter, which older platform
		// versions require for footers.
		listView.addFooterView(footview);
		listView.setOnScrollListener(this);

		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
	}

	@OnClick(R.id.image_id)
	public void backMain(View v) {
		back(null);
	}

	private void initData() {
		isDeleteDiary = getIntent().getBooleanExtra("isDeleteDiary", false);
		config = applicationUtil.getConfig();
		miyaid = config.getUsername();
		mynickname = config.getName();
		// The adapter and every later refresh work on this intent-supplied list, so the caller
		// must pass a mutable, non-null circleList.
		mamaQuanDetails = (ArrayList<MamaQuanDetail>) getIntent()
				.getSerializableExtra("circleList");
		keyword = getIntent().getStringExtra("keyword");
		mamaquanAdapter = new MamaQuanAdapter2(this, getApplicationContext(),
				mamaQuanDetails);
		listView.setAdapter(mamaquanAdapter);
		setOnClickListener();
		addTextChanged();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A click at 5600 ms after one accepted at 5000 ms is ignored, since 600 is not
				// over 1000.
				if (System.currentTimeMillis() - currentTime > 1000) {
					currentTime = System.currentTimeMillis();
				} else {
					return;
				}

				// 点击底部加载视图时没有对应的数据
				if (position != -1 && position < mamaQuanDetails.size()) {
					if (mamaQuanDetails.get(position) != null) {
						Intent intent = new Intent(
								SearchMumCircleResultActivity.this,
								MumDetailsActivity.class);
						intent.putExtra("targetClassName",
								SearchMumCircleResultActivity.class.getName());
						intent.putExtra("mamaQuanDetail",
								(Serializable) mamaQuanDetails.get(position));
						// MyBroadcastReceiver later uses a position like this one from a
						// mum_update2 broadcast to find the entry to replace or remove.
						intent.putExtra("position", position);
						intent.putExtra("type", "search");
						ActivityAnimUtil.setTransition(R.anim.push_right_in,
								R.anim.push_left_out);
						startActivity(intent);
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_left_out);
					}
				}

			}
		});
		// 注册广播
		broadcastReceiver = new MyBroadcastReceiver();
		// Paired with the unregister in onDestroy.
		registerBoradcastReceiver();
	}

	/**
	 * Set when a comment is sent and cleared when its request succeeds or fails.
	 */
	boolean commending = false;

	/**
	 * Runs on every emoji button click and rebuilds one 8-column GridView page per sampleSize
	 * entry, each inserting picked emoji into the comment box.
	 */
	public void initEmojiView() {
		emojiviewpager = (ViewPager) findViewById(R.id.mama_emojiviewpager);
		viewlist = new ArrayList<View>();

		for (int i = 0; i < applicationUtil.sampleSize; i++) {
			GridView view = new GridView(this);
			view.setAdapter(new EmojiGridAdapter(getApplicationContext(),
					loader, i, applicationUtil));
			view.setPadding(25, 25, 25, 00);
			view.setTag(i);
			view.setNumColumns(8);
			view.setVerticalSpacing(25);
			view.setOnItemClickListener(new EmojiItemClickListener(loader, i,
					applicationUtil, mamaquancomment_editText));
			viewlist.add(view);
		}

		pageradapter = new ViewListPagerAdapter(viewlist);
		emojiviewpager.setAdapter(pageradapter);
	}

	private class FaceWatcherImpl implements EmojiTextWatcher {
		@Override
		public void afterTextChanged(String charsequence) {
			// An empty box disables the send button; lengths 1 to 999 enable it.
			if (charsequence.length() == 0) {
				sendcomment
						.setBackgroundResource(R.drawable.fasong_no);
				sendcomment.setClickable(false);
			} else if (charsequence.length() > 0 && charsequence.length() < 1000) {
				sendcomment.setClickable(true);
				sendcomment
						.setBackgroundResource(R.drawable.fasong);

			} else if (charsequence.length() >= 200) {
				// 对不起，您输入的内容过长
				Toast.makeText(applicationUtil, "对不起，您输入的内容过长",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// 设置回复的参数
	public void setinfosub(Integer id, String miyaid, String toId,
			String toNickname) {
		// Clearing first stops a toId left from an earlier reply from going out with a plain
		// comment.
		hashMap.clear();
		hashMap.put("miyaid", miyaid);
		hashMap.put("id", id);

		if (toId != null) {
			hashMap.put("toId", toId);
			hashMap.put("toNickname", toNickname);
		}
	}

	// 判断状态列表中的文章ID和model里面的ID是否相等
	public MamaQuanDetail checkStateList(Integer id) {
		// Scans the whole list and returns the last entry whose id matches, or null when id is
		// null or nothing matches.
		MamaQuanDetail mamaQuanDetail = null;
		for (MamaQuanDetail mamaQuanDetail_tmp : mamaQuanDetails) {
			if (id != null)
				if (mamaQuanDetail_tmp.id ==id) {
					mamaQuanDetail = mamaQuanDetail_tmp;
				}
		}
		return mamaQuanDetail;
	}

	public void sendComment(final HashMap<String, Object> commentParams) {
		// Looked up before the request so the callback can hand the post to the adapter.
		final MamaQuanDetail mamaQuanDetail = checkStateList((Integer) commentParams
				.get("id"));
		CachedRequest request = new CachedRequest(this, false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				commending = false;
				Log.i("回复---返回-->", result);
				ResponseStatus response = JsonUtil.fromJson(result,ResponseStatus.class);
				if (response != null) {
					// Status 0 or 2 shows the server's reason; any other numeric status adds the
					// comment to the post locally, passing that status along.
					switch (Integer.valueOf(response.getStatus())) {
					case 0:
					case 2:
						Toast.makeText(applicationUtil,
								response.getReason(), Toast.LENGTH_SHORT)
								.show();
						break;
					default:
						mamaquanAdapter.addComment(commentParams,
								mamaQuanDetail, Integer.valueOf(response
										.getStatus()));
						break;
					}
				}
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
				commending = false;
				if (noNet)
					toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				String url = "http://api.example/front/diary/comment.htm";
				params.put("type", 1);
				// Added after type, so a "type" key in commentParams would replace the 1.
				params.putAll(commentParams);
				Log.i("回复--url--->", url + params.toString());
			}
		};
		HttpUtil.doRequest("http://api.example/front/diary/comment.htm", request, false);
	}

	@OnClick(R.id.mama_quan_writing)
	private void gotoWriteState(View v) {
		// Nicknames containing the guest marker get a tip instead of the write screen.
		if (mynickname.indexOf("游客") >= 0) {
			com.zennelio.miya.dialog.DialogUtil.showTip(this,
					MamaQuanActivity.class.getName(), "游客不能发动态哦~");
		} else {
			Intent intent = new Intent(getApplicationContext(),
					WriteStateActivity.class);
			intent.putExtra("miyaid", miyaid);
			ActivityAnimUtil.setTransition(R.anim.push_right_in,
					R.anim.push_left_out);
			intent.putExtra("targetClassName",
					SearchMumCircleResultActivity.class.getName());
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}

	private void setOnClickListener() {
		sendcomment.setOnClickListener(this);
		mamaquancomment_editText.setOnClickListener(this);
		biaoqing.setOnClickListener(this);
		// Any touch on the list hides the emoji panel, the comment bar and the keyboard; returning
		// false lets scrolling and item clicks go on.
		frparent(listView);
	}

	private void frparent(View view) {
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				emojilayout.setVisibility(View.GONE);
				bottomlin.setVisibility(View.GONE);
				inputManager.hideSoftInputFromWindow(
						mamaquancomment_editText.getWindowToken(), 0);
				return false;
			}
		});
	}

	// 键盘显示 ,键盘隐藏
	public void setInputMethod(boolean isShow) {
		InputMethodManager inputManager = (InputMethodManager) SearchMumCircleResultActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows only when the input method reports inactive, and hides only when it reports
		// active.
		if (isShow && !inputManager.isActive()) {
			inputManager.showSoftInput(mamaquancomment_editText,
					InputMethodManager.SHOW_FORCED);
		} else if (!isShow && inputManager.isActive()) {
			inputManager.hideSoftInputFromWindow(
					mamaquancomment_editText.getWindowToken(),
					0);
		}
	}

	private void addTextChanged() {
		// This replaces the activity listener set on the box in setOnClickListener, which runs
		// first, so a tap on the box only hides the emoji panel.
		mamaquancomment_editText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emojilayout.setVisibility(View.GONE);
			}
		});
		loader.bindEditText(mamaquancomment_editText, new FaceWatcherImpl(), true);
	}

	// 获取搜索结果列表的网络请求
	private void getdetail(final boolean refresh, final String lastId,
			final PullToRefreshView1 view) {
		// Chooses the group endpoint only when groupids is set.
		final String url = (groupids == null ? "http://api.example/front/diary/list1.htm"
				: "http://api.example/front/diary/group1.htm");

		CachedRequest request = new CachedRequest(this, false) {
			@Override
			protected boolean processResult(String result) throws Exception {
				disposed(result);
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
				finishPullRefresh();
				if (noNet)
					toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				// Cleared so only the keys below are sent; lastId is null on a header refresh,
				// which asks for the first page.
				params.clear();
				params.put("miyaid", miyaid);
				if (groupids != null)
					params.put("groupids", groupids);
				if (lastId != null) {
					params.put("lastId", lastId);
				}

				if (keyword != null) {
					params.put("keyword", keyword);
				}

				Log.i("==\u641c\u7d22=>",url
						+ params.toString());
			}
		};
		HttpUtil.doRequest(url, request, refresh);
	}

	final void disposed(String result) {
		try {
			ArrayList<MamaQuanDetail> list = JsonUtil.parseList(result,MamaQuanDetail.class);
			// On a refresh, an empty or missing result keeps the old rows, ends the refresh and
			// shows a no-data toast.
			if (pullfalg == 0) {
				if (list != null && list.size() > 0) {
					mamaQuanDetails.clear();
					mamaQuanDetails.addAll(list);
					Log.i("list11===", mamaQuanDetails.size() + "");
					mamaquanAdapter.notifyDataSetChanged();
					String cur_date = new java.util.Date().toLocaleString();
					mPullToRefreshView.onHeaderRefreshComplete();
				} else {
					mPullToRefreshView.onHeaderRefreshComplete();
					Toast.makeText(getApplicationContext(), "无数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Appends the page to the current rows, using id as the key for merging.
				JsonUtil.mergeList(mamaQuanDetails, list, "id",false);
				mamaquanAdapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
			}
			// Fewer than 10 rows marks the last page: 7 rows removes the footer, while 10 rows
			// adds it back if it had been removed.
			if (list == null || list.size() < 10)
				listView.removeFooterView(footview);
			else if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(footview);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops whichever spinner pullfalg says is running, so a failed request does not leave it
	 * turning.
	 */
	private void finishPullRefresh() {
		if (pullfalg == 0)
			mPullToRefreshView.onHeaderRefreshComplete();
		else
			mPullToRefreshView.onFooterRefreshComplete();
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("updatestateok");
		myIntentFilter.addAction("deletestateok");
		myIntentFilter.addAction("mum_update2");
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		getdetail(true, null, view);
		// Marks the request as a refresh so disposed replaces the rows.
		pullfalg = 0;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Matches once the row just past the adapter's items, the footer, is on screen after
		// scrolling stops: with 20 items, first visible 15 and 6 visible, lastVisibleIndex is 20.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == mamaquanAdapter.getCount()) {
			if (mamaQuanDetails.size() > 0) {
				pullfalg = 1;
				// The id of the last loaded post is the cursor for the next page.
				getdetail(
						false,
						String.valueOf(mamaQuanDetails.get(
								mamaQuanDetails.size() - 1).id),
						null);
			} else {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// firstVisibleItem 15 with 6 rows visible gives 20.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	protected void onDestroy() {
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		// Releases any receivers the injector registered, apart from the one registered above.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
			// Only mum_update2 is handled; the other registered actions reach this method and are
			// ignored.
			if ("mum_update2".equals(intent.getAction())) {
					MamaQuanDetail mamaQuanDetail = (MamaQuanDetail) intent
							.getSerializableExtra("mamaQuanDetail");
					// The id check skips a position that now holds another post; a position out of
					// range throws and is caught below.
					int position = intent.getIntExtra("position", 0);
					String action = intent.getStringExtra("action");
					if ("delete".equals(action)) {
						if (mamaQuanDetails.get(position) != null&&mamaQuanDetails.get(position).id==mamaQuanDetail.id)
							mamaQuanDetails.remove(position);
					} else {
						if (mamaQuanDetails.get(position) != null&&mamaQuanDetails.get(position).id==mamaQuanDetail.id)
							mamaQuanDetails.set(position, mamaQuanDetail);
					}
					mamaquanAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mama_sendcomment:
			commending = true;
			// The text is copied into the shared params before the box is cleared below.
			hashMap.put("content", mamaquancomment_editText.getText()
					.toString().trim());
			sendComment(hashMap);
			bottomlin.setVisibility(View.GONE);
			emojilayout.setVisibility(View.GONE);
			mamaquancomment_editText.setText("");
			inputManager.hideSoftInputFromWindow(
					mamaquancomment_editText.getWindowToken(), 0);
			break;
		case R.id.mama_biaoqing:
			// The emoji pages are rebuilt before the panel is toggled, and the keyboard is then
			// hidden so the two do not show together.
			this.initEmojiView();
			if (emojilayout.getVisibility() == View.GONE) {
				emojilayout.setVisibility(View.VISIBLE);
			} else {
				emojilayout.setVisibility(View.GONE);
			}
			setInputMethod(false);
			break;
		default:
			break;
		}

	}
	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		// Pull-up is closed at once; paging comes from onScrollStateChanged.
		mPullToRefreshView.onFooterRefreshComplete();
	}
}

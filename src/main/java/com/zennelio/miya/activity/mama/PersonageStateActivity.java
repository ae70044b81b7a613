/*
 * Shows one user's diary feed: a profile header with avatar, background and a due-date or baby
 * badge, a pull-to-refresh list of entries, and a comment bar with an emoji panel. onCreate
 * injects views, reads the intent in initData, builds the header and list, and then requests the
 * first page through getdetail. Every server reply goes through disposed, which fills the shared
 * mamaQuanDetails list behind personageAdapter and decides whether the footer stays. The pullfalg
 * field tells disposed whether to replace or append. Broadcasts from other screens edit the same
 * list in place.
 */
package com.zennelio.miya.activity.mama;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.adapter.EmojiGridAdapter;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.adapter.MamaQuanAdapter;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.listener.EmojiItemClickListener;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人动态页面
 */
public class PersonageStateActivity extends CommonActivity implements
		View.OnClickListener, AbsListView.OnScrollListener,
		PullToRefreshView1.OnFooterRefreshListener,
		PullToRefreshView1.OnHeaderRefreshListener {

	/**
	 * Index of the first visible row, as reported by onScroll; read when deciding whether an
	 * update broadcast triggers a reload.
	 */
	int firstVisibleItem;
	/**
	 * First visible position plus visible count minus 2; onScrollStateChanged compares it with the
	 * adapter count to detect the end of the list.
	 */
	int lastVisibleIndex;
	MamaQuanAdapter personageAdapter;
	ArrayList<MamaQuanDetail> mamaQuanDetails;
	@ViewInject(R.id.mamaquan_refresh_view)
	private PullToRefreshView1 mPullToRefreshView;

	@ViewInject(R.id.image_id)
	private ImageView back;
	@ViewInject(R.id.mamaquan_subject)
	private TextView title;
	@ViewInject(R.id.mamaquan_share)
	private TextView share;
	@ViewInject(R.id.mama_d_list)
	public ListView listView;
	public EmojiLoader loader;
	@ViewInject(R.id.mama_emoji_laout)
	LinearLayout emojilayout;
	private ViewPager emojiviewpager;
	
	public DefaultBitmapLoadCallBack<ImageView> roundCallback;
	private ViewListPagerAdapter pageradapter;
	private ArrayList<View> viewlist;
	@ViewInject(R.id.mama_biaoqing)
	private ImageView biaoqing;
	@ViewInject(R.id.mamaquancomment_editText)
	public EditText mamaquancomment_editText;
	public String miyaid;
	public String mynickname;
	ImageView bgImage;
	private View headview;
	public Dialog dialog;
	ImageView mypic;
	private ApplicationUtil applicationUtil;

	public BitmapUtils bitmapUtils;
	private String pic;
	@ViewInject(R.id.mama_bottom_lin)
	public LinearLayout bottomlin;// 发表评论的层

	@ViewInject(R.id.mama_sendcomment)
	public TextView sendcomment;

	private MyBroadcastReceiver broadcastReceiver;
	public Config config;
	public InputMethodManager inputManager;
	public ImageUtils utils;
	public int width;
	/**
	 * Holds the pending comment's target fields, filled by setinfosub; the text content is added
	 * when the send button is pressed.
	 */
	private HashMap<String, Object> hashMap = new HashMap<String, Object>();
	public boolean isDeleteDiary = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be injected before anything else runs, because the input manager, initData
		// and the header code all use injected fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mamaquan_layout);
		Log.i("resend", "------------------create");
		AnnotationInjector.injectViews(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		inputManager = (InputMethodManager) mamaquancomment_editText
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// initData must run first: it sets self, mynickname and utils, which initheadview reads.
		// initheadview must run before initView, which adds headview to the list.
		initData();
		initheadview();
		initView();
		// Loads the first page: a null lastId means no paging cursor and a cached request keyed by
		// this user's id.
		getdetail(false, null, null);
		setOnClickListener();

		addTextChanged();

		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
	}

	/**
	 * Handles the "updateuserpic" broadcast named in its annotation. It only redraws the avatar
	 * when this feed belongs to the logged-in user, so another user's avatar is left alone.
	 * disposed also calls it with null arguments, which it never reads.
	 */
	@Broadcast("updateuserpic")
	private void onPicChanged(Context context, Intent intent) {
		if (miyaid.equals(applicationUtil.getConfig().getUsername())) {
			String pic = applicationUtil.getConfig().getPic();
			bitmapUtils.display(mypic, pic, roundCallback);
		}
	}

	private void initheadview() {
		headview = LinearLayout.inflate(this, R.layout.mamaquanheadview, null);
		TextView uername = (TextView) headview.findViewById(R.id.uername);
		mypic = (ImageView) headview.findViewById(R.id.headerusericon);
		uername.setText(mynickname);
		bgImage = (ImageView) headview.findViewById(R.id.diaryheaderbg);
		RelativeLayout search_layout = (RelativeLayout) headview
				.findViewById(R.id.search_layout);
		search_layout.setVisibility(View.GONE);
		LinearLayout mLinINExpress = (LinearLayout) headview
				.findViewById(R.id.neslin);
		mLinINExpress.setVisibility(View.GONE);
		TextView birth = (TextView) headview.findViewById(R.id.birth);
		
		// For one's own feed the date comes from the locally stored user as a timestamp. For
		// others it comes from the intent, either as a timestamp extra or as ready-made text,
		// which is passed with isTimestamp false.
		if (self) {
			Users user = getMyApplication()
					.getDBManager(UserDBManager.class).getUser();
			String except = (user == null ? "" : user.getExpected());
			setExceptedBg(except, birth, true);
		} else {
			String excepted = getIntent().getStringExtra("excepted");
			if (TextUtils.isEmpty(excepted)) {
				setExceptedBg(getIntent().getStringExtra("exceptedStr"), birth,
						false);
			} else {
				setExceptedBg(excepted, birth, true);
			}
		}
		initheadviewbg();
		// 进入我的home页
		bgImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						Discover_MyHome.class);
				if (self) {
					intent.putExtra("flag", "my");
				} else {
					intent.putExtra("flag", "other");
				}
				intent.putExtra("miyaId", miyaid);
				intent.putExtra("targetClassName",
						PersonageStateActivity.class.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		});


	}

	/**
	 * Shows or hides the badge beside the name. Empty input makes it invisible. A timestamp is
	 * first turned into text by DateUtil, and a non-numeric string there throws and is caught,
	 * leaving the badge as it was.
	 */
	private void setExceptedBg(String excepted, TextView birth,
			boolean isTimestamp) {
		try {
			if (!StringUtil.isEmpty(excepted)) {
				birth.setVisibility(View.VISIBLE);
				final Resources mRes = getResources();
				if (isTimestamp) {
					excepted = DateUtil.formatTimestamp(Long.valueOf(excepted));
				}
				// 除“宝宝xx”外（含“宝宝今天出生”）都显示怀孕图标
				if (excepted.equals("宝宝今天出生") || !excepted.startsWith("宝宝")) {
					Drawable draw = mRes.getDrawable(R.drawable.gestaion_sign);
					draw.setBounds(0, 0, draw.getMinimumWidth(),
							draw.getMinimumHeight());
					birth.setCompoundDrawables(draw, null, null, null);// 设置左图标
					birth.setBackgroundResource(R.drawable.baby_circlebg);
					birth.setText(excepted.substring(2, excepted.length()));// 设置值
				} else {
					Drawable draw = mRes.getDrawable(R.drawable.baby_sign);
					draw.setBounds(0, 0, draw.getMinimumWidth(),
							draw.getMinimumHeight());
					birth.setCompoundDrawables(draw, null, null, null);// 设置左图标
					birth.setBackgroundResource(R.drawable.gestation_bg);
					birth.setText(excepted.substring(2, excepted.length()));// 设置值
				}
			} else {
				birth.setVisibility(View.INVISIBLE);// 隐藏显示预产的图标
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fallback avatar lookup, used by disposed when neither the intent nor the feed supplied a
	 * picture. The reply is parsed as Users, and only its pic is displayed.
	 */
	private void getfrnickPic(final String miyaId) {
		HttpUtil.doRequest("http://api.app.example/front/user/info.htm",
				new HttpUtil.CachedRequest(this, miyaId) {
					@Override
					protected boolean processResult(String res) throws Exception {
						Users info = JsonUtil.fromJson(res, Users.class);
						if (info != null) {
							bitmapUtils.display(mypic, info.getPic(),
									roundCallback);
						}
						return true;
					}

					@Override
					protected void processFailed(boolean networkError) {
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", miyaId);
					}
				}, false);
	}

	/**
	 * 获取headview 的背景图片
	 */

	private void initheadviewbg() {
		// Requests the header background image for miyaid.
		HttpUtil.doRequest("http://api.app.example/front/diary/userbg.htm", new HttpUtil.CachedRequest(
				getApplicationContext(), false) {
			@Override
			protected Long getCacheTime() {
				// Another user's background is cached for 86400000 ms, which is 24 hours; one's
				// own gets null so it is not held that long.
				return self ? null : Long.valueOf(86400000L);
			}

			@Override
			protected boolean processResult(String res) throws Exception {
				String bgUrl = new JSONObject(res).getString("url");
				// A url that reads as the text "null" is skipped, leaving the default background.
				if (!"null".equals(bgUrl)) {
					BitmapUtils bitmap = utils.getBitmapUtils(PersonageStateActivity.this);
					bitmap.display(bgImage, bgUrl);
				}
				return true;
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
			}

			@Override
			protected void processFailed(boolean networkError) {
			}
		}, false);
	}

	/**
	 * Wires the list: headview and footview are added before setAdapter, which older ListView
	 * versions require. The shared touch listener is attached through frparent.
	 */
	public void initView() {
		LayoutInflater vi = LayoutInflater.from(getApplicationContext());
		footview = vi.inflate(R.layout.listviewfootview, null);
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		String label = new Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();
		listView.addHeaderView(headview);
		listView.addFooterView(footview);
		listView.setAdapter(personageAdapter);
		listView.setOnScrollListener(this);
		back.setVisibility(View.VISIBLE);
		share.setVisibility(View.GONE);
		frparent(listView);
	}

	/**
	 * Any touch on the list closes the comment bar, the emoji panel and the keyboard. Returning
	 * false lets the list still scroll and receive item clicks.
	 */
	private void frparent(View listView) {
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (bottomlin.getVisibility() == View.VISIBLE) {
					// hide 评论backgroud 层
					bottomlin.setVisibility(View.GONE);
				}
				if (emojilayout.getVisibility() == View.VISIBLE) {
					emojilayout.setVisibility(View.GONE);
				}
				inputManager.hideSoftInputFromWindow(
						mamaquancomment_editText.getWindowToken(), 0);
				return false;
			}
		});
	}

	/**
	 * Builds one eight-column GridView page per emoji group, applicationUtil.sampleSize pages in
	 * all, each wired to insert into the comment box. The method is called on every emoji button
	 * tap, so the pages are rebuilt each time.
	 */
	public void initEmojiView() {
		emojiviewpager = (ViewPager) findViewById(R.id.mama_emojiviewpager);
		viewlist = new ArrayList<View>();
		for (int i = 0; i < applicationUtil.sampleSize; i++) {
			GridView view = new GridView(this);
			view.setAdapter(new EmojiGridAdapter(getApplicationContext(),
					loader, i, applicationUtil));
			view.setPadding(25, 25, 25, 0);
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

	/**
	 * Reads the feed owner's miyaid, nickname, avatar and self flag from the intent. It also
	 * creates the list, adapter and bitmap helpers that the rest of the page shares.
	 */
	public void initData() {
		applicationUtil = (ApplicationUtil) getApplication();
		mamaQuanDetails = new ArrayList<MamaQuanDetail>();
		config = applicationUtil.getConfig();
		miyaid = getIntent().getStringExtra("miyaid");
		mynickname = getIntent().getStringExtra("nickname");
		pic = getIntent().getStringExtra("pic");
		self = getIntent().getBooleanExtra("self", false);
		isDeleteDiary = getIntent().getBooleanExtra("isDeleteDiary", false);
		title.setText(mynickname);
		loader = new EmojiLoader(this);
		utils = ((ApplicationUtil)this.getApplicationContext()).getCacheHelper();
		bitmapUtils = utils.getBitmapUtils();
		roundCallback = utils.getRoundCallback();
		personageAdapter = new MamaQuanAdapter(this,
				getApplicationContext(), mamaQuanDetails);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks closer than 1000 ms to the previous accepted click are ignored, so a
				// double tap opens only one detail page.
				if ((System.currentTimeMillis() - currentTime) > 1000) {
					currentTime = System.currentTimeMillis();
					// List position 0 is the header, so data index is position - 1. Position 3
					// opens mamaQuanDetails[2]; the header and footer fall outside the range
					// check.
					if (position - 1 != -1 && position - 1 < mamaQuanDetails.size()) {
						if (mamaQuanDetails.get(position - 1) != null) {
							Intent intent = new Intent(
									PersonageStateActivity.this,
									MumDetailsActivity.class);
							intent.putExtra("targetClassName",
									PersonageStateActivity.class.getName());
							MamaQuanDetail content = mamaQuanDetails
									.get(position - 1);
							intent.putExtra("mamaQuanDetail", content);
							intent.putExtra("position", position - 1);
							intent.putExtra("type", "person");
							ActivityAnimUtil.setTransition(R.anim.push_right_in,
									R.anim.push_left_out);
							startActivity(intent);
							overridePendingTransition(R.anim.push_right_in,
									R.anim.push_left_out);
						}
					}
				}
			}
		});
	}

	/**
	 * This click listener replaces the one set in setOnClickListener, because it is assigned later
	 * in onCreate and a view keeps only one click listener. A soft input mode of 0 hides the emoji
	 * panel.
	 */
	private void addTextChanged() {
		mamaquancomment_editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = PersonageStateActivity.this.getWindow()
						.getAttributes().softInputMode;
				if (i == 0) {
					emojilayout.setVisibility(View.GONE);
				}
			}
		});

		// Typed text reaches FaceWatcherImpl, which enables or disables the send button.
		loader.bindEditText(mamaquancomment_editText, new FaceWatcherImpl(), true);
	}

	/**
	 * Bound to the back image through the annotation: closes the page with a slide-out animation.
	 */
	@OnClick(R.id.image_id)
	private void gotoWriteState(View view) {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	private void setOnClickListener() {
		sendcomment.setOnClickListener(this);
		mamaquancomment_editText.setOnClickListener(this);
		biaoqing.setOnClickListener(this);
		mPullToRefreshView.setOnClickListener(this);
	}

	/**
	 * Fetches one page of the feed. lastId null means the first page, cached under the url plus
	 * miyaid. Otherwise, older entries after that id are fetched without a cache key. refreshView,
	 * when given, is told which refresh finished.
	 */
	private void getdetail(boolean pullup, final String lastId, final PullToRefreshView1 refreshView) {
		String cacheDataSourceKey = null;
		if(lastId == null){
			cacheDataSourceKey = "http://api.app.example/front/diary/mine1.htm"+miyaid;
		}
		HttpUtil.doRequest("http://api.app.example/front/diary/mine1.htm", new HttpUtil.CachedRequest(
				this, cacheDataSourceKey) {

			@Override
			protected boolean processResult(String result) throws Exception {
				try {
					// The loading dialog may already be gone or its window detached, so cancelling
					// is guarded and any exception is only printed.
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				disposed(result);
				endRefresh();
				return true;
			}
			
			private void endRefresh(){
				if(refreshView != null){
					// Paged loads end the footer spinner, and first-page loads end the header
					// spinner.
					if(lastId != null){
						refreshView.onFooterRefreshComplete();
					}else{
						refreshView.onHeaderRefreshComplete();
					}
				}
			}

			@Override
			protected void processFailed(boolean networkError) {
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(networkError){
					this.toastNoNet();
				}
				endRefresh();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				// Cleared first so that only these fields are sent. currentMiyaid is the logged-in
				// user, while miyaid is the feed owner.
				params.clear();
				params.put("self", self);
				params.put("miyaid", miyaid);
				if(lastId != null){
					params.put("lastId", lastId);
				}
				params.put("currentMiyaid", config.getUsername());
			}
		}, pullup);
	}

	/**
	 * Parses the reply into entries and applies them according to pullfalg: 0 replaces the list,
	 * any other value merges them after the existing ones, both keyed on "id". It then picks the
	 * avatar and decides whether the footer stays.
	 */
	final void disposed(String result) {
		try {
			List<MamaQuanDetail> details = JsonUtil.parseList(result, MamaQuanDetail.class);
			// An empty page removes the footer at once. A null parse result skips this and is
			// handled by the size check below.
			if (details != null && details.size() <= 0) {
				listView.removeFooterView(footview);
			}

			if (pullfalg == 0) {
				// An empty reply leaves the current list untouched instead of clearing it.
				if (!"".equals(result)) {
					mamaQuanDetails.clear();
					JsonUtil.mergeList(mamaQuanDetails, details, "id", true);
					personageAdapter.notifyDataSetChanged();
					String label = "更新于:" + new Date().toLocaleString();
					mPullToRefreshView.onHeaderRefreshComplete();
				}
			} else {
				JsonUtil.mergeList(mamaQuanDetails, details, "id", false);
				personageAdapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
				
			}
			// Avatar precedence is the intent's pic first, then the first entry's userpic, then a
			// separate user-info request. onPicChanged then overrides with the stored picture when
			// the feed is one's own.
			if (pic != null) {
				bitmapUtils.display(mypic, pic, roundCallback);
			} else if (details != null && details.size() > 0) {
				String userpic = details.get(0).userpic;
				// headview
				bitmapUtils.display(mypic, userpic, roundCallback);
				// head
				onPicChanged(null, null);
			} else {
				getfrnickPic(miyaid);
			}
			// Fewer than 10 entries means no further page, so the footer goes. For example, 7
			// entries remove it and 10 keep it, re-adding it if an earlier short page had removed
			// it.
			if (details == null || details.size() < 10) {
				listView.removeFooterView(footview);
			} else if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footview);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Time of the last accepted item click, used for the one-second guard.
	 */
	long currentTime = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mamaquan_refresh_view:
			// Tapping the refresh container closes the comment bar and the keyboard.
			if (bottomlin.getVisibility() == View.VISIBLE) {
				// hide 评论backgroud 层
				bottomlin.setVisibility(View.GONE);
			}
			inputManager.hideSoftInputFromWindow(
					mamaquancomment_editText.getWindowToken(), 0);
			break;

		case R.id.mama_biaoqing:
			// Rebuilds the emoji pages, toggles the panel and hides the keyboard so the two do not
			// overlap.
			initEmojiView();
			if (emojilayout.getVisibility() == View.GONE) {
				emojilayout.setVisibility(View.VISIBLE);
			} else {
				emojilayout.setVisibility(View.GONE);
			}
			setInputMethod(false);
			break;

		case R.id.mama_sendcomment:
			/*
			 * 这里发动状态评论的地方
			 */
			hashMap.put("content", mamaquancomment_editText.getText()
					.toString().trim());
			// The map already holds id, miyaid and optional reply target from setinfosub. The bar
			// is closed and the box cleared right after the request is started.
			sendComment(hashMap);

			bottomlin.setVisibility(View.GONE);
			emojilayout.setVisibility(View.GONE);
			mamaquancomment_editText.setText("");
			inputManager.hideSoftInputFromWindow(
					mamaquancomment_editText.getWindowToken(), 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Loading footer, removed and re-added by disposed depending on page size.
	 */
	View footview;
	/**
	 * True when the feed belongs to the logged-in user. It changes the cache time, the home-page
	 * flag, the badge source and the "self" request parameter.
	 */
	public boolean self;
	/**
	 * 0 makes disposed replace the list, and 1 makes it append a page.
	 */
	private int pullfalg;

	// 判断是否打开或关闭的软件盘
	public void setInputMethod(boolean isshow) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isshow && !inputMethodManager.isActive()) {
			inputMethodManager.showSoftInput(mamaquancomment_editText,
					InputMethodManager.SHOW_FORCED);
		} else if (!isshow && inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(
					mamaquancomment_editText.getWindowToken(), 0);
		}
	}

	/**
	 * Linear scan for the entry with this id. A null id returns null, and with duplicate ids the
	 * last match wins.
	 */
	public MamaQuanDetail checkStateList(Integer id) {
		MamaQuanDetail detail = null;
		for (MamaQuanDetail md : mamaQuanDetails) {
			if (id != null && md.id == id) {
				detail = md;
			}
		}
		return detail;
	}

	

	/**
	 * Posts a comment of type 1 with every field from map. A positive status in the reply counts
	 * as success and is passed to the adapter along with the matched entry.
	 */
	public void sendComment(final HashMap<String, Object> map) {
		final MamaQuanDetail detail = checkStateList((Integer) map.get("id"));
		HttpUtil.doRequest("http://api.app.example/front/diary/comment.htm", new HttpUtil.CachedRequest(this,false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				ResponseStatus rStatus = JsonUtil.fromJson(result, ResponseStatus.class);
				if (Integer.valueOf(rStatus.getStatus()) > 0) {
					// 更新数据 ---评论完之后 更新adapter
					personageAdapter.appendComment(map, detail,
							Integer.valueOf(rStatus.getStatus()));
				}
				return true;
			}

			@Override
			protected void processFailed(boolean networkError) {
				if(networkError){
					this.toastNoNet();
				}
			}
			
			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("type", 1);
				params.putAll(map);
				Log.i("回复--url--->", "http://api.app.example/front/diary/comment.htm" + params.toString());
			}
		}, false);
	}

	/**
	 * Clearing first keeps an earlier reply's toId and toNickname from leaking into a plain
	 * comment. A null toId means the comment goes to the entry itself.
	 */
	public void setinfosub(Integer id, String miyaid, String toId,
			String nickname) {
		hashMap.clear();
		hashMap.put("miyaid", miyaid);
		hashMap.put("id", id);
		if (toId != null) {
			hashMap.put("toId", toId);
			hashMap.put("toNickname", nickname);
		}

	}

	private class FaceWatcherImpl implements EmojiLoader.EmojiTextWatcher {
		@Override
		public void afterTextChanged(String text) {
			// Empty text disables the send button. Lengths from 1 to 999 enable it. Text of 1000
			// or more characters reaches the last branch, which shows the too-long toast and
			// leaves the button as it was.
			if (text.length() == 0) {
				sendcomment
						.setBackgroundResource(R.drawable.fasong_no);
				sendcomment.setClickable(false);
			} else if (text.length() > 0 && text.length() < 1000) {
				sendcomment.setClickable(true);
				sendcomment.setBackgroundResource(R.drawable.fasong);
			} else if (text.length() >= 200) {
				Toast.makeText(applicationUtil, "对不起，您输入的内容过长",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Pulling up only stops the spinner; older pages load from onScrollStateChanged instead.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		// Reloads the first page. pullfalg 0 makes disposed replace the list rather than append.
		getdetail(true, null, view);
		pullfalg = 0;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With the header at position 0 and the footer last, N entries put the footer at position
		// N + 1. When it is the last visible row, first + visible - 2 equals N, the adapter count.
		// Idle at that point loads the page after the last entry's id.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == personageAdapter.getCount()) {
			if (mamaQuanDetails.size() > 0){
				pullfalg = 1;
				getdetail(true, String.valueOf(mamaQuanDetails.get(mamaQuanDetails.size()-1).id), null);
			}else{
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
	}

	/**
	 * Listens for five actions from other screens: feed updates, mentions, deletions, user changes
	 * and single-entry edits. onDestroy unregisters the receiver.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("updatestateok");
		myIntentFilter.addAction("atmestateok");
		myIntentFilter.addAction("deletestateok");
		myIntentFilter.addAction("updateuser");
		myIntentFilter.addAction("mum_update1");
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	/**
	 * Applies changes made elsewhere to the shared list. Each action is handled independently, and
	 * any exception, such as a position beyond the list, is caught and printed.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();

				if ("mum_update1".equals(action)) {
					MamaQuanDetail mamaQuanDetail = (MamaQuanDetail) intent
							.getSerializableExtra("mamaQuanDetail");
					// The sender's position is trusted only if the entry there still has the same
					// id. This way a list that changed since the detail page opened is not edited
					// wrongly.
					int position = intent.getIntExtra("position", 0);
					String action1 = intent.getStringExtra("action");
					if ("delete".equals(action1)) {
						if (mamaQuanDetails.get(position) != null
								&& mamaQuanDetails.get(position).id == mamaQuanDetail.id) {
							mamaQuanDetails.remove(position);
						}
					} else {
						if (mamaQuanDetails.get(position) != null
								&& mamaQuanDetails.get(position).id == mamaQuanDetail.id) {
							mamaQuanDetails.set(position, mamaQuanDetail);
						}
					}
					personageAdapter.notifyDataSetChanged();
				}

				if ("updatestateok".equals(action)) {
					// Only reloads the first page when the user is near the top, so someone
					// reading far down is not jumped back.
					if (firstVisibleItem < 10) {
						try {
							if (!dialog.isShowing()) {
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						pullfalg = 0;
						getdetail(true, null, null);
					}
				}
				if ("deletestateok".equals(action)) {
					MamaQuanDetail state = (MamaQuanDetail) intent
							.getSerializableExtra("state");
					mamaQuanDetails.remove(state);
				}
				if ("updateuser".equals(action)) {
					// Takes the owner id and nickname from the current login settings.
					applicationUtil = (ApplicationUtil) getApplication();
					config = applicationUtil.getConfig();
					miyaid = config.getUsername();
					mynickname = config.getName();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Both the receiver registered in onCreate and the annotation-based ones are released
		// before the activity is torn down.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

}

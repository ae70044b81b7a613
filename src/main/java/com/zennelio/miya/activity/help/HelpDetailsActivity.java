/*
 * Shows one help question (author, birth label, text, photos, helpers) above a list of comments,
 * and lets the user comment, reply, copy, delete or report comments. The question comes serialized
 * in the intent or is fetched by id, and either way setAllDataView fills the header and starts the
 * first comment fetch. Comments live in one list that the adapter wraps. The first page replaces
 * its contents, and later pages, requested when scrolling reaches the end, are merged in, with
 * pullfalg choosing which. A shared parameter map holds the post id, the user id and an optional
 * reply target; row taps set it and each send uses it.
 */
package com.zennelio.miya.activity.help;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mama.LinkMovementClickMethod;
import com.zennelio.miya.activity.mama.MamaClickableSpan;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.SendShare;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.report.Report;
import com.zennelio.miya.adapter.CommentAdapter;
import com.zennelio.miya.adapter.EmojiGridAdapter;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.adapter.PhotoGridAdapter;
import com.zennelio.miya.bean.Helps;
import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.listener.EmojiItemClickListener;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.myview.CommentMenu;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.FeatureFlags;
import com.zennelio.miya.uitls.ImageOptions;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.ListDialog;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens to its own list scrolling and pull-to-refresh. Scrolling drives paging, while both pull
 * callbacks only end the refresh animation.
 */
public class HelpDetailsActivity extends CommonActivity implements AbsListView.OnScrollListener, PullToRefreshView1.OnFooterRefreshListener, PullToRefreshView1.OnHeaderRefreshListener {

	private ImageLoader imageLoader;
	private ImageView mUserPic;
	private TextView mBirth;
	private TextView mUserName;
	private TextView mContent;
	private ImageView mPhotoImg;
	private GridView mGridView;
	private TextView mTime;
	private RelativeLayout mHelpLayout;
	private TextView mHelpUsers;
	/**
	 * Divider in the header, made visible once a fetch returns comments or a send succeeds.
	 */
	View mCommentLine;

	@ViewInject(R.id.help_d_list)
	public ListView listView;

	@ViewInject(R.id.help_refresh_view)
	private PullToRefreshView1 mPullToRefreshView;

	private View footview;
	Helps mHelps;
	/**
	 * The list the comment adapter wraps. It is changed in place (cleared, merged, appended,
	 * removed) and only reassigned in initData, so notifyDataSetChanged is enough to refresh the
	 * rows.
	 */
	ArrayList<MamaQuanComment> mCommentList = null;
	CommentAdapter mMumCommentAdapter = null;
	public EmojiLoader loader;
	@ViewInject(R.id.mama_emoji_laout)
	LinearLayout emojilayout;
	public String mynickname;
	InputMethodManager inputManager;
	@ViewInject(R.id.mamaquancomment_editText)
	public EditText mamaquancomment_editText;
	String miyaid;
	@ViewInject(R.id.mama_sendcomment)
	TextView sendcomment;
	ArrayList<MamaQuanComment> tempList;

	/**
	 * lastVisibleIndex is set in onScroll and read in onScrollStateChanged to detect that the end
	 * of the list was reached.
	 */
	int lastVisibleIndex, firstVisibleItem;
	@ViewInject(R.id.back_textview_id)
	private TextView mBackTitle;
	public ImageUtils utils;

	private ViewPager emojiviewpager;
	private ArrayList<View> viewlist;
	private ViewListPagerAdapter pageradapter;
	CommentMenu helper2;
	public DefaultBitmapLoadCallBack<ImageView> roundCallback;
	private Report report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be injected before initView, which uses the injected list and refresh view.
		// initView must run before initData, whose setAllDataView writes into the header views
		// that initView finds.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_details_layout);
		AnnotationInjector.injectViews(this);
		imageLoader = ((ApplicationUtil)ApplicationUtil.getInstance()).getImageLoader();
		initView();
		initData();
	}

	private void initView() {

		// The question itself is a list header, so position 0 is this header and comment i sits at
		// position i+1.
		View conver = LayoutInflater.from(getApplicationContext()).inflate(R.layout.help_details_headview, null);

		mUserPic = (ImageView) conver.findViewById(R.id.userpic);
		mUserName = (TextView) conver.findViewById(R.id.username);
		mBirth = (TextView) conver.findViewById(R.id.birth);
		mContent = (TextView) conver.findViewById(R.id.comment_content);
		mPhotoImg = (ImageView) conver.findViewById(R.id.photo_img);
		mGridView = (GridView) conver.findViewById(R.id.photo_gridview);
		mTime = (TextView) conver.findViewById(R.id.time);
		mHelpLayout = (RelativeLayout) conver.findViewById(R.id.help_layout);
		mHelpUsers = (TextView) conver.findViewById(R.id.help_users);
		mCommentLine = conver.findViewById(R.id.comment_line);

		mPullToRefreshView.setOnHeaderRefreshListener((PullToRefreshView1.OnHeaderRefreshListener)this);
		mPullToRefreshView.setOnFooterRefreshListener((PullToRefreshView1.OnFooterRefreshListener)this);
		new Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();

		listView.addHeaderView(conver);
		footview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.listviewfootview, null);
		listView.addFooterView(footview);
		listView.setOnScrollListener(this);

		mBackTitle.setText(R.string.question_details);
		mUserPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the post author's profile. The extras name this activity as the target and
				// mark the profile as another user's.
				Intent intent = new Intent(HelpDetailsActivity.this, Discover_MyHome.class);
				intent.putExtra("targetClassName", HelpDetailsActivity.class.getName());
				intent.putExtra("miyaId", mHelps.miyaid);
				intent.putExtra("flag", "other");
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		});
	}

	private long currentTime = 0L;
	@OnClick(R.id.titleRight)
	private void onSendShare(View view){
		// Taps within 1000 ms of the last accepted one are ignored; e.g. taps at 5000 and 5600 ms
		// drop the second, since 600 is not above 1000.
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			ArrayList<String> menu=new ArrayList<String>();
			menu.add("转发");
			new ListDialog(this, menu) {
				@Override
				public void setitemclick(int position) {
					switch (position) {
					case 0://转他人
						// The only menu entry forwards the post, titled with the author's birth
						// label plus a suffix, passing the post id, the author picture and the
						// constant 20.
						new SendShare(HelpDetailsActivity.this, miyaid).sendshareMsg(
								"", (mHelps.birth+"的求助信息"), String.valueOf(mHelps.id), mHelps.userpic, 20);
						break;

					default:
						break;
					}
				}

			}.showDialog();
		}
	}
	
	/**
	 * Reads the user id and nickname from config before the post is shown, since setAllDataView
	 * and the send paths need miyaid. A post passed in the intent is shown at once; otherwise one
	 * is fetched by the "id" extra, and with neither, nothing loads.
	 */
	private void initData() {
		report = new Report(getApplicationContext(), this);
		inputManager = (InputMethodManager) mamaquancomment_editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mCommentList = new ArrayList<MamaQuanComment>();
		Config mumconfig = ((ApplicationUtil) getApplicationContext()).getConfig();
		miyaid = mumconfig.getUsername();
		mynickname = mumconfig.getName();
		utils = ((ApplicationUtil) getApplicationContext()).getCacheHelper();
		loader = new EmojiLoader(this);
		addTextChanged();
		mHelps = (Helps) getIntent().getSerializableExtra("helps");
		if (mHelps != null)
			setAllDataView();
		else {
			String id = getIntent().getStringExtra("id");
			if (!TextUtils.isEmpty(id)) {
				getHelpDetails(id);
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Nicknames containing "游客" count as guests and only get a tip.
				if (mynickname.indexOf("游客") >= 0)
					DialogUtil.showTip(HelpDetailsActivity.this, HelpDetailsActivity.class.getName(), "游客不能评论哦~");
				else {

					try {
						// Minus one skips the header row. A header tap gives index -1 and a footer
						// tap one past the end, and the resulting exception is caught, so nothing
						// happens.
						MamaQuanComment comment = mCommentList.get(arg2 - 1);
						if (comment != null) {
							mamaquancomment_editText.setHint("回复给" + comment.nickname);
							// Arms the shared map with this comment's author as reply target; the
							// next send carries it.
							setinfosub(mHelps.diaryid, miyaid, comment.miyaid, comment.nickname);
							mamaquancomment_editText.requestFocus();
							inputManager.showSoftInput(mamaquancomment_editText, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// header and footer rows have no comment behind them
				if (arg2 > 0 && arg2 <= mCommentList.size()) {
					MamaQuanComment comment = mCommentList.get(arg2 - 1);
					// Menu order is copy (only when enabled), then delete for the user's own
					// comment or report for anyone else's. comtiemclick relies on this order.
					ArrayList<String> menu = new ArrayList<String>();
					if (FeatureFlags.copyEnabled) {
						menu.add("复制");
					}
					helper2 = new CommentMenu(arg1, arg2, comment, new comtiemclick(), HelpDetailsActivity.this, null);
					if (comment.miyaid.equals(miyaid)) {
						menu.add("删除");
						helper2.showItems(menu);
					} else {
						menu.add("举报");
						helper2.showItems(menu);
					}
				}
				// Returning true consumes the long press, including on header and footer rows, so
				// no normal click follows.
				return true;
			}

		});

	}

	private void getHelpDetails(final String id) {
		final String url = "http://service.example/front/user/findhelpone.htm";
		// The fetched question is cached under the URL plus its id.
		String cacheKey = url + id;
		HttpUtil.CachedRequest request = new HttpUtil.CachedRequest(getApplicationContext(), cacheKey) {
			@Override
			protected boolean processResult(String result) throws Exception {
				if (!TextUtils.isEmpty(result)) {
					JSONObject obj = new JSONObject(result);
					// A "questionObj" whose string form is "null" means the question is gone, so
					// the screen closes. Any other reply is parsed whole into Helps.
					if (obj.getString("questionObj") != null && "null".equals(obj.getString("questionObj"))) {
						Toast.makeText(getApplicationContext(), "该求助已删除", Toast.LENGTH_SHORT).show();
						finish();
						overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
					} else {
						mHelps = JsonUtil.fromJson(result, Helps.class);
						setAllDataView();
					}

				}
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
				if (noNet)
					toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("questid", id);
			}

		};
		HttpUtil.doRequest(url, request, false);
	}

	final void setAllDataView() {
		// Resets paging mode so the first comment page replaces the list instead of being merged.
		pullfalg = 0;
		// Starts with no reply target, only the user id and post id.
		setinfosub(mHelps.diaryid, miyaid, null, null);
		mMumCommentAdapter = new CommentAdapter(this, getApplicationContext(), mCommentList, mHelps.miyaid, mHelps.birth);
		listView.setAdapter(mMumCommentAdapter);

		// No last id, so this asks for the first page, which is cached.
		getmorecomment(mHelps.diaryid, null, false);
		setData(mHelps);
		if (!TextUtils.isEmpty(mHelps.pic))
			setphotos(mHelps.pic);
		else {
			mPhotoImg.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
		}

		setpraises(mHelps);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copy(String content) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// After copying, the open comment menu is closed.
		cmb.setText(content);

		if (helper2 != null)
			helper2.hidden();
	}

	/**
	 * 评论菜单点击事件
	 */
	class comtiemclick implements CommentMenu.CommentMenuListener {

		@Override
		public void onMenuClick(int menuId, int position, MamaQuanComment comment, String mamaid) {

			String content = comment.content;
			// When copy is off, the menu lacks its first entry, so the id is shifted by one to
			// keep the cases fixed. For example, with copy off, tapping "删除" gives menuId 0, which
			// becomes case 1.
			switch (FeatureFlags.copyEnabled ? menuId : menuId + 1) {
			case 0:// 复制
				Log.i("复制评论", menuId + "****" + position + "***" + content);
				copy(content);
				break;
			case 1:// 删除或举报
				// The same ownership test as the long-press menu picks delete or report.
				if (comment.miyaid.equals(miyaid)) {
					Log.i("删除评论", menuId + "****" + position);
					deletecomment(comment, position);
				} else {
					// Reports the comment's author, passing the comment id.
					report.reportUser(miyaid, 3, comment.miyaid,null,null,comment.id,1);
				}
				if (helper2 != null)
					helper2.hidden();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Sends the user id and comment id to the delete endpoint and updates the local list from the
	 * reply.
	 */
	public void deletecomment(final MamaQuanComment comment, int position) {
		final String url = "http://service.example/front/diary/deletecomm.htm";
		HttpUtil.CachedRequest request = new HttpUtil.CachedRequest(getApplicationContext(), false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				Log.i("删除评论----->", result);
				ResponseStatus status = JsonUtil.fromJson(result, ResponseStatus.class);
				// Any status other than "0" counts as success and removes that comment object; "0"
				// shows the server's reason. The menu is closed on success, error and failure
				// alike.
				if (!status.getStatus().equals("0")) {
					mCommentList.remove(comment);
					mMumCommentAdapter.notifyDataSetChanged();// 刷新 listview 显示
				} else {
					Toast.makeText(HelpDetailsActivity.this.getApplicationContext(), status.getReason(),
							Toast.LENGTH_SHORT).show();
				}
				if (helper2 != null)
					helper2.hidden();
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
				if (helper2 != null)
					helper2.hidden();
				if (noNet)
					toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				params.put("id", comment.id);
				Log.i("删除评论-url--->", url + params.toString());
			}

		};
		HttpUtil.doRequest(url, request, false);
	}

	/**
	 * Builds "name1, name2, ..." followed by helpUsersStrEnd and makes the names tappable. The
	 * block is hidden when there are no helpers.
	 */
	private void setpraises(Helps mumwhist) {
		if (mumwhist.helpusers != null && mumwhist.helpusers.length > 0) {
			mHelpLayout.setVisibility(View.VISIBLE);
			StringBuilder builder = new StringBuilder();
			StringBuilder builder2 = new StringBuilder();
			// len is the last index, so no separator follows the final name.
			int len = mumwhist.helpusers.length - 1;
			for (int i = 0; i < mumwhist.helpusers.length; i++) {
				builder.append(mumwhist.helpusers[i].getNickname());
				if (i != len) {
					builder.append(", ");
				}
			}

			SpannableString str = new SpannableString(builder.append(mumwhist.helpUsersStrEnd));
			// builder2 rebuilds the same names in step, so its length after name i is where that
			// name ends in str.
			for (int i = 0; i < mumwhist.helpusers.length; i++) {
				builder2.append(mumwhist.helpusers[i].getNickname());
				if (i != len) {
					builder2.append(", ");
				}
				MamaClickableSpan mamaCSpan = new MamaClickableSpan(HelpDetailsActivity.this,
						mumwhist.helpusers[i].getMiyaid(), mumwhist.helpusers[i].getNickname(), miyaid,
						MamaQuanActivity.class.getName());
				// Each span runs from 0 to the end of name i, so the spans are nested. For
				// example, names "A" and "BB" give "A, BB" with spans over [0,3) and [0,5), and
				// the trailing helpUsersStrEnd text gets no span.
				str.setSpan(mamaCSpan, 0, builder2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, builder2.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The link movement method is what lets the spans receive taps.
			mHelpUsers.setMovementMethod(LinkMovementClickMethod.getInstance());
			mHelpUsers.setText(str);
		} else {
			mHelpLayout.setVisibility(View.GONE);
		}
	}

	private void setphotos(String pic) {
		// URLs are comma separated: more than one goes to the grid, exactly one to the single
		// image. A string of only commas splits to an empty array and leaves both views as they
		// were.
		String[] arrs = pic.split(",");
		if (arrs.length > 1) {
			mGridView.setVisibility(View.VISIBLE);
			mPhotoImg.setVisibility(View.GONE);
			PhotoGridAdapter gridAdapter = new PhotoGridAdapter(this, getApplicationContext(), arrs, utils,
					2);
			mGridView.setAdapter(gridAdapter);
		} else if (arrs.length == 1) {
			mPhotoImg.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			int position = arrs[0].lastIndexOf('.');
			// The callback resizes the view to the image's shape once it loads.
			utils.getBitmapUtils(this).display(mPhotoImg, arrs[0], null, new bitmapLoadCallBack());
			ArrayList<String> arrList = new ArrayList<String>();
			arrList.add(arrs[0]);
			// Tapping the single image opens the pager on that one URL.
			mPhotoImg.setOnClickListener(new imgOnClickListener(arrList));
		}
	}

	/**
	 * Sizes the image view by orientation before showing the bitmap. The view's layout params must
	 * be LinearLayout.LayoutParams or the cast fails.
	 */
	public class bitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
		@Override
		public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// A null bitmap leaves the view untouched; the default handling still runs below.
			if (bitmap != null) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
				int heightdp;
				int widthdp;
				// Above 240 dpi the long and short sides are 180 and 130 dp, otherwise 130 and 90.
				if (HelpDetailsActivity.this.getResources().getDisplayMetrics().densityDpi > 240) {
					widthdp = 180;
					heightdp = 130;
				} else {
					widthdp = 130;
					heightdp = 90;
				}
				// Whatever their names, height holds the long side and width the short side, in
				// pixels.
				int height = DensityUtil.dip2px(getApplicationContext(), widthdp);
				int width = DensityUtil.dip2px(getApplicationContext(), heightdp);
				// Portrait gets the long side as height, landscape the reverse, and square the
				// long side both ways. For example, at 320 dpi a 600x800 bitmap becomes 130 dp
				// wide and 180 dp tall.
				if (bitmap.getHeight() > bitmap.getWidth()) {
					params.height = height;
					params.width = width;
				} else if (bitmap.getHeight() < bitmap.getWidth()) {
					params.width = height;
					params.height = width;
				} else if (bitmap.getHeight() == bitmap.getWidth()) {
					params.width = height;
					params.height = height;
				}
				container.setLayoutParams(params);
				container.setImageBitmap(bitmap);
			}
			super.onLoadCompleted(container, uri, bitmap, config, from);
		}
	}

	/**
	 * 图片点击事件
	 */
	class imgOnClickListener implements View.OnClickListener {

		ArrayList<String> photoslist = new ArrayList<String>();

		public imgOnClickListener(ArrayList<String> photoslist) {
			this.photoslist = photoslist;
		}

		@Override
		public void onClick(View v) {

			// Shows the photo list in the pager starting at index 0, using the same cached bitmap
			// utils.
			ImagePagerActivity.show(HelpDetailsActivity.this, utils.getBitmapUtils(HelpDetailsActivity.this),
					2, photoslist, 0);
		}

	}

	private void setData(Helps mumwhist) {
		imageLoader.displayImage(mHelps.userpic, mUserPic, ImageOptions.withDefaultImage(R.drawable.img_default));

		mUserName.setText(mHelps.nickname);

		// Labels starting with "宝宝", except exactly "宝宝今天出生", get the baby sign; all others get
		// the gestation sign. Both branches drop the first two characters, so the label needs at
		// least two.
		if (!TextUtils.isEmpty(mHelps.birth)) {
			Resources mResource = getApplicationContext().getResources();
			if (!mHelps.birth.equals("宝宝今天出生") && mHelps.birth.startsWith("宝宝")) {
				Drawable drawableLeft = mResource.getDrawable(R.drawable.baby_sign);
				// setCompoundDrawables draws with the drawable's own bounds, so they are set to
				// its minimum size first.
				drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
				mBirth.setCompoundDrawables(drawableLeft, null, null, null);
				mBirth.setBackgroundResource(R.drawable.gestation_bg);
				mBirth.setText(mHelps.birth.substring(2, mHelps.birth.length()));

			} else {
				Drawable drawableLeft = mResource.getDrawable(R.drawable.gestaion_sign);
				drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
				mBirth.setCompoundDrawables(drawableLeft, null, null, null);
				mBirth.setBackgroundResource(R.drawable.baby_circlebg);
				mBirth.setText(mHelps.birth.substring(2, mHelps.birth.length()));
			}
		}
		if (mHelps.question != null) {
			mContent.setText(mHelps.question);
		}
		mTime.setText(mHelps.createTime);

	}

	/**
	 * Shared parameters for the next comment: user id and post id always, a reply target only
	 * after a row tap, and the content added at send time.
	 */
	private HashMap<String, Object> hashMap = new HashMap<String, Object>();

	final void setinfosub(Integer diaryid, String miyaid, String toId, String toNickname) {
		// Clearing drops any earlier reply target and content before the new values go in.
		hashMap.clear();
		hashMap.put("miyaid", miyaid);
		hashMap.put("id", diaryid);
		if (toId != null) {
			hashMap.put("toId", toId);
			hashMap.put("toNickname", toNickname);
		}

	}

	/**
	 * With lastid null, the first page is fetched and cached under the URL plus post id. With a
	 * last id there is no cache key, and lastId is sent as well. isRefresh is passed on to
	 * HttpUtil.doRequest.
	 */
	private void getmorecomment(final int diaryid, final String lastid, boolean isRefresh) {
		final String url = "http://service.example/front/diary/morecomments.htm";
		String cacheKey = null;
		if(lastid == null)
			cacheKey = url + (diaryid);
		HttpUtil.CachedRequest request = new HttpUtil.CachedRequest(getApplicationContext(), cacheKey) {

			@Override
			protected boolean processResult(String result) throws Exception {
				Log.i("result========", result);
				todoMorecomment(result);
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
				// Unlike the other requests, any failure here shows the no-network toast.
				toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				if (lastid != null) {
					params.put("lastId", lastid);
				}
				params.put("id", String.valueOf(diaryid));
				Log.i("----->查看更多", url + params.toString());
			}

		};
		HttpUtil.doRequest(url, request, isRefresh);

	}

	/**
	 * 0 means the next comment result replaces the list (set by setAllDataView); 1 means it is
	 * merged (set when scrolling reaches the end).
	 */
	private int pullfalg;

	final void todoMorecomment(String result) {
		try {
			tempList = JsonUtil.parseList(result, MamaQuanComment.class);
			if (pullfalg == 0) {
				// An empty first page leaves the list and divider as they were.
				if (tempList != null && tempList.size() > 0) {
					mCommentLine.setVisibility(View.VISIBLE);
					mCommentList.clear();
					mCommentList.addAll(tempList);
					mMumCommentAdapter.notifyDataSetChanged();
				}
			} else {
				// Later pages are merged into the list with "id" as the key field, and the
				// footer's loading state is ended.
				JsonUtil.mergeList(mCommentList, tempList, "id", false);
				mMumCommentAdapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
			}

			// A page with fewer than 10 comments, or none parsed, is taken as the end, and the
			// footer is removed.
			if (tempList == null || tempList.size() < 10)
				listView.removeFooterView(footview);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@OnClick(R.id.back_layout_id)
	public void backMain(View v) {
		back(null);

	}

	@Override
	protected void onDestroy() {
		// Receivers registered through the injector are released before the activity is torn down.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	private void addTextChanged() {
		mamaquancomment_editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The emoji loader watches the input and reports its text to FaceWatcherImpl.
		loader.bindEditText(mamaquancomment_editText, new FaceWatcherImpl(), true);
	}

	/**
	 * 文本监听
	 */
	private class FaceWatcherImpl implements EmojiLoader.EmojiTextWatcher {

		public FaceWatcherImpl() {

		}

		@Override
		public void afterTextChanged(String editable) {

			// Empty text disables send, and 1 to 999 characters enable it. At 1000 or more, only
			// the too-long toast shows and the button keeps its previous state.
			if (editable.length() == 0) {
				sendcomment.setBackgroundResource(R.drawable.fasong_no);
				sendcomment.setClickable(false);
			} else if (editable.length() > 0 && editable.length() < 1000) {

				sendcomment.setClickable(true);
				sendcomment.setBackgroundResource(R.drawable.fasong);
			} else if (editable.length() >= 40) {
				Toast.makeText(getApplicationContext(), "对不起，您输入的内容过长", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		// A footer pull only ends its animation; paging is driven by onScrollStateChanged.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		// A header pull ends at once without reloading.
		mPullToRefreshView.onHeaderRefreshComplete();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops with the end reached, the next page after the last comment's id is
		// requested in merge mode.
		if (mMumCommentAdapter != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			if (lastVisibleIndex == mMumCommentAdapter.getCount()) {

				// With no comments there is no last id, so only the footer state is ended.
				if (mCommentList.size() > 0) {
					pullfalg = 1;
					getmorecomment(mHelps.diaryid, String.valueOf(mCommentList.get(mCommentList.size() - 1).id), true);
				} else
					mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// Minus one gives the last visible position, and minus one more removes the header offset.
		// For example, first 0 with 12 visible rows gives 10, equal to an adapter count of 10 when
		// the footer is on screen.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
	}
	
	@OnClick(R.id.help_detail_emoji)
	private void onShowEmoj(View view){
		// The emoji pages are rebuilt on every tap before the panel is toggled, and the keyboard
		// is hidden either way.
		initEmojiView();
		if(emojilayout.getVisibility() == View.GONE)
			emojilayout.setVisibility(View.VISIBLE);
		else
			emojilayout.setVisibility(View.GONE);
		setInputMethod(false);
	}
	
	/**
	 * 初始化表情选择执行的UI与事件
	 */
	public void initEmojiView() {

		emojiviewpager = (ViewPager) findViewById(R.id.mama_emojiviewpager);
		viewlist = new ArrayList<View>();
		// One grid page per sampleSize value of the application, eight columns each. The page
		// index becomes the view's tag and is passed to the adapter and click listener.
		int total = ((ApplicationUtil) getApplicationContext()).sampleSize;
		GridView gridview;
		for (int i = 0; i < total; i++) {
			gridview = new GridView(this);
			gridview.setAdapter(new EmojiGridAdapter(getApplicationContext(), loader, i, (ApplicationUtil) getApplicationContext()));
			gridview.setPadding(25, 25, 25, 0);
			gridview.setTag(i);
			gridview.setNumColumns(8);
			gridview.setVerticalSpacing(25);
			gridview.setOnItemClickListener(new EmojiItemClickListener(loader, i, (ApplicationUtil) getApplicationContext(), mamaquancomment_editText));

			viewlist.add(gridview);

		}

		pageradapter = new ViewListPagerAdapter(viewlist);

		emojiviewpager.setAdapter(pageradapter);

	}

	public void setInputMethod(boolean showorhide) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard only when the input method is not active, and hides it only when it
		// is.
		if (showorhide && !imm.isActive()) {
			imm.showSoftInput(mamaquancomment_editText, InputMethodManager.SHOW_FORCED);
		} else if (!showorhide && imm.isActive()) {
			imm.hideSoftInputFromWindow(mamaquancomment_editText.getWindowToken(), 0);
		}
	}
	@OnClick(R.id.mama_sendcom_btn)
	private void onSendComment(View view)
	{
		// Guests get a tip instead of sending.
		if (mynickname.indexOf("游客") >= 0)
			DialogUtil.showTip(this, HelpDetailsActivity.class.getName(), "游客不能评论哦~");
		else {
			// Send stays disabled until the request reports back, which blocks repeated sends.
			sendcomment.setEnabled(false);
			// The content joins the shared map with any reply target set by a row tap; that target goes with this send only.
			hashMap.put("content", mamaquancomment_editText.getText().toString().trim());
			// A copy goes out, so removing the reply target right after does not change this
			// request's parameters.
			sendComment(new HashMap<String, Object>(hashMap));
			hashMap.remove("toId");
			hashMap.remove("toNickname");
			emojilayout.setVisibility(View.GONE);
			mamaquancomment_editText.setText("");
			inputManager.hideSoftInputFromWindow(mamaquancomment_editText.getWindowToken(), 0);
		}
	}
	/**
	 * Posts the given map with type 2. On success, it builds the new comment locally from the same
	 * map.
	 */
	public void sendComment(final HashMap<String, Object> hashMap) {
		final String url = "http://service.example/front/diary/comment.htm";
		HttpUtil.CachedRequest request = new HttpUtil.CachedRequest(this, false) {
			@Override
			protected boolean processResult(String result) throws Exception {
				sendcomment.setEnabled(true);
				Log.i("回复---返回-->", result);
				ResponseStatus status = JsonUtil.fromJson(result, ResponseStatus.class);
				if (status != null) {
					// Status 0 and 2 are errors shown with the server's reason. Any other value
					// counts as success and becomes the new comment's id.
					switch (Integer.valueOf(status.getStatus())) {
					case 0:
					case 2:
						Toast.makeText(HelpDetailsActivity.this.getApplicationContext(), status.getReason(),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						mCommentLine.setVisibility(View.VISIBLE);
						MamaQuanComment comment = new MamaQuanComment();
						comment.miyaid = miyaid;
						comment.nickname = mynickname;
						if (hashMap.get("toId") != null) {
							comment.toId = (String) hashMap.get("toId");
							comment.toNickname = (String) hashMap.get("toNickname");
						}
						comment.content = (String) hashMap.get("content");
						comment.id = Integer.valueOf(status.getStatus());
						comment.pic = ((ApplicationUtil) (HelpDetailsActivity.this.getApplication())).getConfig().getPic();
						comment.publishTime = "刚刚";
						// The comment is appended only when the last page was short, meaning the
						// list end is loaded; otherwise it is left out of the local list.
						if (tempList != null && tempList.size() < 10) {
							mCommentList.add(comment);
							mMumCommentAdapter.notifyDataSetChanged();// 加入数据 刷新 listview 显示
						}
						break;
					}
				}
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
				// Re-enables send whichever way the request fails.
				sendcomment.setEnabled(true);
				if (noNet) {
					toastNoNet();
				} else {
					Toast.makeText(HelpDetailsActivity.this.getApplicationContext(), "回复失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("type", 2);
				// Map entries go in after "type", so a "type" key in the map would replace it.
				params.putAll(hashMap);
				Log.i("回复--url--->", url + params.toString());
			}

		};

		HttpUtil.doRequest(url, request, false);

	}

}

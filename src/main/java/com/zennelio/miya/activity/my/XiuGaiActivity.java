/*
 * Edits the signed-in user's profile and photo album, then saves the changes through UserUpdater.
 * onCreate must run initData (loads the Users object), then findViews (fills the fields), then
 * builds the popups. Saving starts in myhmeGetdata and photo edits start in updatapic; both put
 * fields in the shared map and call UserUpdater.updateUser. The single handler gets the results:
 * 10055 carries the updated Users, 2100 reports a failure, 3001 follows a bitmap upload, and
 * 201581 carries a location. Photo picking goes from the popup buttons through onActivityResult
 * (201 gallery, 202 camera, 203 crop) to setPicToView, which uploads the bitmap.
 */
package com.zennelio.miya.activity.my;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.help.HelpMainActivity;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mrecommend.recgroupActivity;
import com.zennelio.miya.bean.ChatUserInfo;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.input.EditTextUtil;
import com.zennelio.miya.dialog.LocationDialog;
import com.zennelio.miya.myview.MenuPopup;
import com.zennelio.miya.service2.BitmapUploader;
import com.zennelio.miya.service2.UserUpdater;
import com.zennelio.miya.sqlite.dbmanger.ChatUserInfoDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BitmapSaver;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.LocationUtil;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.dialog.HashUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.time.DateFormatChecker;
import com.zennelio.miya.uitls.time.DateParseUtil;
import com.zennelio.miya.uitls.time.DateWheelAdapter;
import com.zennelio.miya.uitls.time.WheelMain;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XiuGaiActivity extends CommonActivity implements OnClickListener{

	/**
	 * Application instance used by the handler to save the user and to reach the chat-user
	 * database.
	 */
	ApplicationUtil applicationUtil;
	public StringBuffer buffer;
	/**
	 * Index of the album tile that was last long-pressed. The set-avatar and delete actions use
	 * it, and setPicToView and case 3001 use it as the bitmapMap key.
	 */
	public int selectedPhoto;
	String yunqi;
	public TextView back;
	public ImageView imgback;
	@ViewInject(R.id.img_layout)
	private LinearLayout mImgLayout;
	public UserDBManager mUserDB;
	public PopupWindow popupWindow;
	public Button popupWindow_PicButton;
	public Button popupWindow_CameraButton ;
	public Button popupWindow_CancleButton;
	public RelativeLayout poprel;
	private UserUpdater mXiuGaiServrce;
	Users users;
	private String nickName;
	private String qianming;
	@ViewInject(R.id.myhome_password)
	private EditText password;
	private LocationDialog showLocationdialog;
	public Dialog dialog;
	private PopupWindow popupWindow1;
	private Button setpicButton,deleteButton,cancleButton;
	Date date;
	String birthday;
	private int year;
	private int month;
	private int day;
	WheelMain wheelMain;
	@ViewInject(R.id.user_yunzhouqi_id)
	TextView yunzhou=null;//右上方的预产期
	private EditText xg1;
	 TextView xg2;
	private EditText xg3;
	 TextView xg4;
	private TextView xg5;
	private EditText xg6;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Button mButton;
	  /**
	   * Static, so every instance of this activity shares it; initData overwrites its miyaId with
	   * the current user's id.
	   */
	  private static final ApkDownloader.Options upParam = new ApkDownloader.Options();
	  /**
	   * Becomes true once a photo is chosen as the avatar, which stops later photo updates from
	   * putting in the first photo as "pic".
	   */
	  boolean setpicflag=false;
	  /**
	   * Set only when the save button sends an update. Case 10055 then finishes the activity;
	   * after a photo-only update the screen stays open.
	   */
	  boolean okclick=false;
	  /**
	   * Class name from the intent. Case 10055 compares it with HelpMainActivity to decide whether
	   * to open the recommended-groups screen.
	   */
	  String targetClassName;
	PhotoPicker photoUtil;
	/** 预产期**/
	@ViewInject(R.id.excepted_set_layout)
	RelativeLayout mExceptedLayout=null;
	/** 孕周期**/
	@ViewInject(R.id.state)
	TextView mState=null;
	private MenuPopup mUserStatePopup = null;
	/**
	 * Filled in findViews in a fixed order: preparing, pregnant, born. Code compares mState's text
	 * with these entries by index, so changing the order or the wording changes which state the
	 * checks detect.
	 */
	public ArrayList<String> menuList = new ArrayList<String>();
	/**
	 * 父布局
	 * */
	@ViewInject(R.id.fr_parent)
	private LinearLayout mParentLayout = null;
	@ViewInject(R.id.data_title)
	TextView mDataTitle=null;
	@ViewInject(R.id.header_layout)
	private LinearLayout mHeaderLayout=null;
	/** 等级**/
	@ViewInject(R.id.grade)
	private TextView mGrade=null;
	/** 图片数量**/
	@ViewInject(R.id.header_pic_count)
	private TextView mHeaderPicCount=null;
	/** 用户头像**/
	@ViewInject(R.id.user_pic)
	private ImageView mUserPic=null;
	/** 昵称**/
	@ViewInject(R.id.user_nicheng_id)
	private TextView nicheng=null;
	/** 粉丝布局**/
	@ViewInject(R.id.fans_layout)
	private LinearLayout mFansLayout=null;
	/** 粉丝**/
	@ViewInject(R.id.fans_num)
	private TextView fans=null;
	/** 关注数**/
	@ViewInject(R.id.friends_num)
	private TextView friends=null;
	/**
	 * Request fields for UserUpdater. Both photo actions and case 3001 clear it before refilling
	 * it. myhmeGetdata does not clear it, so keys left from an earlier photo update are sent again
	 * with the profile.
	 */
	HashMap<String, Object> map;
	/**
	 * Due date or baby birthday picked in the date dialog (type 2). While it is null, myhmeGetdata
	 * skips its date-versus-state check.
	 */
	Date date1 = null;
	/**
	 * Album URLs. initData caps it at 8, and setimage draws one tile per entry plus an add tile.
	 */
	ArrayList<String> photolist;
	private ImageLoader mImageLoader = null;
	/**
	 * Makes the state menu open at most once per activity, even though window focus can arrive
	 * many times.
	 */
	boolean flagShow = false;
	private DisplayImageOptions mRoundOptions;
	private DisplayImageOptions mOptions;
	LocationUtil locationUitl;
	/**
	 * Banned words from the server, split on commas. It stays null until the request succeeds, and
	 * while it is null the keyword checks in myhmeGetdata are skipped.
	 */
	String[] keywords; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xiugai);
		AnnotationInjector.injectViews(this);
		mImageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
		// Avatar options use a rounded displayer with radius 200; the album tiles use the plain
		// mOptions below. Both fall back to user_pic while loading, on an empty URI and on
		// failure.
		mRoundOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_pic).showImageForEmptyUri(R.drawable.user_pic)
				.showImageOnFail(R.drawable.user_pic).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(200))
				.build();
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_pic).showImageForEmptyUri(R.drawable.user_pic)
				.showImageOnFail(R.drawable.user_pic).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// initData must come first, because findViews reads users and calls setimage, which reads
		// photolist.
		initData();
		findViews();
		// Location results reach the handler as message 201581, and that case stops the client
		// again.
		locationUitl.startLocation();
		initPopupWindow();
		showLocationdialog=new LocationDialog(this);
		showLocationdialog.init((Integer) null);
		// This reassigns photoUtil, which initPopupWindow set just before, so this instance is the
		// one that stays. The gallery/camera popup still works because each click passes
		// popupWindow to showPopup.
		initsetpicPopupWindow();
		String flag = getIntent().getStringExtra("flag");
		if(!TextUtils.isEmpty(flag))
		{
			// With flag "setExcepted" the date dialog opens right away, seeded with the date
			// already shown in xg4.
			if(flag.equals("setExcepted"))
			{
				this.showView(2, xg4.getText().toString());
			}
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && !flagShow){
			String flag = getIntent().getStringExtra("flag");
			if(!TextUtils.isEmpty(flag))
			{
				if(flag.equals("setState"))
				{
					this.showState();
					flagShow = true;
				}
			}
		}
	}
    public void initData()
    {
    	dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this, "正在保存...");
    	mUserDB = (UserDBManager) getMyApplication().getDBManager(UserDBManager.class);
		// The Users object from the intent takes priority; the stored user from the database is
		// used only when the intent carries none.
		users = (Users) this.getIntent().getExtras().get("users");
		if(users == null)
		{
			users = mUserDB.getUser();
		}
		applicationUtil= (ApplicationUtil) this.getApplication();
		locationUitl = new LocationUtil(getApplicationContext(),handler);
		upParam.miyaId = users.getMiyaid();
		map = new HashMap<String, Object>();
		photolist = new ArrayList<String>();
		if(users != null && users.getPhotos() != null)
		{
			String[] split = users.getPhotos().split(",");
			// Stops at index 8 no matter how many entries are skipped. The literal entry "null" is
			// dropped, so "a,null,b" gives [a, b] and at most 8 photos are kept.
			for (int i = 0; i < split.length && i < 8; i++) {
				if(!"null".equals(split[i]))
				{
					photolist.add(split[i]);
				}
			}
		}
		targetClassName = this.getIntent().getStringExtra("targetClassName");
		getKeywords();
    }
   
/**
 * 选择备孕状态，备孕中，怀孕中，宝宝已出生
 * @param v
 */
	@OnClick(R.id.state)
	private void onStateSelect(View v)
	{
		// Clicks within 1000 ms of the last one are ignored. currentTime is shared with
		// location(), so one click also blocks the other for that second.
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			showState();
		}
	}
/**
 * 选择备孕状态，备孕中，怀孕中，宝宝已出生
 */
private void showState()
{
	// Builds a new MenuPopup on each call, anchored to the parent layout. stateClick handles the
	// selection.
	mUserStatePopup = new MenuPopup(mParentLayout, this);
	mUserStatePopup.show(new stateClick(), 0);
	mUserStatePopup.setItems(menuList);
}
  public void findViews()
  {
	     menuList.add("备孕中");
	     menuList.add("怀孕中");
	     menuList.add("宝宝已出生");
	    // setimage runs before the popups exist. Its listeners read photoUtil only when a tile is
	    // tapped, which happens after onCreate has set it.
	    setimage();
	    xg1= (EditText) findViewById(R.id.myhome_xg1_id);//昵称
	    xg2= (TextView) findViewById(R.id.myhome_xg2_id);//生日
	    xg3= (EditText) findViewById(R.id.myhome_xg3_id);//性别
	    xg4= (TextView) findViewById(R.id.myhome_xg4_id);//预产期
	    xg5= (TextView) findViewById(R.id.myhome_xg5_id);//城市
	    xg6= (EditText) findViewById(R.id.myhome_xg6_id);//签名
	    EditTextUtil.setupInput(xg1, xg6);
		xg2.setOnClickListener(this);
		xg4.setOnClickListener(this);
		
		
	    yunqi= xg4.getText().toString();
		// Each profile field is copied only when it is non-empty and not the literal "null", which
		// marks unset values in Users.
		if(!TextUtils.isEmpty(users.getNickname())&&!"null".equals(users.getNickname()))
		{xg1.setText(users.getNickname());
		nicheng.setText(users.getNickname());
		}
		xg1.setSelection(xg1.getText().toString().length()); 
		if(!TextUtils.isEmpty(users.getBirthday())&&!"null".equals(users.getBirthday()))
		{
			Date date = DateParseUtil.parse(users.getBirthday(), false);
			xg2.setText(dateFormat.format(date));
		}
		else
		{
			// With no birthday, the default is about 22 years ago: 60*60*24*30*12*22 = 684,288,000
			// seconds (7,920 days), which still fits in an int. The result is converted back to
			// milliseconds for formatting.
			xg2.setText(DateUtil.formatDate((System.currentTimeMillis()/1000-60*60*24*30*12*22)*1000L));
		}
		// birthday holds the date that myhmeGetdata sends; only a confirmed type-1 date dialog
		// changes it.
		birthday = xg2.getText().toString();
		// Sex defaults to 女 when the stored value is the literal "null".
		if(!"null".equals(users.getSex()))
		xg3.setText(users.getSex());
		else
		xg3.setText("女");
		if(!StringUtil.isEmpty(users.getExpected()))
		{
			Date date = DateParseUtil.parse(users.getExpected(), false);
			xg4.setText(dateFormat.format(date));
			// The stored date decides the initial state: pregnant, born, or preparing when the
			// date fits neither.
			setUserState(date);
		}
		else
		{
			setUserState(null);
		}
		if(!TextUtils.isEmpty(users.getArea())&&!"null".equals(users.getArea()))
		xg5.setText(users.getArea());
		if(!TextUtils.isEmpty(users.getSignature())&&!"null".equals(users.getSignature()))
		xg6.setText(users.getSignature());
		xg6.setSelection(xg6.getText().toString().length());
		 mButton =(Button) findViewById(R.id.imagebut_xiugai_id);
		 mButton.setOnClickListener(this);
		imgback=(ImageView) findViewById(R.id.image_back_id);
		imgback.setOnClickListener(this);
		if(!TextUtils.isEmpty(users.getPic()))
		{
			  mImageLoader.displayImage(users.getPic(), mUserPic,mRoundOptions);  
			// The avatar opens in the image pager, showing only the avatar URL, and only when the
			// user also has album photos.
			if(!StringUtil.isEmpty(users.getPhotos()))
			{
				ArrayList<String> imgUrls = new ArrayList<String>();
				imgUrls.add(users.getPic());
				mUserPic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImagePagerActivity.show(XiuGaiActivity.this, null, 1, imgUrls, 0);
					}
				});
			}
		}
		if(users.titles != null)
		{
			mGrade.setVisibility(View.VISIBLE);
			mGrade.setText(users.titles.chat);
		}
		else
		{
			mGrade.setVisibility(View.GONE);
		}
		// The fans row is hidden when the fan count is the literal "null".
		if(!"null".equals(users.getFans()))
		{
			mFansLayout.setVisibility(View.VISIBLE);
			fans.setText(users.getFans());
			friends.setText(users.getFriends());
		}
		else
		{
			mFansLayout.setVisibility(View.GONE);
		}
		if(users.birth == null)
		{
			yunzhou.setText("未设置宝宝生日");
		}
		else
		{
			yunzhou.setText(users.birth);
		}
  }
  /**
   * 更新头像，添加相册照片
   */
  final void setimage(){
	  // Rebuilds the album strip from photolist on every call. The photo actions and upload
	  // results call it after they change the list.
	  mImgLayout.removeAllViews();
		{
		    // The name says 25, but the tile edge is 85 dp, with 5 dp of padding.
		    int dp25 = DensityUtil.dip2px(getApplicationContext(),85);
		    int padding = DensityUtil.dip2px(getApplicationContext(),5);
			mHeaderLayout.setVisibility(View.VISIBLE);
			int len=0;
			if(photolist!=null&&photolist.size()>0){
			int array = photolist.size();
			mHeaderPicCount.setText("("+array+")");
			 len=array;
			// Loops one step past the last photo. The extra step (i == len) has no image and
			// becomes the add tile.
			for (int i = 0; i < len+1; i++) {//i<array+1  最后一张显示为添加图像
				String img=null;
				if(len==i)
				{
					img=null;
				}
				else
				{
					img=photolist.get(i);
				}
				LinearLayout layout = new LinearLayout(getApplicationContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				ImageView image = new ImageView(getApplicationContext());
				 image.setPadding(padding, padding, padding, padding);
				image.setAdjustViewBounds(false);
				image.setScaleType(ScaleType.CENTER_CROP);
				LayoutParams layoutParams = new LayoutParams(dp25, dp25);
				image.setLayoutParams(layoutParams);
				layout.addView(image);
				mImgLayout.addView(layout);
				if(!TextUtils.isEmpty(img))
				{
					mImageLoader.displayImage(img, image,mOptions);
					image.setOnClickListener(new ImageOnClickListener(i));
					// Copies the loop index into a final local so the long-click listener
					// remembers which tile it belongs to.
					final int secret = i ; 
					image.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							selectedPhoto=secret;
							photoUtil.showSetPicPopup();
							return true;
						}
					});
				}
				else
				{
					if(i == len)
					{
						// The add tile shows only while there are fewer than 8 photos. With 8
						// photos, len+1 is 9 and the tile is hidden.
						if(len+1<9){
						image.setScaleType(ScaleType.FIT_XY);
						image.setVisibility(View.VISIBLE);
						image.setImageResource(R.drawable.add_img);
						image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								photoUtil.showPopup(popupWindow);
							}
						});
						}else{
							image.setVisibility(View.GONE);
						}
					}
				}
			}
			}
			else
			{
				// With no photos, the strip shows a count of (0) and a single add tile drawn with
				// FIT_XY.
				mHeaderPicCount.setText("("+0+")");
				LinearLayout layout = new LinearLayout(getApplicationContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				ImageView image = new ImageView(getApplicationContext());
				 image.setPadding(padding, padding, padding, padding);
				image.setAdjustViewBounds(false);
				image.setScaleType(ScaleType.FIT_XY);
				LayoutParams layoutParams = new LayoutParams(dp25, dp25);
				image.setLayoutParams(layoutParams);
				layout.addView(image);
				mImgLayout.addView(layout);
			    image.setImageResource(R.drawable.add_img);
			    image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						photoUtil.showPopup(popupWindow);
					}
				});
			}
		}
  }
  /**
   * Opens the gallery/camera popup when a tile is tapped.
   */
  class AddImagsOnClickListener implements OnClickListener
		{
			@Override
			public void onClick(View v) 
			{
				photoUtil.showPopup(popupWindow);
			}
		}				
		/**
		 * Opens the image pager on the full album, starting at the tapped tile's index.
		 */
		class ImageOnClickListener implements OnClickListener
		{
			int i;
			public ImageOnClickListener(int i)
			{
				this.i = i;
			}
			@Override
			public void onClick(View v) 
			{
				ImagePagerActivity.show(XiuGaiActivity.this, null, 1, photolist, i);
			}
		}
		/**
		 * 根据预产期判断用户妈妈的状态 
		 * @param date
		 */
		private void setUserState(Date date)
		{
			try {
				if (date != null) {
					try {
						if (DateUtil.isPregnant(date))	//怀孕中
						{
							mState.setText(R.string.pregnant);
							mDataTitle.setText("预产期：");
							mExceptedLayout.setVisibility(View.VISIBLE);
						} else if (DateUtil.isBorn(date))//生了，带有生日
						{
							mState.setText(R.string.baby_borns);
							mDataTitle.setText("宝宝生日：");
							mExceptedLayout.setVisibility(View.VISIBLE);
						} else {
							mState.setText(R.string.prepare_preg);
							mExceptedLayout.setVisibility(View.GONE);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}else{//备孕，不需要预产期
					mState.setText(R.string.prepare_preg);
					mExceptedLayout.setVisibility(View.GONE);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		class stateClick implements MenuPopup.MenuClickListener {
			@Override
			public void onMenuClick(int position, int menuId) {
				switch (position){
					case 0:
						mExceptedLayout.setVisibility(View.GONE);
						mState.setText(menuList.get(0));
						yunzhou.setText(menuList.get(0));
						if(mUserStatePopup != null){mUserStatePopup.hidden();}
						break;
					case 1:
						mExceptedLayout.setVisibility(View.VISIBLE);
						Date date1 = DateParseUtil.parse(String.valueOf(System.currentTimeMillis()), true);
						showView(2, dateFormat.format(date1));
						if(mUserStatePopup != null){mUserStatePopup.hidden();}
						break;
					case 2:
						mExceptedLayout.setVisibility(View.VISIBLE);
						Date curTime2 = DateParseUtil.parse(String.valueOf(System.currentTimeMillis()), true);
						showView(2, dateFormat.format(curTime2));
						if(mUserStatePopup != null){mUserStatePopup.hidden();}
						break;
				}
			}
		}
		private void getKeywords() {
			// The cache key is the user's miyaid, or "0" when there is no user. A failed request
			// does nothing, so keywords stays null.
			HttpUtil.doRequest("http://web.example/front/user/keywords.htm", new HttpUtil.CachedRequest(this, users==null?"0":users.getMiyaid()) {
				@Override
				protected void processFailed(boolean mDataCached) {}
				@Override
				protected boolean processResult(String stringResult) throws Exception {
					JSONObject json = new JSONObject(stringResult);
					String sword = json.getString("keywords");
					// A comma-separated string becomes the banned-word array. Empty entries are
					// skipped later by the length > 0 tests.
					keywords = sword.split(",");
					return true;
				}
				@Override
				protected void initParams(Map<String, Object> params) {}
			}, false);
		}

	 /**
   * 选择地址事件，点击地址弹出对话框，选择省市
   * @param text
   */
		@OnClick(R.id.myhome_xg5_id)
   public void location(TextView text)
   {
	   if ((System.currentTimeMillis() - currentTime) > 1000) {
			   currentTime = System.currentTimeMillis();
				showLocationdialog.show((TextView)text);
		}
   }
   
		void myhmeGetdata()
		{
			// Checks the form in order and returns with a toast at the first failure, before the
			// loading dialog is shown. The checks are: reserved name (the Latin part is matched
			// case-insensitively), banned words, nickname over 7 characters, signature banned
			// words, signature over 50 characters.
			mXiuGaiServrce = new UserUpdater(this, handler);
			nickName=xg1.getText().toString();
			if(nickName.indexOf("米呀")!=-1|| nickName.toLowerCase().indexOf("miya")!=-1)
			{
				Toast.makeText(getApplicationContext(), "对不起，昵称不能包含“米呀”或“miya”", Toast.LENGTH_LONG).show();
				return;
			}
			if(keywords != null && keywords.length > 0)
			{
				for (int i = 0; i < keywords.length; i++) {
					if(keywords[i].length() > 0 && nickName.contains(keywords[i]))
					{
						Toast.makeText(getApplicationContext(), "对不起，昵称不能包含"+keywords[i], Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			if(nickName.length()>7)
			{
				Toast.makeText(getApplicationContext(), "对不起，输入昵称过长哦~", Toast.LENGTH_LONG).show();
				return;
			}
			yunqi=xg4.getText().toString();
			qianming=xg6.getText().toString();
			if(keywords != null && keywords.length > 0)
			{
				for (int i = 0; i < keywords.length; i++) {
					if(keywords[i].length() > 0 && qianming.contains(keywords[i]))
					{
						Toast.makeText(getApplicationContext(), "对不起，签名不能包含"+keywords[i], Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			if(qianming.length()>50)
			{
				Toast.makeText(getApplicationContext(), "对不起，签名过长哦~", Toast.LENGTH_LONG).show();
				return;
			}
			if(qianming.length() == 0)//空签名以"null"提交
			{
				qianming = "null";
			}
			map.put("nickname",nickName);
			map.put("birthday",birthday);
			// This minimum-length check runs after nickname and birthday are already in map, so a
			// rejected nickname stays in map until the next call replaces it.
			if(nickName.length()<2){//昵称两字以上
				Toast.makeText(getApplicationContext(), "对不起，昵称至少两个字~", Toast.LENGTH_LONG).show();
				return;
			}
			try{
				if(date1!=null){
					// Applies only after the user has picked a date in this session. The picked
					// date must match the chosen state, and any exception from the DateUtil checks
					// is printed and the save goes on.
					if(mState.getText().equals(menuList.get(1))){
						 if(!DateUtil.isPregnant(date1)){
							 Toast.makeText(getApplicationContext(), "请您设置正确的预产期", 10).show();
							 return;
						 }

					}else if(mState.getText().equals(menuList.get(2))){
						if(!DateUtil.isBorn(date1)){
							Toast.makeText(getApplicationContext(), "请您设置正确的宝宝生日", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			// The date is sent as "expected" only when the state is not preparing; in the
			// preparing state the key is left out.
			if(mState.getText().equals(menuList.get(0))){

			}else{
				map.put("expected",yunqi);
			}
			map.put("signature",qianming);
			map.put("miyaid",users.getMiyaid());
			// The password is sent only when the field has text, so leaving it empty keeps the
			// current password.
			if(password.getText()!=null && password.getText().toString().length()>0)
			{
				map.put("password", password.getText().toString());
			}
			if(!dialog.isShowing())
				dialog.show();
			if(xg5.getText().toString()!=null)
			    map.put("area",xg5.getText().toString());
			if(showLocationdialog.location!=null)
			map.put("location",showLocationdialog.location);
			if(showLocationdialog.longitude!=null)
			map.put("lon",showLocationdialog.longitude);
			if(showLocationdialog.latitude!=null)
			map.put("lat",showLocationdialog.latitude);
			// Tells case 10055 to close the screen after this update succeeds.
			okclick = true;
			mXiuGaiServrce.updateUser(map);
		}
		/**
		 * One click timestamp per button, so only repeated clicks on the same button within 1000
		 * ms are ignored. currentTime is shared by the state and location handlers.
		 */
		private long currentTime = 0;
		private long currentTime1 = 0;
		private long currentTime2 = 0;
		private long currentTime3 = 0;
		private long currentTime4 = 0;
		private long currentTime5 = 0;
		private long currentTime6 = 0;
		private long currentTime7 = 0;
		private long currentTime8 = 0;
		private long currentTime9 = 0;
		private long currentTime10 = 0;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myhome_xg2_id:
			if ((System.currentTimeMillis() - currentTime1) > 1000) {
				currentTime1 = System.currentTimeMillis();
				showView(1,xg2.getText().toString());
			}
			break;
		case R.id.imagebut_xiugai_id:
			if ((System.currentTimeMillis() - currentTime3) > 1000) {
				currentTime3 = System.currentTimeMillis();
				 myhmeGetdata();
				 
			}
			break;
		
			case R.id.hostpersonpopupwindow_picce:
				if ((System.currentTimeMillis() - currentTime5) > 1000) {
					currentTime5 = System.currentTimeMillis();
					popupWindow.dismiss();
					photoUtil.pickFromGallery();
				}
				break;
			case R.id.hostpersonpopupwindow_piccamera:
				if ((System.currentTimeMillis() - currentTime6) > 1000) {
					currentTime6 = System.currentTimeMillis();
					popupWindow.dismiss();
					photoUtil.takePhoto();
				}
				break;
			case R.id.hostpersonpopupwindow_cancle:
				if ((System.currentTimeMillis() - currentTime7) > 1000) {
					currentTime7 = System.currentTimeMillis();
					popupWindow.dismiss();
				}
				break;
			case R.id.setpic_picce:
				if ((System.currentTimeMillis() - currentTime8) > 1000) {
					currentTime8 = System.currentTimeMillis();
					// Makes the long-pressed photo the avatar and sets setpicflag so later photo
					// updates don't put the first photo in "pic" instead.
					if(selectedPhoto < photolist.size()){
						setpicflag=true;
						popupWindow1.dismiss();
						map.clear();
						map.put("pic", photolist.get(selectedPhoto));
						updatapic(map);
						
						setimage();
					}
				}
				break;
			case R.id.setpic_delete:
				if ((System.currentTimeMillis() - currentTime9) > 1000) {
					currentTime9 = System.currentTimeMillis();
					popupWindow1.dismiss();
					// Removes the long-pressed photo and sends the rest as a string with a
					// trailing comma, so [a, b] becomes "a,b,".
					if(photolist.size()>selectedPhoto)
					photolist.remove(selectedPhoto);
					StringBuffer buff = new StringBuffer();
					for (int i = 0; i < photolist.size(); i++) {
					buff.append(photolist.get(i)+",");
					}
					map.clear();
					if(!setpicflag)
					{
						// If the user still has no avatar (the literal "null"), the first
						// remaining photo is also sent as "pic".
						if("null".equals(users.getPic())&&photolist.size()>0)
                        map.put("pic", photolist.get(0));// 刚注册，users中的pic为null
					}
					if(photolist.size()>0){
					map.put("photos", buff.toString());
					}else{
						// When the album is empty, both photos and pic are sent as the literal
						// "null".
						map.put("photos", "null");
						map.put("pic", "null");
					}
					updatapic(map);
					setimage();
				}
				break;
			case R.id.setpic_cancle:
				if ((System.currentTimeMillis() - currentTime10) > 1000) {
					currentTime10 = System.currentTimeMillis();
					popupWindow1.dismiss();
				}
				break;
			case R.id.image_back_id:
				if ((System.currentTimeMillis() - currentTime4) > 1000) {
					currentTime4 = System.currentTimeMillis();
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
			break;
			case R.id.myhome_xg4_id://预产期
				if ((System.currentTimeMillis() - currentTime2) > 1000) {
					currentTime2 = System.currentTimeMillis();
					showView(2, xg4.getText().toString());
				}
				break;
				default:
					break;
		}
	}
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Update succeeded: msg.obj is the updated Users. It is written to the user database,
			// the "isfirst" preferences, the application and the chat-user table, and an
			// "updateuser" broadcast is sent.
			case 10055:
				try {
					if(dialog.isShowing())
					{
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Users u=(Users) msg.obj;
				mUserDB.updateUsers(u);
				SharedPreferences sp=getSharedPreferences("isfirst",MODE_PRIVATE);
				sp.edit().putString("USERNAME", u.getMiyaid()).commit();
				sp.edit().putString("PASSWORD", u.getPassword()).commit();
				applicationUtil.saveUser(u);
				sendBroadcast(new Intent("updateuser"));
				ChatUserInfo info = new ChatUserInfo();
				info.miyaid = u.getMiyaid();info.nickName = u.getNickname();info.userPic = u.getPic(); info.type = 0;
				ChatUserInfoDBManager ctdm = (ChatUserInfoDBManager) applicationUtil.getDBManager(ChatUserInfoDBManager.class);
				// The chat-user row is looked up by the miyaid this screen started with and type
				// 0; it is created if missing, otherwise updated.
				if (ctdm.getChatUserInfo(users.getMiyaid(), 0) == null)
					ctdm.saveChatUserInfo(info,0);
				else
					ctdm.updateChatUserInfo(info);
				// The recommended-groups screen opens unless the caller was HelpMainActivity,
				// commendgroup is 0, or the nickname starts with 游客 while both same-city and
				// same-expected lists are empty.
				if (!HelpMainActivity.class.getName().equals(targetClassName) && u.commendgroup > 0 && !(u.getNickname().startsWith("游客") && u.samecity.size()<=0 && u.sameexpected.size()<=0)) {
					Intent intent3 = new Intent(getApplicationContext(), recgroupActivity.class);
					if (u.babyx != null && u.babyx.size() > 0) {
						intent3.putExtra("babyx", u.babyx);
					}
					// commendgroup is a bit set: 0x2 adds the same-city groups and 0x1 the
					// same-expected ones, so 3 sends both and 2 only the city ones.
					if ((u.commendgroup & 0x2) > 0) {
						intent3.putExtra("samecity", u.samecity);
						intent3.putExtra("gtype2", u.gtype2);
					}
					if ((u.commendgroup & 0x1) > 0) {
						intent3.putExtra("sameexpected", u.sameexpected);
						intent3.putExtra("gtype1", u.gtype1);
					}
					startActivity(intent3);				
				}
				if(okclick)
				{
				finish();
				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				Toast.makeText(XiuGaiActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2100:
				try {
					if(dialog.isShowing())
					{
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), "加载数据出错啦~", Toast.LENGTH_SHORT).show();
				break;
			case 201581:
				// Only the location client is stopped here; the city read from the result is not
				// stored anywhere.
				BDLocation arrdLocation = (BDLocation)msg.obj;
				String cityString;
				if(arrdLocation != null)
				{
					cityString = arrdLocation.getCity();
					if("".equals(cityString))
					{
					}
				}
				if(locationUitl.locationClient != null)
			    	locationUitl.locationClient.stop();
				break;
				case 3001:
				try {
					if(dialog.isShowing())
					{
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Upload finished: path is the server path of the new image. The cropped bitmap
				// kept in bitmapMap is written to the cache directory under a hash of that path,
				// keeping the path's file suffix.
				String path = userPicfileService.result;
				
				String suffix = path.substring(path.lastIndexOf("."));
				String cachePath = getMyApplication().getCacheHelper().getCacheDir().getAbsolutePath()+"/"+HashUtil.hash(path.getBytes())+suffix;
				try {
					BitmapSaver.save(bitmapMap.get(String.valueOf(selectedPhoto)), cachePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				photolist.add(path);
				// While the album has fewer than 9 entries after the add, the strip is redrawn
				// right away.
				if(photolist.size()<9)
				setimage();
				else{
					final int len=photolist.size();
					for (int i = 8; i < len; i++) {
						photolist.remove(i);
					}
				}
				
				// The whole album is sent as a comma-terminated photos string, plus "pic" when the
				// user has no avatar yet and setpicflag is false.
				StringBuffer buffer = new StringBuffer();
				map.clear();
				if(photolist!=null)
				{
				for (int i = 0; i < photolist.size(); i++) {
					buffer.append(photolist.get(i)+",");
				}
				}
				if(!setpicflag)//刚开始注册时候没有图片；
				{
					if("null".equals(users.getPic())&&photolist.size()>0)
				    map.put("pic", photolist.get(0));
				}
				map.put("photos", buffer.toString());
				updatapic(map);
				break;
			default:
				break;
			}
		}
	};
	  
	  /**
	   * Sends a photo-only update through a new UserUpdater, adding the user's miyaid to the given
	   * map. The result comes back to the handler with okclick unchanged.
	   */
	  final void updatapic(HashMap<String, Object> map1){
		  mXiuGaiServrce = new UserUpdater(this, handler);
		  
		  try {if(!dialog.isShowing())
		  dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		  map1.put("miyaid",users.getMiyaid());
		  mXiuGaiServrce.updateUser(map1);
	  }
	  
	  /**
		 * 设置图片的事件
		 * */
		public void initsetpicPopupWindow() {
			photoUtil = new PhotoPicker(getApplicationContext(),this,popupWindow1,setpicButton,deleteButton,cancleButton,poprel,this,(byte) 0);
			this.popupWindow1 = photoUtil.createSetPicPopup();
		}

		public void initPopupWindow()
		{
			photoUtil = new PhotoPicker(getApplicationContext(),this,popupWindow,popupWindow_PicButton,popupWindow_CameraButton,popupWindow_CancleButton,poprel,this);
			this.popupWindow = photoUtil.createPicPopup();
		}
		/**
		 * 接收回传
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case 201:
				// The gallery URI is cropped only if the content resolver returns a row for it,
				// and the cursor is closed either way.
				if (data != null) {
					Uri uri = data.getData();
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst())
						photoUtil.cropSquare(data.getData());
					if (cursor != null)
						cursor.close();
				}
				break;
			case 202:
				// The camera output is read from temp.jpeg in the app cache directory and cropped
				// only when the result is RESULT_OK and the file exists.
				File file = new File(applicationUtil.getCacheHelper().getCacheDir(), "temp.jpeg");
					if (resultCode == RESULT_OK && file.exists())// sd卡中的文件可用
							photoUtil.cropSquare(Uri.fromFile(file));
				break;
			case 203:
				if (data != null)
					setPicToView(data);
				break;
			default:
				break;
			}
		}
		Intent picdata=null;
		BitmapUploader userPicfileService;
		HashMap<String,Bitmap> bitmapMap=new HashMap<String, Bitmap>();
		/**
		 * Takes the cropped bitmap from the "data" extra. It returns without uploading when the
		 * extras or the bitmap are missing.
		 */
		private void setPicToView(Intent picdata){
			this.picdata = picdata;
			userPicfileService = new BitmapUploader(handler,getApplicationContext());
			Bundle extras = picdata.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				if(photo==null){
					return;
				}
				// Keyed by selectedPhoto so that case 3001 can find the same bitmap and cache it
				// under the uploaded path.
				bitmapMap.put(String.valueOf(selectedPhoto), photo);
				try {if(!dialog.isShowing())
				  dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("miyaid", users.getMiyaid());
				userPicfileService.uploadBitmap(params, photo, "pic.jpg");
			}
		}
		/**
		 * 设置日期弹出对话框
		 * @param type   1,2
		 * @param str
		 */
		public void showView(final int type,String str)
		 {
			 LayoutInflater inflater = LayoutInflater.from(this);
			 View view = inflater.inflate(R.layout.timepicker, null);
			 DateWheelAdapter adapterb = new DateWheelAdapter(this);
			 wheelMain = new WheelMain(view);
			 wheelMain.adapter = adapterb.getItems();
			 Calendar c = Calendar.getInstance();  
			 if(DateFormatChecker.isValidDate(str, "yyyy-MM-dd"))
			 {
				 try {
					c.setTime(dateFormat.parse(str));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			 }
		     year = c.get(Calendar.YEAR);
			 // Calendar.MONTH is zero-based, so March is passed as 2; WheelMain.setDate receives
			 // the same zero-based value.
			 month = c.get(Calendar.MONTH);     
			 day = c.get(Calendar.DAY_OF_MONTH);
			 wheelMain.setDate(year, month, day);
			 new AlertDialog.Builder(this).setTitle("选择时间").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {//设置对话框确定按钮
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 try {
						 if(1 == type)
						 {
							 date = dateFormat.parse(wheelMain.getSelectedDate());
							 // A birthday is accepted only if DateUtil.isBorn approves it;
							 // otherwise a toast shows and birthday keeps its old value.
							 if(DateUtil.isBorn(date))
	    					 {
		    					 birthday = dateFormat.format(date.getTime());
	    						 xg2.setText(birthday);
	    					 }
	    					 else
	    					 {
	    						 Toast.makeText(getApplicationContext(), "请您设置正确的出生日期！", Toast.LENGTH_SHORT).show();
	    					 }
						 }
						 else if(2 == type)
						 {
							 // date1 is stored before the checks, so myhmeGetdata validates even a
							 // date that ended in the preparing branch.
							 date1 = dateFormat.parse(wheelMain.getSelectedDate());

							 if(DateUtil.isPregnant(date1)){
								 mExceptedLayout.setVisibility(View.VISIBLE);
								 mDataTitle.setText("预产期：");
								 mState.setText(menuList.get(1));
								 yunzhou.setText(menuList.get(1));
								 yunqi=dateFormat.format(date1.getTime());
								 xg4.setText(yunqi);

							 }else if(DateUtil.isBorn(date1)){
								 mExceptedLayout.setVisibility(View.VISIBLE);
								 mDataTitle.setText("宝宝生日：");
								 mState.setText(menuList.get(2));
								 yunzhou.setText(menuList.get(2));
								 yunqi=dateFormat.format(date1.getTime());
								 xg4.setText(yunqi);
							 }else{
								 mState.setText(menuList.get(0));
								 yunzhou.setText(menuList.get(0));
								 mExceptedLayout.setVisibility(View.GONE);
							 }
							 
						 }  
					} catch (ParseException e) {
						e.printStackTrace();
					}
				 }
			 }).setNegativeButton("取消", new DialogInterface.OnClickListener() {// 设置取消按钮
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();// 在按键响应事件中显示此对话框
		 }

		
}

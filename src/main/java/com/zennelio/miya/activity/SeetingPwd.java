/*
 * Registration screen where a new user sets a nickname, an optional password and a pregnancy
 * status with a related date, then submits the profile to the server. Pressing OK validates the
 * form and fills the shared postmap, then starts the location client. The location callback posts
 * message 10081 to the handler, which adds the area and calls regist. A successful reply becomes
 * message 2007, which stores the user locally and either moves on to the next screen or shows the
 * assigned id. An update check runs only when the server rejects the request with status "2".
 */
package com.zennelio.miya.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.mrecommend.recgroupActivity;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.bean.VersionResult;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.input.EditTextUtil;
import com.zennelio.miya.myview.MenuPopup;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.emoji.EmojiUtil;
import com.zennelio.miya.uitls.time.DateFormatChecker;
import com.zennelio.miya.uitls.time.DateWheelAdapter;
import com.zennelio.miya.uitls.time.WheelMain;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles clicks for OK, back and the date fields itself; other views are bound through xUtils
 * annotations.
 */
public class SeetingPwd extends ActionActivity implements View.OnClickListener{

    public TextView data,title;
    /**
     * Shared by the date label, the wheel result and the server field, so all dates move as
     * "yyyy-MM-dd" text.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    WheelMain wheelMain;
    private int year;
	private int month;
	private int day;
	public Dialog dialog;
	public UserDBManager userDBManager;
	private ImageView setting_expected = null;
	Button ok;
	private EditText setting_nickename;
	private EditText setting_pwd;
	public LocationClient mLocationClient = null;
	String area;
	/**
	 * Reused across submit attempts, so keys from an earlier attempt stay unless they are
	 * overwritten or removed.
	 */
	HashMap<String, String> postmap;
	/**
	 * Set only when the caller passed a login id; a non-null value sends a successful registration
	 * straight to startNext.
	 */
	String userid=null;
	/**
	 * The values "qq", "weibo" and "weixin" hide the password row, which also drops the password
	 * check and the password field.
	 */
	private String userloginType;
	String phone=null;
	@ViewInject(R.id.pwd_layout)
	private LinearLayout mPwdlayout = null;
	@ViewInject(R.id.state_text)
	private TextView mState = null;
	private MenuPopup mUserStatePopup = null;
	@ViewInject(R.id.fr_parent)
	private RelativeLayout mParentLayout = null;
	@ViewInject(R.id.setting_expected_layout)
	LinearLayout mExceptedLayout=null;
	@ViewInject(R.id.data_title)
	TextView mDataTitle=null;
	@ViewInject(R.id.state_text)
	TextView mStateText=null;
	
	/**
	 * Index 0 is the default status, index 1 pairs with DateUtil.isPregnant and index 2 with
	 * DateUtil.isBorn, so the indices here must match the popup order and the date checks.
	 */
	List<String> menuList = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mainlogin_pwd); 
		ViewUtils.inject(this);
		// Any of these extras may be null; later code checks each one before use.
		userid=getIntent().getStringExtra("userloginId");
		userloginType=getIntent().getStringExtra("userloginType");
		phone=getIntent().getStringExtra("phone");
		// Only builds and configures the location client; it is started on submit, so location is
		// requested only when the form is sent.
		getLocation();
		findView();
		initDate();
	}
	
	/**
	 * The 1000 ms check against currentTime ignores repeated taps; this timestamp is shared with
	 * tomain.
	 */
	@OnClick(R.id.pwd_layout)
	private void onStateSelect(View v) {
		if(System.currentTimeMillis()-currentTime>1000){
			currentTime=System.currentTimeMillis();
			// A new popup is built on every open, and its items are set after show is called.
			mUserStatePopup = new MenuPopup(mParentLayout, this);
			mUserStatePopup.show(new stateClick(), 0);
			mUserStatePopup.setItems(menuList);
		}
	}
	/**
	 * Must run after findView because it fills menuList and postmap, which the popup and the
	 * submit path read.
	 */
	public void initDate(){
		userDBManager=getMyApplication().getDBManager(UserDBManager.class);
		postmap = new HashMap<String, String>();
		menuList = new ArrayList<String>();
		menuList.add("备孕中");
		menuList.add("怀孕中");
		menuList.add("宝宝已出生");
	}

	void findView() {
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
		ok = (Button) findViewById(R.id.ok_id);
		setting_expected = (ImageView) findViewById(R.id.data_img);
		text_miyaid=(TextView)findViewById(R.id.text_miyaid);
		setting_nickename = (EditText) findViewById(R.id.setting_nicknane_id);
		setting_pwd = (EditText) findViewById(R.id.setting_pwd_id);
		data = (TextView) findViewById(R.id.data);
		// The label starts at today's date, which showView later parses to place the wheel.
		data.setText(dateFormat.format(System.currentTimeMillis()));
		
		EditTextUtil.setEmojiFilter(setting_nickename);
		
		// Third-party logins have no password, so the row is hidden, and the later GONE checks
		// skip both validation and the password field.
		if("qq".equals(userloginType)||"weibo".equals(userloginType)||"weixin".equals(userloginType)){
			mPwdlayout.setVisibility(View.GONE);
		}
		title = (TextView) findViewById(R.id.back_settingpwd_id);
		ok.setOnClickListener(this);
		title.setOnClickListener(this);
		setting_expected.setOnClickListener(this);
		data.setOnClickListener(this);
	}

	@SuppressLint("SimpleDateFormat")
	void getSettingPwd() {
		Config config=getMyApplication().getConfig();
		postmap.put("channel", config.getChannel());
		postmap.put("device", config.getDeviceId());
		nickname = setting_nickename.getText().toString();
		String expected = mStateText.getText().toString();
		if(EmojiUtil.containsEmoji(nickname)){
			Toast.makeText(getApplicationContext(), "昵称不能包含表情符哦~", Toast.LENGTH_LONG).show();;
		}else if (nickname.indexOf("米呀") != -1 || nickname.toLowerCase().indexOf("miya") != -1) {
			Toast.makeText(getApplicationContext(), "昵称不能包含“米呀”或“miya”哦~", Toast.LENGTH_LONG).show();;
		}else if(nickname.length()>20){
			Toast.makeText(getApplicationContext(), "您的昵称太长啦~", Toast.LENGTH_LONG).show();;
		}else if(nickname.length()<2){
			Toast.makeText(getApplicationContext(), "昵称至少两个字~", Toast.LENGTH_LONG).show();;
		}else if(TextUtils.isEmpty(expected)){
			Toast.makeText(getApplicationContext(), "请选择状态", Toast.LENGTH_LONG).show();;
		}else if (mPwdlayout.getVisibility()!= View.GONE && setting_pwd.getText().toString().length() < 6) {
			Toast.makeText(getApplicationContext(), "输入至少六位的密码", Toast.LENGTH_LONG).show();;
		} else {
			try {
				// The chosen date must fit the status: index 1 needs a date that isPregnant
				// accepts and index 2 one that isBorn accepts, else submission stops.
				if(mState.getText().equals(menuList.get(1))){
					if(!DateUtil.isPregnant(dateFormat.parse(wheelMain.getSelectedDate()))){
						Toast.makeText(getApplicationContext(), "请您设置正确的预产期", 10).show();;
						return;
					}
				}else if(mState.getText().equals(menuList.get(2))){
					if(!DateUtil.isBorn(dateFormat.parse(wheelMain.getSelectedDate()))){
						Toast.makeText(getApplicationContext(), "请您设置正确的宝宝生日", Toast.LENGTH_SHORT).show();;
						return;
					}
				}
					try {
						// Any failure to show the loading dialog is logged and ignored so the
						// submit still proceeds.
						if (!dialog.isShowing()) {
							dialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The date is sent only for status index 1 or 2; for index 0 it is removed
					// because postmap may still hold it from an earlier attempt.
					if(!mState.getText().equals(menuList.get(0))){
						postmap.put("expected", data.getText().toString());
					}else{
						postmap.remove("expected");
					}
					if(mPwdlayout.getVisibility()!= View.GONE){
						postmap.put("password", setting_pwd.getText().toString());
					}
					postmap.put("nickname", nickname);
					if(userid!=null){
						postmap.put("loginId", userid);
					}
					if(userloginType!=null){
						postmap.put("loginType", userloginType);
					}
					// the request is sent once a location has been received
					mLocationClient.start();
				
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
	}

	/**
	 * Hands the registered user to the application object; users must already be set by message
	 * 2007.
	 */
	public void startSocket() {
		((ApplicationUtil) getApplication()).saveUser(users);
	}

	public Users users;
	private String nickname;

	/**
	 * Runs on the main thread and is the point where network and location callbacks come back to
	 * update views.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Code 2100 only shows a toast; no code in this class sends it.
			case 2100:
				Toast.makeText(getApplicationContext(), "头像上传失败~请重新设置~", Toast.LENGTH_LONG).show();;
				break;
			
			// A null user from the reply shows an error; a non-null user is kept only if the local
			// insert returns a positive result.
			case 2007:
				users = (Users) msg.obj;
				if (users != null) {
					if (userDBManager.insertUser(users)> 0) {
						// Each field is written through its own editor and commit, saving the id
						// and password under the "isfirst" preferences.
						SharedPreferences sp = getSharedPreferences("isfirst", 0);
						sp.edit().putString("USERNAME", users.getMiyaid()).commit();
						sp.edit().putString("PASSWORD", users.getPassword()).commit();
						// With a login id the flow jumps ahead; without one the rel_2 panel shows
						// the new id and waits for the tomain tap.
						if(userid!=null){
							startNext(users);
						}else{
							
							rel_2.setVisibility(View.VISIBLE);
							text_miyaid.setText(users.getMiyaid());
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "您的信息有误！", Toast.LENGTH_SHORT).show();
				}				
					break;
			// Sent by the location listener. An empty or null area falls back to the fixed city
			// name so the field is always present.
			case 10081:
				if(area!=null&&!"".equals(area)){
					postmap.put("area", area);
				}else{
					postmap.put("area", "北京市");
				}
				// Stopping here ends the 1500 ms repeating scan after the first result, so only
				// the first location starts a request.
				if (mLocationClient != null) {
					mLocationClient.stop();
				}
				Config config=getMyApplication().getConfig();
				if (!TextUtils.isEmpty(config.getFrom())) {
					postmap.put("fromid", config.getFrom());
				}
				// OK stays disabled until regist's result or failure callback enables it again,
				// which blocks a second submit while one is running.
				ok.setClickable(false);
				regist(postmap);
				break;
			default:
				break;
			}
		}

	};



	/**
	 * Each action has its own timestamp, so the 1000 ms debounce on one button does not block the
	 * others.
	 */
	private long currentTime=0;
	private long currentTime1=0;
	private long currentTime2=0;
	private long currentTime3=0;

	
	/**
	 * Finishes registration from the rel_2 panel: stores the user, opens the main tabs, sends both
	 * login broadcasts and closes this screen.
	 */
	@OnClick(R.id.tomain_text)
	private void tomain(View v) {
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			startSocket();
			Intent it = new Intent(this, MainTabActivity.class);
			it.putExtra("targetClassName",SeetingPwd.class.getName());
			ActivityAnimUtil.setTransition(R.anim.push_right_in,R.anim.push_left_out);
			startActivity(it);
			sendBroadcast(new Intent("com.miya.login.ok"));
			sendBroadcast(new Intent("weixinlogin"));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			finish();
		}
	}
	/**
	 * Shows a date wheel seeded from the current label, and when confirmed picks the status from
	 * the chosen date.
	 */
	void showView() {
		View view = LayoutInflater.from(this).inflate(R.layout.timepicker,null);
		DateWheelAdapter ddd = new DateWheelAdapter(this);
		wheelMain = new WheelMain(view);
		wheelMain.adapter = ddd.getItems();
		String curdate = DateUtil.formatDate(System.currentTimeMillis());
		Calendar calendar = Calendar.getInstance();
		try {
			// getText().toString() is never null, so this branch always parses the label and the
			// curdate branch is not reached.
			if (data.getText().toString() != null) {
				calendar.setTime(dateFormat.parse(data.getText().toString()));
			} else if (DateFormatChecker.isValidDate(curdate, "yyyy-MM-dd")) {
				calendar.setTime(dateFormat.parse(curdate));
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, for example "2020-03-15" gives month 2, and this value
		// is passed to setDate as is.
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DATE);
		wheelMain.setDate(year, month, day);
		new AlertDialog.Builder(this)
				.setTitle("选择时间")
				.setView(view)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// Date decides status: a date accepted by isPregnant sets
									// index 1, one accepted by isBorn sets index 2 and shows the
									// date.
									if(DateUtil.isPregnant(dateFormat.parse(wheelMain.getSelectedDate()))){
										mExceptedLayout.setVisibility(View.VISIBLE);
										mDataTitle.setText("预产期");
										mStateText.setText(menuList.get(1));
										data.setText(wheelMain.getSelectedDate());
									}else if(DateUtil.isBorn(dateFormat.parse(wheelMain.getSelectedDate()))){
										mExceptedLayout.setVisibility(View.VISIBLE);
										mDataTitle.setText("宝宝生日");
										mStateText.setText(menuList.get(2));
										data.setText(wheelMain.getSelectedDate());
									}else{
										mStateText.setText(menuList.get(0));
										mExceptedLayout.setVisibility(View.GONE);
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}
	/**
	 * Every case is debounced by 1000 ms with its own timestamp; the back view only shows a hint
	 * and does not leave.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_id:
				if(System.currentTimeMillis()-currentTime2>1000){
					currentTime2=System.currentTimeMillis();
					getSettingPwd();
				}
				
				break;
			case R.id.back_settingpwd_id:
				if(System.currentTimeMillis()-currentTime1>1000){
					currentTime1=System.currentTimeMillis();
					Toast.makeText(getApplicationContext(),"请您设置预产期", Toast.LENGTH_SHORT).show();
				}
				
				
				break;
			case R.id.data_img:
			case R.id.data:
				if(System.currentTimeMillis()-currentTime3>1000){
					currentTime3=System.currentTimeMillis();
					showView();
				}
				
				break;
			default:
				break;
			}
	}
	/**
	 * The listener turns the location into a short area name stored in area, then posts 10081
	 * whether or not a name was found.
	 */
	private void getLocation() {
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {

				if (location == null)
					return;
				String addr = location.getAddrStr();
				String province = location.getProvince();
				String city = location.getCity();
				// City wins when present and not the text "null"; province is used only when city
				// is missing or "null".
				if (province != null && city != null && !city.equals("null")) {
					area = city;
				} else if ((province == null || province.equals("null")) && city != null && !city.equals("null")) {
					area = city;
				} else if (province != null && !province.equals("null") && (city == null || city.equals("null"))) {
					area = province;
				} else if (!TextUtils.isEmpty(addr) && addr.indexOf("市") != -1) {
					int index = addr.indexOf("市");
					int start = Math.max(addr.lastIndexOf("省", index), addr.lastIndexOf("区", index)) + 1;
					area = addr.substring(start > 0 ? start : Math.max(index - 2, 0), index + 1);
				} else if(!TextUtils.isEmpty(addr) && addr.indexOf("北京") != -1){
					area = "北京市";
				}
				// The city marker is stripped, so "DEF市" becomes "DEF".
				if(area!=null){
					area = area.replace("市", "");
				}
				handler.sendEmptyMessage(10081);
			}

		});
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		// Repeats every 1500 ms while running, but the handler stops the client after the first
		// result it gets.
		option.setScanSpan(1500);
		option.setIsNeedAddress(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mLocationClient.setLocOption(option);
	}
	public TextView text_miyaid;
	@ViewInject(R.id.rel_2)
	RelativeLayout rel_2;
	/**
	 * 注册
	 */
	final void regist(HashMap<String, String> postmap) {
		// Posts the registration; the result and failure callbacks both close the loading dialog
		// and enable OK again.
		String url =  "http://server.example/front/user/save1.htm";
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(this,false) {

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("joined", true);
				params.put("sort", 1);
				if(!TextUtils.isEmpty(phone)){
					params.put("phone", phone);
				}


				params.put("loginfrompart", true);
				// Added after the fixed fields, so keys gathered in postmap go in after them and
				// win on any clash.
				params.putAll(postmap);
				Log.i("注册URL", url);
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ok.setClickable(true);
				JSONObject json = new JSONObject(result);
				// A "reason" key marks a rejected request: its text is shown, and status "2" also
				// starts an update check.
				if (json.has("reason")) {
					if (json.has("status")
							&& "2".equals(json.getString("status"))) {
						checkUpdate();
					}
					Toast.makeText(SeetingPwd.this.getApplicationContext(),
							json.getString("reason"), Toast.LENGTH_SHORT).show();
				} else {
					// The "user" field is parsed with Gson and passed to the handler as message
					// 2007 for storage and navigation.
					Users users = new Gson().fromJson(json.getString("user"), Users.class);
					Log.i("注册返回", "munew");
					Message msg = handler.obtainMessage();
					msg.obj = users;
					msg.what = 2007;
					handler.sendMessage(msg);

				}
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
				// noNet decides whether a no-network toast shows; other failures only close the
				// dialog and enable OK again.
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ok.setClickable(true);
				if(noNet){
					toastNoNet();
				}					
			}
		}, false);
	}
	/**
	 * Opens the group recommendation screen when commendgroup is positive, otherwise the main
	 * tabs, then sends the login broadcasts and finishes.
	 */
	final void startNext(Users users) {
		startSocket();
		Intent intent=null;
		if (users.commendgroup > 0) {
			intent = new Intent(this,com.zennelio.miya.activity.mrecommend.recgroupActivity.class);
			intent.putExtra("tomain", true);
			// commendgroup is read as bit flags: bit 2 adds the same-city extras and bit 1 the
			// same-date extras. Example: 3 adds both sets, 2 adds only the city set.
			if ((users.commendgroup & 2) > 0) {
				intent.putExtra("samecity", users.samecity);
				intent.putExtra("gtype2", users.gtype2);
			}
			if ((users.commendgroup & 1) > 0) {
				intent.putExtra("sameexpected",users.sameexpected);
				intent.putExtra("gtype1", users.gtype1);
			}
			
			if(users.babyx!=null&&users.babyx.size()>0){
				intent.putExtra("babyx",users.babyx);
			}
		} else {
			intent= new Intent(this, MainTabActivity.class);
			intent.putExtra("targetClassName",LoginActivity.class.getName());
		}
		sendBroadcast(new Intent("com.miya.login.ok"));
		sendBroadcast(new Intent("weixinlogin"));
		ActivityAnimUtil.setTransition(R.anim.push_right_in,R.anim.push_left_out);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		sendBroadcast(new Intent("com.miya.login.ok"));
		finish();
	}
private long currentTime4=0;	
/**
 * Switches on viewPosition, not itemPosition; positions 1 and 2 open the date wheel, which then
 * sets the status text.
 */
class stateClick implements MenuPopup.MenuClickListener{

	@Override
	public void onMenuClick(int viewPosition, int itemPosition) {
		if(System.currentTimeMillis()-currentTime4>1000){
			currentTime4 = System.currentTimeMillis();
			switch (viewPosition) {
			case 0:
				mExceptedLayout.setVisibility(View.GONE);
				mStateText.setText(menuList.get(0));
				if (mUserStatePopup != null) {
					mUserStatePopup.hidden();
				}
				break;
			case 1:
				mExceptedLayout.setVisibility(View.VISIBLE);
				showView();
				if (mUserStatePopup != null) {
					mUserStatePopup.hidden();
				}
				break;
			case 2:
				mExceptedLayout.setVisibility(View.VISIBLE);
				showView();
				if (mUserStatePopup != null) {
					mUserStatePopup.hidden();
				}
				break;
			default:
				break;
			}
		}
		
	}
	
}
	/**
	 * Sends the installed version name, channel and package name; processResult shows the upgrade
	 * dialog only when the server reports the version is not new and gives a download URL.
	 */
	final void checkUpdate() {
		HttpUtil.doRequest("http://server.example/front/version.htm", new HttpUtil.CachedRequest(this,
				true) {
			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("type", "2");
				params.put("version", AppInfo.getVersionName(SeetingPwd.this.getApplicationContext()));
				params.put("channel", getMyApplication().getConfig().getChannel());
				params.put("app", ApplicationUtil.packageName);
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				VersionResult data = JsonUtil.fromJson(result,
						VersionResult.class);

				if (data != null) {
					if (!data.isNew && data.url != null) {
						showDialog(data);
					}
				}
				return true;
			}

			@Override
			protected void processFailed(boolean noNet) {
			}

			@Override
			protected int getTimeout() {
				// The update check uses a 3000 ms timeout, and processFailed does nothing.
				return 3000;
			}
		}, false);
	}
	/**
	 * Builds the upgrade prompt; only confirm has an action, starting the APK download, while
	 * dismiss and cancel do nothing.
	 */
	private void showDialog(final VersionResult data) {
		BaseDialog mBaseDialog = new BaseDialog(this) {

			@Override
			public void setconfirm() {
				Toast.makeText(SeetingPwd.this.getApplicationContext(), "正在为您下载，请稍等",
						Toast.LENGTH_SHORT).show();
				ApkDownloader.download(SeetingPwd.this.getApplication(), data.url,
						"更新" + SeetingPwd.this.getResources().getString(R.string.app_name));
			}

			@Override
			public void setdismiss() {

			}

			@Override
			public void setcancle() {
			}
		};
		mBaseDialog.setTitle("升级提醒");
		// Server change notes are shown when present; otherwise a generic download prompt is used.
		if (!TextUtils.isEmpty(data.change)) {
			mBaseDialog.setContent(data.change);
		} else {
			mBaseDialog.setContent("您要下载新版本吗？");
		}
		mBaseDialog.settv_cancle("一会再说");
		mBaseDialog.settv_confirm("马上升级");
		mBaseDialog.showDialog();
	}

}

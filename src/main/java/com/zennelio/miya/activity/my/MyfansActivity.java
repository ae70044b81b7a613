/*
 * Shows a server-supplied list of friends or fans, grouped under section keys, with a right-hand
 * letter bar for jumping between sections. beforeInitData reads the intent extras and loads the
 * local user, then initData requests the url, and showPhoneBook flattens the reply into one list
 * with a header row per key. selector maps each key to its header's list index and is shared by
 * the index bar and the click listener. Follow and unfollow replies arrive through the shared
 * Handler and flip a row's friend flag. Tapping a row opens that user's home page or, when a
 * message was passed in, confirms and returns the chosen friend to the caller.
 */
package com.zennelio.miya.activity.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.AsyncActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.adapter.FriendsAdapter;
import com.zennelio.miya.activity.commbook.AddFriendsActivity;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service2.UserApi;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MyfansActivity extends AsyncActivity<Void>{

	@ViewInject(R.id.web_title_id)
	private TextView title;
	
	@ViewInject(R.id.iv_im_addfriend)
	private ImageView addfriend;
	
	private UserDBManager mUserDB;
	Users users;
	
	private boolean fans;
	private String url;
	SendMsg msg;
	
	
	@Override
	protected void beforeInitData(Bundle savedInstanceState) {
		setContentView(R.layout.myfan_layout);
		ViewUtils.inject(this);
		initView();
		mUserDB = getMyApplication().getDBManager(UserDBManager.class);
		users = mUserDB.getUser();
		
		url=getIntent().getStringExtra("url");
		String Title=getIntent().getStringExtra("title");
		fans=getIntent().getBooleanExtra("fans", false);
		msg=(SendMsg) getIntent().getSerializableExtra("msg");
		title.setText(Title);
		// In fans mode the add-friend button is hidden, and the same flag is passed on to the
		// adapter.
		if (fans==true) {
			addfriend.setVisibility(View.GONE);
		}
	}

	@Override
	protected void afterInitData(Void result) {
		// Called directly, not by the window, so the index bar is built once the data has loaded;
		// the hasFocus argument is ignored and the flag field stops later calls from rebuilding
		// it.
		onWindowFocusChanged(false);
	}

	@Override
	protected Void initData() {
		allListFriends = new ArrayList<Friends>();
		loadCommbook(url);
		return null;
	}

	//添加好友
	@OnClick(R.id.iv_im_addfriend)
	private void addfriend(View v){
		Intent i=new Intent(MyfansActivity.this,AddFriendsActivity.class);
		i.putExtra("targetClassName", MyfansActivity.class.getName());
		startActivity(i);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	@OnClick(R.id.web_back_id)
	private void back1(View v){
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	//成功返回数据处理
	final boolean showPhoneBook(String encryptStr) throws Exception {
		Map<String, List<Friends>> dataMap = JsonUtil.parseMap(encryptStr, String.class, Friends.class);
		// The TreeMap sorts keys in natural String order, so sections appear in order: keys B and
		// A come out as A then B.
		Map<String, List<Friends>> treeMapdatas = new TreeMap<String, List<Friends>>(dataMap);
		allListFriends.clear();
		selector = new HashMap<String, Integer>();
		// section is the list index of the next row to be added, counting one for each header and
		// one for each friend. For {A:[x,y], B:[z]} the list becomes [A, x, y, B, z] and selector
		// holds A=0, B=3.
		int section = 0;
		for (String sec : treeMapdatas.keySet()) {
			selector.put(sec, section);
			section += 1;
			// A header row is a Friends whose only set field is the nickname, which holds the
			// section key.
			Friends friends = new Friends();
			friends.setNickname(sec);
			allListFriends.add(friends);
			for (Friends friends2 : treeMapdatas.get(sec)) {
				allListFriends.add(friends2);
				section += 1;
			}
		}
		// The adapter and the UserApi are created only on the first successful load; later loads
		// reuse them and only refresh, while selector is replaced on every call.
		if (myadapter==null) {
			
			mMyHomeServrce = new UserApi(this, handler);
		fl_lv_listfriend.setOnItemClickListener(new myItemClickListener());
		myadapter = new FriendsAdapter(1,this, allListFriends, fl_lv_listfriend,mMyHomeServrce, fans);
		fl_lv_listfriend.setAdapter(myadapter);
		}
		myadapter.notifyDataSetChanged();
		return true;
		
	}

	//从服务器获取数据
	private void loadCommbook(String url){
		// The reply body goes to showPhoneBook on success, and a failed request goes to
		// onLoadFailed; the user's miyaid is used both for the cache and as the request parameter.
		HttpUtil.doRequest(url,
				new HttpUtil.CachedRequest(this, users.getMiyaid()) {
					// 网络请求失败的处理
					@Override
					protected void processFailed(boolean bNetError) {
						onLoadFailed();
					}

					// 网络请求成功的处理
					@Override
					protected boolean processResult(String encryptStr) throws Exception {
						return showPhoneBook(encryptStr);
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", users.getMiyaid());
					}
				}, false);
	}
	
	ListView fl_lv_listfriend;
	
	TextView tv_show;
	ArrayList<Friends> allListFriends;
	String[] indexStr = { "↑", "☆", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	HashMap<String, Integer> selector;
	/**
	 * Pixels per index letter: the bar's measured height divided by the 28 entries of indexStr.
	 */
	int height;// 每个字母的高度
	// 是否已经获得每个字母的高度 true : 已经获得了
	private boolean flag = false;
	LinearLayout ll_right_layout;
	FriendsAdapter myadapter;
	
	UserApi mMyHomeServrce;//关注与取消关注操作
	//消息
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A reply of "1" marks the row at myadapter.clickedPosition as followed and sets the
			// application flag; any other reply only shows a toast.
			case 10081:
				focusUser = (String) msg.obj;
				if ("1".equals(focusUser)) {
					// 重新绘制
					allListFriends.get(myadapter.clickedPosition).friend = true;
					myadapter.notifyDataSetChanged();
					getMyApplication().isFirstRun=true;
				} else {
					Toast.makeText(getApplicationContext(), "网络访问较慢", Toast.LENGTH_SHORT).show();
				}
				break;
			// Mirror of the follow case: a reply of "1" clears the friend flag of the clicked row.
			case 10082:
				delFocusUser = (String) msg.obj;
				if ("1".equals(delFocusUser)) {
					allListFriends.get(myadapter.clickedPosition).friend = false;
					myadapter.notifyDataSetChanged();
					getMyApplication().isFirstRun=true;
				} else {
					Toast.makeText(getApplicationContext(), "网络访问较慢", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};
	String focusUser;
	String delFocusUser;

	
    class myItemClickListener implements AdapterView.OnItemClickListener{
    	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Section header rows (index 0 and every index in selector) are never opened.
			if (position>0&&position < allListFriends.size()&&!selector.containsValue(position)) {
				// When a message was handed in, a tap asks for confirmation to forward it instead
				// of opening the profile.
				if (msg!=null) {
					sendMsg(allListFriends.get(position));
				}else{
					Intent intent = new Intent(MyfansActivity.this,
							Discover_MyHome.class);
					intent.putExtra("targetClassName", MyfansActivity.class.getName());
					intent.putExtra("miyaId",
							allListFriends.get(position).getMiyaid());
					intent.putExtra("flag", "other");
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			}
		}
	}
	
    /**
     * Builds a new Friends with action "msg" that carries the target's id, nickname and picture,
     * the message text, type and time, and the sender's miyaid.
     */
    private void sendMsg(Friends f) {
		Friends friends=new Friends();
		friends.setAction("msg");
		friends.setMiyaid(f.getMiyaid());
		friends.setNickname(f.getNickname());
		friends.setPic(f.getPic());
		
		friends.setMsgtext(msg.getText());
		friends.setMsgtype(String.valueOf(msg.getType()));
		friends.setMsgtime(String.valueOf(msg.getTime()));
		
		friends.setUsermiyaid(users.getMiyaid());
		
		showrefDialog(friends);
	}
    
    private void showrefDialog(final Friends friends){
		  BaseDialog dialog=new BaseDialog(this) {
			
			@Override
			public void setdismiss() {
				
			}
			
			@Override
			public void setconfirm() {
				Intent i=new Intent(MyfansActivity.this,PhoneBookActivity.class);
				i.putExtra("friend", friends);
				i.putExtra("msg", msg);
				// Confirming hands the built Friends and the original SendMsg back to the calling
				// activity as RESULT_OK and closes this screen.
				setResult(RESULT_OK, i);
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
			
			@Override
			public void setcancle() {
				// Cancel only closes the dialog and leaves the list open for another choice.
				dismissDialog();
				
			}
		};
		dialog.setTitle("消息提示");
		dialog.setContent("确定发送给："+friends.getNickname()+"？");
		dialog.showDialog();
	}
    
	
	/**
	 * 右侧索引栏
	 */
	private void initView() {
		ll_right_layout = (LinearLayout) findViewById(R.id.ll_right_layout);
		ll_right_layout.setBackgroundColor(Color.parseColor("#00ffffff"));
		fl_lv_listfriend = (ListView) findViewById(R.id.fl_lv_listfriend);

		tv_show = (TextView) findViewById(R.id.tv_show);
		tv_show.setVisibility(View.GONE);
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!flag) {// 防止多次获得焦点时,多次调用此方法.
			// 获得每个字母的高度
			height = ll_right_layout.getMeasuredHeight() / indexStr.length;
			// 获得每个字母
			getIndexView();
			flag = true;
		}
		}

	private void getIndexView() {
		// Every letter view shares one LayoutParams with the same fixed height, so dividing the
		// touch y by height maps back to the right letter.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
		for(int i=0;i<indexStr.length;i++){
			TextView tv=new TextView(this);
			tv.setLayoutParams(params);
			tv.setText(indexStr[i]);
			tv.setPadding(10, 0, 10, 0);
			ll_right_layout.addView(tv);
		}
		ll_right_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//判断手指触摸的位置
				int position=(int) (event.getY()/height);
				//判断点击的范围
				if(position>=0&&position<indexStr.length){
				// The touch y divided by the letter height gives the index: with height 20, y=65
				// gives 3, which is "B". A letter with no section in selector does not scroll and
				// only changes the background.
				String key=indexStr[position];
				if (selector!=null&&selector.containsKey(key)) {
					int pos=selector.get(key);
					//判断listView是否有头标
					if(fl_lv_listfriend.getHeaderViewsCount()>0){
						// selector indices count adapter rows only, so any list header views are
						// added to reach the right position.
						fl_lv_listfriend.setSelectionFromTop(pos+fl_lv_listfriend.getHeaderViewsCount(), 0);
					}else{
						fl_lv_listfriend.setSelectionFromTop(pos, 0);
					}
					//显示当前索引字母
					tv_show.setVisibility(View.VISIBLE);
					tv_show.setText(indexStr[position]);
				}
				}
				// Down darkens the bar; up restores it and hides the letter overlay. Returning
				// true keeps move events coming, so dragging keeps scrolling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ll_right_layout.setBackgroundColor(Color.parseColor("#606060"));
					break;
				case MotionEvent.ACTION_UP:
					ll_right_layout.setBackgroundColor(Color.parseColor("#f3f3f3"));
					tv_show.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				return true;
			}
		});
		
	}
	@Override
	public void back(View v) {
		super.back(v);
	}

}

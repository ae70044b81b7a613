/*
 * Lets the current user invite people into the group whose id arrives as the "groupid" extra. On
 * start it lists the local chat contacts, keeping only entries with action "msg", in a selectable
 * list under a header with links to the same-week, same-city and my-friends screens. Typing an
 * account and searching requests matching users and swaps the contact section for a result list.
 * Clearing the text swaps it back. Either list's confirm button joins the chosen ids into one
 * comma-separated "users" value and posts it. The Handler shows the server's reason and, on status
 * "1", broadcasts "groupuserchange" and closes.
 */
package com.zennelio.miya.activity.my;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennelio.miya.adapter.SelectUsersAdapter;
import com.zennelio.miya.adapter.SelectUsersAdapter.ViewHolder;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SelectUsers;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.service2.HttpSender;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddGroupUsers extends CommonActivity implements View.OnClickListener {
	
	Button bt_selectusers;
	private ImageView iv_im_addfriend;
	LinearLayout ll_addfriend_item;
	private TextView tv_no_users;
	private TextView add_friend_tv_select,mConnectText;
	private RelativeLayout select_bottom,connect_bottom;
	private Button re_selcet, select_ok;
	private HttpSender addGroupuserService;
	private ListView list_select;
 	/**
 	 * allSelectUsers backs the search-result adapter and is refilled in place by disposed;
 	 * connectUsers backs the contact adapter and is built once in initData.
 	 */
 	ArrayList<SelectUsers> allSelectUsers;ArrayList<SelectUsers> connectUsers;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_groupuser_activity);
		
		// Runs before initView and initData. The receivers it sets up, such as the one for
		// addFriendSuccess, are released in onDestroy.
		AnnotationInjector.injectViews(this);
		
		// The order matters: initData uses the views and dialog created by initView, and the two
		// later calls need the adapter that initData creates.
		initView();
		initData();
		initOnclickListener();
		setTextchanged();

	}

	private ListView mConnectlistView = null;

	private ArrayList<Friends> mChatFriends = new ArrayList<Friends>();

	private FriendsDBManager friendsDBManager;
    Dialog dialog;
	/* 初始化控件 */
	private void initView() {
		// The loading dialog is created once and reused by every search and submit. Its show and
		// cancel calls are wrapped in try/catch elsewhere, so a failure there cannot stop the
		// request flow.
		dialog=DialogUtil.createLoadingDialog(getApplicationContext(), this);
		// The header layout is inflated without a parent and attached only to the contact list, so
		// the invite links scroll with the contacts and are hidden with them while search results
		// show.
		View headView = getLayoutInflater().inflate(
				R.layout.add_group_user_headview, null);
		bt_selectusers = (Button) findViewById(R.id.bt_selectusers);
		iv_im_addfriend = (ImageView) findViewById(R.id.iv_im_addfriend);
		add_friend_tv_select = (TextView) findViewById(R.id.add_friend_tv_select);
		RelativeLayout samebirthday = (RelativeLayout) headView
				.findViewById(R.id.rl_samebirthday);
		RelativeLayout samecity = (RelativeLayout) headView
				.findViewById(R.id.rl_samecity);
        RelativeLayout addconnect_friend = (RelativeLayout) headView
        		.findViewById(R.id.rl_addconnect_friend);
		ll_addfriend_item = (LinearLayout) headView
				.findViewById(R.id.ll_addfriend_item);
		tv_no_users = (TextView) findViewById(R.id.tv_no_users);

		list_select = (ListView) findViewById(R.id.list_select);
		mConnectlistView = (ListView) findViewById(R.id.connect_listview);
		
		select_bottom = (RelativeLayout) findViewById(R.id.select_bottom);
		connect_bottom = (RelativeLayout) findViewById(R.id.connect_bottom);
		
		re_selcet = (Button) findViewById(R.id.re_select);
		select_ok = (Button) findViewById(R.id.select_ok);
		
		Button mConnectButton = (Button) findViewById(R.id.conn_re_select);
		Button ch_ok_button = (Button) findViewById(R.id.conn_select_ok);
		
		mConnectText = (TextView) headView.findViewById(R.id.connect_text);
		
		mConnectButton.setOnClickListener(this);
		ch_ok_button.setOnClickListener(this);
		
		re_selcet.setOnClickListener(this);
		select_ok.setOnClickListener(this);
		bt_selectusers.setOnClickListener(this);
		iv_im_addfriend.setOnClickListener(this);

		samebirthday.setOnClickListener(this);
		samecity.setOnClickListener(this);
		addconnect_friend.setOnClickListener(this);

		

		// Added before initData calls setAdapter on this list, so the header is in place when the
		// adapter is attached.
		mConnectlistView.addHeaderView(headView);

	}
	SelectUsersAdapter adapter;SelectUsersAdapter connectAdapter;
	private HashMap<String, String> hashMap;
	String miyaid;
	/* 初始化数据 */
	private void initData() {
		allSelectUsers = new ArrayList<SelectUsers>();
		// The current user's miyaid is read from the local user table and sent with every request
		// made here; it is also the key for loading this user's friends.
		miyaid = getMyApplication().getDBManager(UserDBManager.class)
				.getUser().getMiyaid();
		adapter = new SelectUsersAdapter(this, allSelectUsers, list_select);
		list_select.setAdapter(adapter);
		Groupsid = getIntent().getStringExtra("groupid");
		friendsDBManager = getMyApplication().getDBManager(
				FriendsDBManager.class);
		
		List<Friends> msgFriends = friendsDBManager.getFriends(miyaid,false);

		// Entries whose action is "active", "daily" or "title", or whose phone is "1", are dropped
		// while iterating. The iterator's remove avoids the ConcurrentModificationException a
		// for-each removal would throw.
		Iterator<Friends> iterator = msgFriends.iterator();
		while (iterator.hasNext()) {
			Friends friends = iterator.next();
			if ("active".equals(friends.action)) {
				iterator.remove();
			}
			else if ("daily".equals(friends.action)) {
				iterator.remove();
			}
			else if ("title".equals(friends.action)) {
				iterator.remove();
			}
			else if ("1".equals(friends.phone)) {
				iterator.remove();
			}
		}
		// The cast assumes getFriends returns an ArrayList. If it returns another List type, this
		// line throws ClassCastException.
		mChatFriends = (ArrayList<Friends>) msgFriends;
		
		if (mChatFriends != null && mChatFriends.size() > 0) {
			connect_bottom.setVisibility(View.VISIBLE);
			mConnectlistView.setVisibility(View.VISIBLE);
			mConnectText.setVisibility(View.VISIBLE);
			// Only entries with action "msg" become SelectUsers. With 5 remaining friends of which
			// 2 are "msg", the contact list shows 2 rows even though the section is visible.
			connectUsers=new ArrayList<SelectUsers>();
			int size = mChatFriends.size();
    		for (int i = 0; i < size; i++) {
    			Friends friends = mChatFriends.get(i);
    			if ("msg".equals(friends.action)) {
    				SelectUsers u = new SelectUsers();
    				u.setMiyaid(friends.miyaid);
    				u.setNickname(friends.nickname);
    				u.setPic(friends.pic);
    				connectUsers.add(u);
				}
    		}
			connectAdapter = new SelectUsersAdapter(this, connectUsers, mConnectlistView);
			mConnectlistView.setAdapter(connectAdapter);
			mConnectlistView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int arg2,
						long arg3) {
					// Positions below getHeaderViewsCount belong to the header, whose view has no
					// ViewHolder tag, so they return early instead of casting a null tag.
					if (arg2 < mConnectlistView.getHeaderViewsCount()) {
						return;
					}
					ViewHolder holder = (ViewHolder) view.getTag();
					holder.cb.toggle();
					connectAdapter.setSelection(arg2);
				}
			});
			
		}else{
			connect_bottom.setVisibility(View.GONE);
			// Even with no contacts, an empty adapter is still created so connectAdapter is never
			// null when the contact reselect or confirm buttons are clicked.
			connectUsers=new ArrayList<SelectUsers>();
			connectAdapter = new SelectUsersAdapter(this, connectUsers, mConnectlistView);
			mConnectlistView.setAdapter(connectAdapter);
			mConnectlistView.setVisibility(View.VISIBLE);
			mConnectText.setVisibility(View.GONE);
		}
	}

	private void setTextchanged() {
		add_friend_tv_select.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reacts only when the field becomes empty. It restores the contact section, hides
				// the results, resets flag so the button searches again, and clears any picks in
				// the search adapter.
				if ("".equals(s.toString()) || s.toString() == null) {
					ll_addfriend_item.setVisibility(View.VISIBLE);
					bt_selectusers.setText("搜索");
					list_select.setVisibility(View.GONE);
					select_bottom.setVisibility(View.GONE);
					tv_no_users.setVisibility(View.GONE);
					mConnectlistView.setVisibility(View.VISIBLE);
					connect_bottom.setVisibility(View.VISIBLE);
					mConnectText.setVisibility(View.VISIBLE);
					flag = false;
					adapter.clearSelection();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private String Groupsid;
	
	/**
	 * True while a search has been sent and the button reads as cancel; the next button click
	 * resets it without a new request.
	 */
	boolean flag=false;
	String focusUser;String delFocusUser;
	/**
	 * Time of the last accepted click. Any click within 1000 ms of it is ignored, so a click at 0
	 * ms and another at 600 ms yield one action, while one at 1200 ms is handled.
	 */
	long currentTime=0;
	@Override
	public void onClick(View v) {
		if(System.currentTimeMillis()-currentTime>1000){
			currentTime=System.currentTimeMillis();
		switch (v.getId()) {

		case R.id.iv_im_addfriend:
			// This Intent has no action set; the activity closes right after sending it.
			Intent intent=new Intent();
			intent.putExtra("Groupsid", Groupsid);
			sendBroadcast(intent);
			finish();
			overridePendingTransition(R.anim.push_left_in,
	    			R.anim.push_right_out);
			break;
		case R.id.bt_selectusers:
			if(flag){
				flag = false;
				bt_selectusers.setText("搜索");
				ll_addfriend_item.setVisibility(View.VISIBLE);
			}else{
				flag = true;
				String str = add_friend_tv_select.getText().toString();
				// An empty query shows a toast and sets flag back to false, so the next click
				// tries a search again instead of cancelling.
				if ("".equals(str) || str == null) {
					Toast.makeText(this, "请输入要搜索的内容", Toast.LENGTH_SHORT)
							.show();
					flag = false;
				} else {
					// 发送网络请求搜索用户
					bt_selectusers.setText("取消");
					// isRerefresh is false here and is passed unchanged to HttpUtil.doRequest.
					getFriendUsers(false,str);
				}
			}
			break;
		// The same-week and same-city entries open one screen, AddSameCityAndWeek, differing only
		// in url and title. targetClassName and groupid tell that screen which activity opened it
		// and which group to invite into.
		case R.id.rl_samebirthday:
			Intent rec_birth = new Intent(AddGroupUsers.this,
					AddSameCityAndWeek.class);
			rec_birth.putExtra("targetClassName",
					AddGroupUsers.class.getName());
			rec_birth.putExtra("url",
					"http://web.app.example/front/commbook/invitesamedate/");
			rec_birth.putExtra("titlename", "同孕周的人");
			rec_birth.putExtra("groupid", Groupsid);
			startActivity(rec_birth);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.rl_samecity:
			Intent rec_city = new Intent(AddGroupUsers.this,
					AddSameCityAndWeek.class);
			rec_city.putExtra("targetClassName", AddGroupUsers.class.getName());
			rec_city.putExtra("url",
					"http://web.app.example/front/group/samecity.htm");
			rec_city.putExtra("titlename", "同城的人");
			rec_city.putExtra("groupid", Groupsid);
			startActivity(rec_city);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.rl_addconnect_friend:
			Intent rec_connect = new Intent(AddGroupUsers.this,
					AddMyfriendtogroupActivity.class);
			rec_connect.putExtra("targetClassName", AddGroupUsers.class.getName());
			rec_connect.putExtra("url",
					"http://web.app.example/front/commbook/invitemyfriends.htm");
			rec_connect.putExtra("groupid", Groupsid);
			startActivity(rec_connect);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.re_select:
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
			break;
		case R.id.select_ok:{
			// selectedIds is read from the adapter's state at the moment of the click; submit
			// makes no copy.
			submit(adapter.selectedIds);
			break;
		}
		case R.id.conn_re_select:{
			connectAdapter.clearSelection();
			connectAdapter.notifyDataSetChanged();
			break;
		}
			
		case R.id.conn_select_ok:{
			submit(connectAdapter.selectedIds);
			break;
		}
			
		default:
			break;
		}
		}
	}
	
	/**
	 * A null or empty list only shows a toast and sends nothing. Otherwise the HashMap is reused
	 * and cleared, and a new HttpSender bound to this Handler is made per submit, so replies
	 * arrive in handleMessage.
	 */
	private void submit(ArrayList<String> datas){
		if (datas != null && datas.size() > 0) {
			if (hashMap == null) {
				hashMap = new HashMap<String, String>();
			} else {
				hashMap.clear();
			}
			addGroupuserService = new HttpSender(getApplicationContext(),
					handler);
			StringBuilder sb=new StringBuilder();
			int size = datas.size();
			// Empty ids are skipped. For ["a", "", "b"] the builder holds "a,b," and the trailing
			// comma is then cut, giving "a,b". If every id is empty, users is sent as "".
			for(int i=0;i<size;i++){
				if(!StringUtil.isEmpty(datas.get(i))){
					sb.append(datas.get(i)+",");
				}
			}
			String result = "";
			if (sb.toString().length() > 0) {
				result = sb.substring(0, sb.length() - 1);
			}
			hashMap.put("miyaid", miyaid);
			hashMap.put("groupid", Groupsid);
			hashMap.put("users", result);
			addGroupuserService.post(
					"http://web.app.example/front/commbook/inviteusers.htm",
					hashMap);
		}else{
			Toast.makeText(getApplicationContext(), "还未选择哦~", Toast.LENGTH_LONG).show();
			}
	}
	private void getFriendUsers(boolean isRerefresh,final String account) {
		try {
			// Guarded so a second search while loading does not show the dialog twice. Failures
			// during show are caught and printed, and the request still goes out.
			if(!dialog.isShowing()){
			dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtil.doRequest(
				"http://web.app.example/front/commbook/adduser.htm",
				new HttpUtil.CachedRequest(AddGroupUsers.this, false) {

					// On a response, disposed parses it and updates the lists. Returning true
					// reports it handled.
					@Override
					protected boolean processResult(String result)
							throws Exception {
						disposed(result);
						return true;
					}

					@Override
					protected void processFailed(boolean isCache) {
						try {
							if(dialog.isShowing()){
								dialog.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						toastNoNet();

					}

					@Override
					protected void initParams(Map<String, Object> map) {
						map.put("miyaid", miyaid);
						map.put("account", account);
						Log.i("加好友进群------>",
								"http://web.app.example/front/commbook/adduser.htm"
										+ map.toString());
					}
				}, isRerefresh);
	}
	
	private void initOnclickListener(){
		// The search list has no header view, so the clicked position maps straight to the
		// adapter. The tapped row's checkbox is toggled and the position is recorded as selected.
		list_select.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.cb.toggle();
				adapter.setSelection(arg2);
			}
		});
	}
	
	/**
	 * If parsing throws, users stays the empty list made above, so a bad response is handled the
	 * same as no match.
	 */
	final void disposed(String result) {
		try {
			if(dialog.isShowing()){
			dialog.cancel();}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<SelectUsers> users = new ArrayList<SelectUsers>();
		try {
			users = JsonUtil.parseList(
					result, SelectUsers.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// On a match, the shared allSelectUsers list is refilled in place rather than replaced,
		// because the adapter holds that same list. Then the result views show and the contact
		// section hides. With no match only a toast shows, and the screen keeps its current state.
		if (users != null && users.size() > 0) {
			allSelectUsers.clear();
			allSelectUsers.addAll(users);
			adapter.notifyDataSetChanged();
			list_select.setVisibility(View.VISIBLE);
			select_bottom.setVisibility(View.VISIBLE);
			tv_no_users.setVisibility(View.GONE);
			mConnectlistView.setVisibility(View.GONE);
			connect_bottom.setVisibility(View.GONE);
			mConnectText.setVisibility(View.GONE);
		} else {
			Toast.makeText(getApplicationContext(), "未搜索到用户", Toast.LENGTH_SHORT)
					.show();
		}
	}
	/**
	 * Receives replies from the HttpSender created in submit. Code 2100 only closes the dialog,
	 * and code 10018 carries a StatusBean in msg.obj.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2100:
				try {
					if(dialog.isShowing()){
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 10018: {
				try {
					if(dialog.isShowing()){
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				StatusBean jbean = (StatusBean) msg.obj;
				// The server's reason text is shown for every 10018 reply, success or not.
				Toast.makeText(getApplicationContext(), jbean.getReason(),
						Toast.LENGTH_LONG).show();
				// On status "1" the search state is reset and "groupuserchange" is broadcast so
				// other screens can refresh their member lists before this one closes. Any other
				// status leaves the screen open for another try.
				if ("1".equals(jbean.getStatus())) {
					flag = false;
					bt_selectusers.setText("搜索");
					ll_addfriend_item.setVisibility(View.VISIBLE);
					sendBroadcast(new Intent("groupuserchange"));
					finish();
					overridePendingTransition(R.anim.push_right_in,
		          			R.anim.push_left_out);
				}
			}

				break;
			default:
				break;
			}

		};
	};

	@Broadcast("add_friend_success")
	private void addFriendSuccess(Intent intent) {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no broadcast reaches addFriendSuccess after the
		// activity is gone.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
		
	}
	
}

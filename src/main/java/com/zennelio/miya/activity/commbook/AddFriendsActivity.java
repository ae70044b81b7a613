/*
 * Add-friend screen. Searching by account posts the current user's miyaid and the typed text to
 * the server, parses the reply into SelectUsers and shows either the result list or a no-users
 * message. The search button switches between searching and cancelling through the flag field.
 * Follow and unfollow requests made by the adapter through UserApi report back to the handler,
 * which updates the row at the adapter's selected position. Other rows open the same-week list,
 * the same-city list or the phone-book match screen.
 */
package com.zennelio.miya.activity.commbook;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennelio.miya.adapter.SelectUsersAdapter2;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.bean.SelectUsers;
import com.zennelio.miya.service2.UserApi;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 名片 --- 添加好友
 */
public class AddFriendsActivity extends CommonActivity implements View.OnClickListener{
	/**
	 * Current user's id, read from the local user database in initData and sent with each search.
	 */
	String miyaid;
	/**
	 * This list is shared with the adapter and changed in place, so the adapter always sees the
	 * current results.
	 */
	ArrayList<SelectUsers> allSelectUsers;
	SelectUsersAdapter2 adapter;
	private LinearLayout ll_addfriend_item;
	private  ListView list_select;
	private  TextView tv_no_users;
	String focusUser,delFocusUser;
	private ImageView iv_im_addfriend;
	private TextView add_friend_tv_select;
	private Button bt_selectusers;
	private Dialog dialog;
	private UserApi mMyHomeServrce;
	/**
	 * True while a search result or request is active; the next button press then acts as cancel.
	 */
	boolean flag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friends_activity);
		initView(); // 初始化控件
		initData(); // 初始化数据
	}

	/*
	 * 初始化页面UI
	 */
	private void initView() {
		bt_selectusers = (Button) findViewById(R.id.bt_selectusers);
		iv_im_addfriend = (ImageView) findViewById(R.id.iv_im_addfriend);
		add_friend_tv_select = (TextView) findViewById(R.id.add_friend_tv_select);
		RelativeLayout rl_samebirthday=(RelativeLayout) findViewById(R.id.rl_samebirthday);
		RelativeLayout rl_samecity=(RelativeLayout) findViewById(R.id.rl_samecity);
		RelativeLayout rl_addconnect_friend=(RelativeLayout) findViewById(R.id.rl_addconnect_friend);
		ll_addfriend_item=(LinearLayout) findViewById(R.id.ll_addfriend_item);
		tv_no_users=(TextView) findViewById(R.id.tv_no_users);
		list_select=(ListView) findViewById(R.id.list_select);
		bt_selectusers.setOnClickListener(this);
		iv_im_addfriend.setOnClickListener(this);
		rl_samebirthday.setOnClickListener(this);
		rl_samecity.setOnClickListener(this);
		rl_addconnect_friend.setOnClickListener(this);
	}

	/*
	 * 初始化数据
	 */
	private void initData() {
		// The loading dialog is created once and reused for every search.
		dialog=DialogUtil.createLoadingDialog(getApplicationContext(), this);
		allSelectUsers=new ArrayList<SelectUsers>();
		miyaid=getMyApplication().getDBManager(UserDBManager.class).getUser().getMiyaid();
		// UserApi is given this activity's handler, so the follow and unfollow results arrive in
		// handleMessage.
		mMyHomeServrce=new UserApi(this, handler);
		adapter=new SelectUsersAdapter2(this, allSelectUsers, list_select,mMyHomeServrce);
		list_select.setAdapter(adapter);
		initOnclickListener();
	}
  /*
   *  单条点击监听
   */
	private void initOnclickListener() {
		list_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				// Positions at or past the data size are ignored, and so are users with no miyaid.
				if(position<allSelectUsers.size()){
					String otherMiyaid = allSelectUsers.get(position).getMiyaid();
					if (otherMiyaid == null || "".equals(otherMiyaid)) {
						return;
					}
					Intent intent = new Intent(AddFriendsActivity.this,Discover_MyHome.class);
					intent.putExtra("targetClassName",AddFriendsActivity.class.getName());// 发现
					intent.putExtra("miyaId", otherMiyaid);
					intent.putExtra("flag", "other");
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_im_addfriend: // 返回
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		case R.id.bt_selectusers: // 搜索用户
			// A press while results are showing restores the default add-friend items and the
			// button label without sending a request.
			if(flag){
				flag=false;
				bt_selectusers.setText("搜索");
				ll_addfriend_item.setVisibility(View.VISIBLE);
				list_select.setVisibility(View.GONE);
				tv_no_users.setVisibility(View.GONE);
				return;
			}
			flag=true;
			String string_select = add_friend_tv_select.getText().toString();
			// Empty input shows a toast and resets flag, so the next press tries the search again.
			if ("".equals(string_select) || string_select == null) {
				Toast.makeText(this, "请输入要搜索的内容", Toast.LENGTH_SHORT).show();
				flag=false;
				return;
			}
			bt_selectusers.setText("取消");
			// cache is false, so the search always goes to the server.
			getFriendUsers(false,string_select);
			break;
		case R.id.rl_samebirthday: // 同孕周的人
			Intent intent = new Intent(this, SameCityAndWeek.class);
			intent.putExtra("targetClassName", AddFriendsActivity.class.getName());
			intent.putExtra("url", "http://app.example/front/commbook/samedate/");
			intent.putExtra("titlename", "同孕周的人");
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.rl_samecity: // 同城的人
			Intent intent2 = new Intent(this, SameCityAndWeek.class);
			intent2.putExtra("url", "http://app.example/front/commbook/samecity/");
			intent2.putExtra("targetClassName", AddFriendsActivity.class.getName());
			intent2.putExtra("titlename", "同城的人");
			startActivity(intent2);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.rl_addconnect_friend:
			toPhoneBook(); //手机通讯录
			break;
		default:
			break;
		}
	}
	
	/**
	 *  获取用户信息
	 */
	private void getFriendUsers(boolean cache, final String account) {
		// Any exception from showing the dialog is printed and ignored, and the request is sent
		// anyway.
		try {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpUtil.doRequest("http://app.example/front/commbook/adduser.htm", new HttpUtil.CachedRequest(AddFriendsActivity.this, false) {

			@Override
			protected boolean processResult(String json) throws Exception {
				disposed(json);
				return true;
			}

			@Override
			protected void processFailed(boolean isCache) {
				// On failure the dialog is closed and the button goes back to search mode, so the
				// user can retry.
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				flag=false;
				bt_selectusers.setText("搜索");
				toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				params.put("account", account);
				Log.i("添加好友---搜索","http://app.example/front/commbook/adduser.htm"+params.toString());
			}
		}, cache);
	}
	
	/**
	 * Handles a successful reply. If parsing throws, lists keeps the empty list created above; if
	 * the reply is "[]" the size is 0. Both cases, and a null result, show the no-users message
	 * instead of the list.
	 */
	final void disposed(String json){
		try {
			if (dialog.isShowing()) {
				dialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ll_addfriend_item.setVisibility(View.GONE);
		ArrayList<SelectUsers> lists = new ArrayList<SelectUsers>();
		try {
			lists = JsonUtil.parseList(json,SelectUsers.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (lists != null && lists.size() > 0) {
			// Clear and addAll keep the same list instance that the adapter holds.
			allSelectUsers.clear();
			allSelectUsers.addAll(lists);
			adapter.notifyDataSetChanged();
			list_select.setVisibility(View.VISIBLE);
			tv_no_users.setVisibility(View.GONE);
		} else {
			list_select.setVisibility(View.GONE);
			tv_no_users.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * 手机通讯录界面
	 */
	public void toPhoneBook() {
		Intent intent = new Intent(this, AddPhoneBookActivity.class);
		intent.putExtra("targetClassName", AddFriendsActivity.class.getName());
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	// 添加关注
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 10081 carries the follow result and 10082 the unfollow result; only the string "1"
			// counts as success, and anything else shows a slow-network toast.
			switch (msg.what) {
			case 10081:
				focusUser = (String) msg.obj;
				if ("1".equals(focusUser)) {
					// Depends on adapter.selectedPosition already pointing at the row whose button
					// sent the request. A success also sets the application's isFirstRun to true.
					allSelectUsers.get(adapter.selectedPosition).setFriend(true);
					adapter.notifyDataSetChanged();
					getMyApplication().isFirstRun=true;
				} else {
					Toast.makeText(getApplicationContext(), "网络访问较慢", Toast.LENGTH_SHORT).show();
				}

				break;
			// 取消关注
			case 10082:
				delFocusUser = (String) msg.obj;
				if ("1".equals(delFocusUser)) {
					allSelectUsers.get(adapter.selectedPosition).setFriend(false);
					adapter.notifyDataSetChanged();
					getMyApplication().isFirstRun=true;
				} else {
					Toast.makeText(getApplicationContext(), "网络访问较慢", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

		}
	};
	
}

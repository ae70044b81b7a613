/*
 * Settings screen for the one group passed in as the "groupusers" intent extra. It toggles that
 * group's notification flag in the app config, lets the creator transfer or dissolve the group,
 * lets any member quit, and offers report and share actions. onCreate must run initDate before
 * initView and before the creator check, because both read mygroupusers, users and Cuserid, which
 * initDate loads. Server calls go through HttpUtil.doRequest callbacks or an AsyncTask. Their
 * outcomes show up as toasts, broadcasts ("group_disimss", "exitChat", "groupuserchange") and
 * finishing the activity; a transfer result reaches the UI through handler as message 2014.
 */
package com.zennelio.miya.activity.group;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.SendShare;
import com.zennelio.miya.activity.report.Report;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GroupSetting extends CommonActivity implements View.OnClickListener {
	private ImageView open_close;
	private Boolean mNotifyboo;
	TextView groupsetting_tuichu;
	public Dialog dialog;
	UserDBManager userDBManager;
	GroupUsers mygroupusers;
	Users users;
	String Cuserid;
	private FriendsDBManager friendsDBManager;
	/**
	 * xUtils wires this click during ViewUtils.inject in onCreate. It only opens the confirmation,
	 * and the dissolve request is sent only after the user confirms.
	 */
	@OnClick(R.id.group_dismiss)
	private void onGroupDismissClick(View view){
		showrefDialog();
	}
	private void showrefDialog() {
		// On confirm, the shared loading dialog is shown first so that the dissolve callbacks can
		// cancel it. A failure to show it is only logged, and the request is sent anyway.
		BaseDialog ref = new BaseDialog(this) {
			@Override
			public void setconfirm() {
				try {
					if(!dialog.isShowing()){
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();	
				}
				groupDismiss();
			}
			@Override
			public void setcancle() {
				dismissDialog();
			}
			@Override
			public void setdismiss() {
	
			}
		};
		ref.setTitle("提示");
		// mygroupusers must already be set by initDate, or this line throws.
		ref.setContent("确定要解散群组："+mygroupusers.getGroupname()+"?");
		ref.showDialog();
	}
	//解散群组
	final void groupDismiss(){
		HttpUtil.doRequest("http://api.example/front/group/dissolve.htm", new HttpUtil.CachedRequest(this, false) {
			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("groupid", mygroupusers.getGroupids());
			}
			@Override
			protected void processFailed(boolean isNetError) {
				// A failed request always hides the loading dialog, but it only toasts when the
				// cause is a network error.
				if(GroupSetting.this.dialog.isShowing()){
					GroupSetting.this.dialog.cancel();
				}
				if (isNetError) {
					toastNoNet();
				}
			}
			@Override
			protected boolean processResult(String result) throws Exception {
				JSONObject obj = new JSONObject(result);
				int status = obj.getInt("status");
				// A status of 0 keeps the screen open and shows the server's reason. Any other
				// status is handled as dissolved: it toasts, finishes with a right-in transition
				// and broadcasts "group_disimss". A reply without "status" or "reason" makes
				// getInt or getString throw out of processResult.
				if(status == 0){
					try {
						if(GroupSetting.this.dialog.isShowing()){
							GroupSetting.this.dialog.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String reason = obj.getString("reason");
					Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
				}else{
					String reason = obj.getString("reason");
					Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
					// The transition is registered with ActivityAnimUtil and is also applied
					// directly through overridePendingTransition after finish.
					ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					Intent in = new Intent("group_disimss");
					sendBroadcast(in);
				}
				return true;
			}
			
		}, false);
	}
	
	@ViewInject(R.id.report)
	private RelativeLayout report;
	
	private ImageView image_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupsetting);
		ViewUtils.inject(this);
		initDate();
		initView();
		initOnclickListener();
    	// When the local user's miyaid equals the group creator's id, the button reads "transfer
    	// group" and the dismiss view is shown. Everyone else sees "quit group" and no dismiss
    	// view. This requires users.getMiyaid() to be non-null.
    	if(users.getMiyaid().equals(Cuserid)){
    		groupsetting_tuichu.setText("转让群组");
    		groupDismiss.setVisibility(View.VISIBLE);
    	}else {
    		groupsetting_tuichu.setText("退出群组");
    		groupDismiss.setVisibility(View.GONE);
		}
	}

	@ViewInject(R.id.group_dismiss)
	TextView groupDismiss;

	
	private void initOnclickListener() {
		open_close.setOnClickListener(this);
		image_id.setOnClickListener(this);
		groupsetting_tuichu.setOnClickListener(this);
		report.setOnClickListener(this);
	}
	
	private void gotoPrevious() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		finish();
		
	}

	/**
	 * Loads the group from the intent, its creator id, the local user from UserDBManager and the
	 * stored notification flag. initView unboxes mNotifyboo, so the config call must not return
	 * null.
	 */
	private void initDate() {
		mygroupusers = (GroupUsers) getIntent().getSerializableExtra("groupusers");
		Cuserid = mygroupusers.getCreater();
		userDBManager=getMyApplication().getDBManager(UserDBManager.class);
		users = userDBManager.getUser();
		mNotifyboo= getMyApplication().getAppConfig().getGroupNotify(mygroupusers.getGroupids());
		new StringBuilder("mapp:").append(mNotifyboo);
		friendsDBManager=getMyApplication().getDBManager(FriendsDBManager.class);
	}

	private void initView() {
		open_close=(ImageView) findViewById(R.id.open_close);
		image_id=(ImageView) findViewById(R.id.image_id);
		groupsetting_tuichu=(TextView) findViewById(R.id.groupsetting_tuichu);
		 if(!mNotifyboo){
			 open_close.setBackgroundResource(R.drawable.close);
         }else{
         	open_close.setBackgroundResource(R.drawable.open);
         }
		 // A single loading dialog is created here and reused by both dissolve callbacks.
		 dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
	}
	
	/**
	 * Posts the user's miyaid and the group id to the quit endpoint off the UI thread, and keeps
	 * the raw status for onPostExecute. Statuses "1" and "-1" both make the result true. If an
	 * exception occurs, the result stays null and status keeps its earlier value (null for a new
	 * task), so onPostExecute shows the failure toast.
	 */
	public class RemoveFromGroupTask extends AsyncTask<Void, Void, Boolean> {
		private GroupUsers groupusers;
		public RemoveFromGroupTask(GroupUsers groupusers) {
			this.groupusers = groupusers;
		}
		private String status;
		boolean isOut;
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = null;
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("miyaid", users.getMiyaid());
			param.put("groupid", groupusers.getGroupids());
			try {
				HttpUtil httpUtil = new HttpUtil();
				String json = httpUtil.postWithParams("http://api.example/front/group/quit.htm", param);
				StatusBean statusBean = JsonUtil.fromJson(json, StatusBean.class);
				status = statusBean.getStatus();
				if ("1".equals(status)) { // 退出成功
					isOut = true;
				}else if ("-1".equals(status)) { // 创建人不能退出群
					isOut = true;
					}else {
					isOut = false;
				}
				result = isOut;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Only status "1" deletes the group locally through delFriendsgroup and broadcasts
			// "exitChat" and "groupuserchange". Every outcome, including "-1" for the creator,
			// then closes the screen through gotoPrevious.
			if ("1".equals(status)) {
				Toast.makeText(GroupSetting.this, "退出成功", Toast.LENGTH_SHORT).show();
				friendsDBManager.delFriendsgroup(groupusers.getGroupids(),users.getMiyaid());
				Intent exitChat=new Intent("exitChat");
				sendBroadcast(exitChat);
				Intent userchangepic = new Intent("groupuserchange");
				sendBroadcast(userchangepic);
			}else if ("-1".equals(status)) {
				Toast.makeText(GroupSetting.this, "群主不可以退出自己创建的群", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(GroupSetting.this, "退出失败", Toast.LENGTH_SHORT).show();
			}
			gotoPrevious();
		}
	}

	/**
	 * Time of the last accepted share click. It starts at 0, so the first click always passes.
	 */
	long currentTime = 0;
	public static final String TRANS_ADMIN = "trans_admin";
	/**
	 * Handles message 2014 from transfergroup. Status "1" sets tranferflag, relabels the button to
	 * "quit group", hides the dismiss view and broadcasts "groupuserchange". Any other status only
	 * shows the reason.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2014:
				StatusBean bean = (StatusBean) msg.obj;
				if ("1".equals(bean.getStatus())) {
					Toast.makeText(getApplicationContext(), bean.getReason(), Toast.LENGTH_LONG).show();
					tranferflag = true;
					groupsetting_tuichu.setText("退出群组");
					groupDismiss.setVisibility(View.GONE);
					Intent userchangepic = new Intent("groupuserchange");
					sendBroadcast(userchangepic);
				} else {
					Toast.makeText(getApplicationContext(), bean.getReason(), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
	/**
	 * Only the handler sets this flag and nothing resets it, so after one successful transfer the
	 * button always quits.
	 */
	boolean tranferflag = false; // 用于是否可以先点击转让，再点退出群组；保证转让完成后才可以点击退出群组
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_id:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		case R.id.open_close:
			// Re-reads the stored flag instead of relying on mNotifyboo, shows the icon for the
			// inverse state, and then stores the inverse. For example, a stored true shows the
			// close icon and saves false.
			mNotifyboo= getMyApplication().getAppConfig().getGroupNotify(mygroupusers.getGroupids());
			 if(!mNotifyboo){
				 open_close.setBackgroundResource(R.drawable.open);
             }else{
             	open_close.setBackgroundResource(R.drawable.close);
             }
			 getMyApplication().getAppConfig().setGroupNotify(mygroupusers.getGroupids(), !mNotifyboo);
			 mNotifyboo=!mNotifyboo;
			break;

		case R.id.groupsetting_tuichu:
			// A creator who has not yet transferred is sent to UsersActivity with request code
			// 2130 and whereflag 1 to pick a new owner. Everyone else, including the creator after
			// a transfer, starts the quit task.
			if(users.getMiyaid().equals(Cuserid)&&!tranferflag){
				Intent intent = new Intent(getApplicationContext(),UsersActivity.class);
				intent.putExtra("groupid", mygroupusers.getGroupids());
				intent.putExtra("whereflag", 1);
				intent.putExtra(TRANS_ADMIN, users.getMiyaid());
				startActivityForResult(intent, 2130);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}else {
				new RemoveFromGroupTask(mygroupusers).execute();
			}
			break;
		case R.id.report:
			 new Report(this,this).reportUser(users.getMiyaid(), 2,mygroupusers.getGroupids(),null,null,null,-1);
			 break;
		}
	}
	@OnClick(R.id.group_trans)
	public void onSendShare(View v) {
		// Drops clicks within 1000 ms of the last accepted one. For example, clicks at t=0 and
		// t=600 send one share, and a click at t=1200 sends another.
		if(System.currentTimeMillis()-currentTime>1000){
		currentTime=System.currentTimeMillis();
		new SendShare(this, users.getMiyaid()).sendshareMsg(mygroupusers.getGroupname(),mygroupusers.getSignature(),
				mygroupusers.getGroupids(), mygroupusers.getPic(),7);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2130:
			// For request 2130 this assumes data is non-null. resultCode is not checked; the
			// transfer runs only when "tomiyaid" is non-empty.
			String tomiyaid = data.getStringExtra("tomiyaid");
			if (tomiyaid != null && tomiyaid.length() > 0) { // 转让
				transfergroup(tomiyaid);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the creator id, group id and target id to the assignment endpoint. processResult does
	 * not touch views; it forwards the parsed StatusBean to handler as message 2014, and the UI
	 * changes happen in handleMessage.
	 */
	private void transfergroup(final String tomiyaid) {
		HttpUtil.doRequest("http://api.example/front/group/assignment.htm", new HttpUtil.CachedRequest(this,
				false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				StatusBean obj = JsonUtil.fromJson(result, StatusBean.class);
				Message msg = handler.obtainMessage();
				msg.obj = obj;
				msg.what = 2014;
				handler.sendMessage(msg);
				return true;
			}

			@Override
			protected void processFailed(boolean isNetError) {
				if (isNetError)
					toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", Cuserid);
				params.put("groupid", mygroupusers.getGroupids());
				params.put("toid", tomiyaid);
			}
		}, false);
	}
}

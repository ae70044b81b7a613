/*
 * Shows one chat group's home page and lets its members and its creator act on it. beforeInitData
 * reads the group id from the launching intent, builds the views and two photo popups, and
 * registers receivers. afterInitData then fetches the group info, and setData fills in the name,
 * the creator, up to four member avatars, up to four group photos and the join state. A new group
 * photo goes through picker, crop (request codes 201–203), BitmapUploader and handler code 5001,
 * which adds the returned path to photolist and sends the comma-joined list through GroupUpdater.
 * photolist, the slot index j, map and bitmapMap are shared by the click, result and handler
 * paths.
 */
package com.zennelio.miya.activity.group;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.AsyncActivity;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.SendShare;
import com.zennelio.miya.activity.mama.WriteStateActivity;
import com.zennelio.miya.activity.my.AddGroupUsers;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.report.Report;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service2.BitmapUploader;
import com.zennelio.miya.service2.GroupUpdater;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BitmapSaver;
import com.zennelio.miya.uitls.ConfirmDialog;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.ListDialog;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.dialog.HashUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群首页
 * 
 * 
 */
public class OpenQun extends AsyncActivity<Void> implements OnClickListener {

	private TextView titleTextView;
	private TextView creadtime;
	private LinearLayout cuserlin;
	private TextView cusername;
	private ImageView cuserpic;
	private TextView groupid;
	private TextView groupjieshao;
	/**
	 * Group id taken from the intent's "Groupsid" extra; it is sent as a request parameter,
	 * matched against update broadcasts and passed to the member, invite and share screens.
	 */
	String Groupsid;

	/**
	 * Members parsed from the "groupusers" array of the info response; only the first four are
	 * drawn in frpic.
	 */
	ArrayList<Users> guserlist;
	private RelativeLayout mShareGroup;
	// 群成员头像
	private ImageView[] frpic = new ImageView[4];
	/**
	 * Made visible only when the current user is the group's creator.
	 */
	private TextView edtitflag;
	/**
	 * Four group photo slots; for the creator, the slot right after the last photo holds the add
	 * button.
	 */
	private ImageView[] imgs = new ImageView[4];
	private TextView tv_put_groupname;

	Button addGroup;
	/**
	 * Raw "isingroup" value from the info response; setData treats only the string "true" as
	 * membership.
	 */
	String status;

	ImageView tv_groupname, iv_groupdescribe;

	private EmojiLoader loader;
	private RelativeLayout rl_invite_users;

	private ImageView back;

	@ViewInject(R.id.report_id)
	ImageView report_id;
	// 群设置
	TextView btn_xiugai;

	/**
	 * True once the current user is in the group; add_group then opens the chat instead of sending
	 * a join request.
	 */
	boolean addok;

	/**
	 * Creator parsed from "cuser"; comparing its miyaid with users decides whether editing
	 * controls are shown.
	 */
	Users cUsers;

	/**
	 * Null until the first successful info response; many click handlers dereference it without a
	 * check.
	 */
	GroupUsers groupUsers;

	/**
	 * Current local user read from UserDBManager in initData; getGroupDate sends no request while
	 * it is null.
	 */
	Users users;
	@ViewInject(R.id.rel_2_id)
	private RelativeLayout mGroupPeopleLayout;

	/**
	 * Parameter map for GroupUpdater; photo actions clear it before reuse, and initData and upDate
	 * replace it.
	 */
	HashMap<String, Object> map = new HashMap<String, Object>();

	private UserDBManager userDBManager;

	private PopupWindow popupWindow;

	/**
	 * Popup for an existing photo (set as cover, delete, cancel), kept apart from popupWindow,
	 * which offers gallery or camera.
	 */
	private PopupWindow popupWindow1;
	private Button popupWindow_CameraButton;
	private Button popupWindow_CancleButton;
	private Button popupWindow_PicButton;
	private PhotoPicker photoUtil;
	private RelativeLayout poprel;
	private Intent inte;

	ArrayList<String> photolist;

	private ImageUtils imageUtils;

	Dialog dialog;
	@ViewInject(R.id.loction_id)
	private TextView loction_id;
	@ViewInject(R.id.state_id)
	private TextView state;

	@ViewInject(R.id.user_num)
	private TextView user_num;

	private GroupUpdater mPerfectZilaioService;
	/**
	 * Comma split of the group's photos string; entries can be the literal "null".
	 */
	private String[] photo;

	/**
	 * 群成员变化时重新加载群信息
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Registered only for "groupuserchange", so a member change refetches the group and
		 * redraws avatars and counts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (("groupuserchange").equals(intent.getAction())) {
				getGroupDate();
			}
		}
	}

	/**
	 * Main-thread dispatcher handed to both upload services in initData and used by addgroup's
	 * callbacks: 2011 is a join result, 2100 a failed join request, 2025 an image-change success
	 * and 5001 a finished photo upload.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each branch closes the shared loading dialog first. Status "1" switches the page to
			// member mode, "0" toasts the reason, "2" shows the reason in a tip dialog, and any
			// other value just resets to the join label.
			case 2011: {
				// A failure while cancelling the dialog is only printed, so the join result is
				// still applied.
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				StatusBean bean = (StatusBean) msg.obj;
				if (bean != null && "1".equals(bean.getStatus())) {

					Toast.makeText(getApplicationContext(), "您已成功加入该群", Toast.LENGTH_LONG).show();
					addGroup.setText("进入聊天");
					// Stores a local join message and group row so the local conversation data
					// includes the group right away.
					afterAdd(getMyApplication(), groupUsers, users.getMiyaid());
					addok = true;
					getMyApplication().running = true;
					btn_xiugai.setVisibility(View.VISIBLE);
					// Members get the settings entry and lose the report entry; the refusal
					// branches do the reverse.
					report_id.setVisibility(View.INVISIBLE);
				}
				else if ("0".equals(bean.getStatus())) {
					Toast.makeText(getApplicationContext(), bean.getReason(),
							Toast.LENGTH_LONG).show();
					addGroup.setText("申请加入");
					addok = false;
					btn_xiugai.setVisibility(View.INVISIBLE);
					report_id.setVisibility(View.VISIBLE);

				}
				else if ("2".equals(bean.getStatus())) {
					addGroup.setText("申请加入");
					addok = false;
					btn_xiugai.setVisibility(View.INVISIBLE);
					report_id.setVisibility(View.VISIBLE);
					com.zennelio.miya.dialog.DialogUtil.showTip(OpenQun.this, OpenQun.class.getName(),
							bean.getReason());
				}
				else {
					addGroup.setText("申请加入");
					addok = false;
				}
				break;
			}
			// Posted by addgroup's processFailed when the join request cannot complete.
			case 2100:
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), "数据加载失败啦~", Toast.LENGTH_LONG).show();
			
				break;
			case 2025:

				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), "图片修改成功", Toast.LENGTH_SHORT).show();
				break;

			// Handles a finished upload: result holds the uploaded image path, and the cropped
			// bitmap kept under slot j is saved into the cache dir.
			case 5001:
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				String result = userPicfileService.result;

				// The cached file name is the hash of the path plus its extension, e.g. a path
				// ending in ".jpg" gives "<hash>.jpg". This requires result to contain a '.'.
				String ext = result.substring(result.lastIndexOf("."));
				String toPath = getMyApplication().getCacheHelper().getCacheDir()
						.getAbsolutePath()
						+ "/" + HashUtil.hash(result.getBytes()) + ext;
				try {
					// onDestroy sets bitmapMap to null, so a late upload result skips the save.
					if (bitmapMap != null) {
						BitmapSaver.save(bitmapMap.get(String.valueOf(j)), toPath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				photolist.add(result);
				// The new path is appended and the slots are redrawn while the list holds at most
				// four entries.
				if (photolist.size() < 5) {
					setimage();

				} else {
					int size = photolist.size();
					for (int k = 4; k < size; k++) {
						photolist.remove(k);
					}
				}
				map.clear();
				// If setpicflag is false and the user's pic is the literal string "null", the
				// first photo is also sent as the group cover.
				if (!setpicflag && "null".equals(users.getPic())
						&& photolist.size() > 0) {
					map.put("pic", photolist.get(0));
				}
				// Paths are joined with a trailing comma, e.g. [a.jpg, b.jpg] gives
				// "a.jpg,b.jpg,". String.split in setData drops the trailing empty item, so a
				// reload yields two entries again.
				StringBuffer buffer = new StringBuffer();
				if (photolist != null) {
					int size = photolist.size();
					for (int i = 0; i < size; i++) {
						buffer.append(photolist.get(i) + ",");
					}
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
	 * Order matters: initView must create the views before the popups use them, and injectViews
	 * must fill report_id and mGroupPeopleLayout before they get listeners below. The receiver
	 * field must also be set before registerBoradcastReceiver registers it.
	 */
	@Override
	protected void beforeInitData(Bundle savedInstanceState) {
		imageUtils = ((ApplicationUtil) getApplication()).getCacheHelper();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Groupsid = this.getIntent().getStringExtra("Groupsid");
		initView();

		initPopupWindow();
		initsetpicPopupWindow();
		AnnotationInjector.injectViews(this);
		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
		getApplication();
		loader = new EmojiLoader(this);
		report_id.setOnClickListener(this);
		mGroupPeopleLayout.setOnClickListener(this);

	}

	/**
	 * Removes both the annotation receivers and the manually registered one. bitmapMap is nulled
	 * here, which the 5001 branch checks for.
	 */
	@Override
	protected void onDestroy() {
		AnnotationInjector.unregisterReceivers(this);
		bitmapMap = null;

		unregisterReceiver(broadcastReceiver);

		super.onDestroy();
	}

	/**
	 * Inflates the page, caches its views and routes their clicks to this activity's onClick. The
	 * loading dialog created here is shared by the join, upload and update flows.
	 */
	void initView() {
		setContentView(R.layout.quncontent);

		back = (ImageView) this.findViewById(R.id.image_id);
		titleTextView = (TextView) this
				.findViewById(R.id.tuijian_textview_id);
		groupid = (TextView) this.findViewById(R.id.user_miyanum_id);
		groupjieshao = (TextView) this.findViewById(R.id.jieshao_id);
		cuserlin = (LinearLayout) this.findViewById(R.id.cuser_pic_lin);
		cusername = (TextView) this.findViewById(R.id.cuser_nickname);
		cuserpic = (ImageView) this.findViewById(R.id.cuser_pic);
		creadtime = (TextView) this.findViewById(R.id.groupctime_id);
		tv_put_groupname = (TextView) this
				.findViewById(R.id.tv_put_groupname);

		// Every network path shows this one dialog and the handler branches cancel it.
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);

		addGroup = (Button) this.findViewById(R.id.add_group);

		tv_groupname = (ImageView) this.findViewById(R.id.tv_groupname);
		iv_groupdescribe = (ImageView) this
				.findViewById(R.id.iv_groupdescribe);
		rl_invite_users = (RelativeLayout) this
				.findViewById(R.id.rl_invite_users);
		mShareGroup = (RelativeLayout) this.findViewById(R.id.share_group);

		edtitflag = (TextView) this.findViewById(R.id.edit_text);

		frpic[0] = (ImageView) this.findViewById(R.id.fr_pic1);
		frpic[1] = (ImageView) this.findViewById(R.id.fr_pic2);
		frpic[2] = (ImageView) this.findViewById(R.id.fr_pic3);
		frpic[3] = (ImageView) this.findViewById(R.id.fr_pic4);

		imgs[0] = (ImageView) this.findViewById(R.id.btn_picture1);
		imgs[1] = (ImageView) this.findViewById(R.id.btn_picture2);
		imgs[2] = (ImageView) this.findViewById(R.id.btn_picture3);
		imgs[3] = (ImageView) this.findViewById(R.id.btn_picture4);

		btn_xiugai = (TextView) this.findViewById(R.id.iv_groupset_g);
		addGroup.setOnClickListener(this);
		back.setOnClickListener(this);
		btn_xiugai.setOnClickListener(this);
		addGroup.setOnClickListener(this);
		cuserlin.setOnClickListener(this);

		rl_invite_users.setOnClickListener(this);
		mShareGroup.setOnClickListener(this);

	}

	/**
	 * Loads the current user and builds the two update services around handler. getGroupDate needs
	 * users, and the services post their results back to handler.
	 */
	@Override
	protected Void initData() {

		userDBManager = getMyApplication().getDBManager(UserDBManager.class);

		users = userDBManager.getUser();
		userPicfileService = new BitmapUploader(handler, this
				.getApplicationContext());
		// GroupUpdater receives the maps built by updatapic and upDate.
		mPerfectZilaioService = new GroupUpdater(handler, this);
		map = new HashMap<String, Object>();

		return null;
	}

	// 群状态
	@OnClick(R.id.req_back_btns_id)
	private void toState(View v) {
		// Opens the group's status feed only after the group info has loaded, since it needs the
		// group ids and pic.
		if (groupUsers != null && groupUsers.getGroupids() != null) {
			Intent inte = new Intent(getApplicationContext(),
					MamaQuanActivity.class);
			inte.putExtra("groupids", groupUsers.getGroupids());
			inte.putExtra("pic", groupUsers.getPic());
			inte.putExtra("targetClassName", OpenQun.class.getName());
			startActivity(inte);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}

	}

	/**
	 * First fetch of the group info; later refetches come from the "groupuserchange" receiver.
	 */
	@Override
	protected void afterInitData(Void data) {
		getGroupDate();
	}

	/**
	 * Reacts only when the broadcast's "Groupsid" extra names this page's group, then reloads
	 * through loadData.
	 */
	@Broadcast("updategroup")
	private void onUpdateGroup(Intent intent) {
		if (Groupsid.equals(intent.getStringExtra("Groupsid"))) {
			loadData();
		}
	}

	/**
	 * 获取聊天群得详情
	 */
	void getGroupDate() {

		// A missing local user skips the request, because initParams reads the user's miyaid.
		if (users != null) {

			HttpUtil.doRequest("http://web.example/front/group/info.htm",
					new HttpUtil.CachedRequest(OpenQun.this, Groupsid) {
						@Override
						protected void processFailed(boolean cached) {

							// The no-network toast appears only when nothing has loaded yet, so a
							// page that already shows data is left as it is.
							if (groupUsers == null) {
								toastNoNet();
							}
						}

						@Override
						protected boolean processResult(String responseInfo)
								throws Exception {
							// Parse order matters: updateNameAndPic reads groupUsers, and setData
							// needs groupUsers, cUsers, guserlist and status, so it runs last. A
							// missing key throws from here into the request helper.
							JSONObject js = new JSONObject(responseInfo);
							JSONObject json = js.getJSONObject("group");

							groupUsers = JsonUtil.fromJson(json, GroupUsers.class);
							updateNameAndPic();
							JSONObject js2 = js.getJSONObject("cuser");
							cUsers = JsonUtil.fromJson(js2, Users.class);
							JSONArray arr = js.getJSONArray("groupusers");
							List<Users> list = JsonUtil.parseList(arr, Users.class);
							guserlist = new ArrayList<Users>(list);
							status = js.getString("isingroup");

							addGroup.setVisibility(View.VISIBLE);
							setData();
							// The name and description edit entries get their listeners only after
							// a successful load, so they never open FixDecrible without group
							// data.
							tv_groupname.setOnClickListener(OpenQun.this);
							iv_groupdescribe.setOnClickListener(OpenQun.this);

							return true;
						}

						// Syncs the local friend row for this group with the fetched name and pic,
						// then broadcasts "updateuserinfook".
						private void updateNameAndPic() {
							Friends friends = new Friends();
							friends.groupid = groupUsers.getGroupids();
							friends.nickname = groupUsers.getGroupname();
							friends.pic = groupUsers.getPic();
							getMyApplication().getDBManager(
									FriendsDBManager.class).update(friends);
							sendBroadcast(new Intent("updateuserinfook"));
						}

						@Override
						protected void initParams(Map<String, Object> params) {
							params.put("groupids", Groupsid);
							params.put("miyaid", users.getMiyaid());
						}
					},false);
		}

	}

	/**
	 * Fills every view from the last info response. A group status of 1 shows a confirm dialog
	 * that closes the page on confirm, while the data is still drawn behind it.
	 */
	public void setData() {

		if (1 == groupUsers.status) {
			ConfirmDialog cd = new ConfirmDialog(OpenQun.this, false) {

				@Override
				public void setconfirm() {
					finish();
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);

				}

				@Override
				public void setcancle() {

				}
			};
			cd.tv_confirm.setText("确定");
			cd.setContent(groupUsers.statusTitle);
			cd.showDialog();
		}
		titleTextView.setText(groupUsers.getGroupname());
		groupid.setText(groupUsers.getGroupids());
		tv_put_groupname.setText(groupUsers.getGroupname());
		groupjieshao.setText(groupUsers.getSignature());
		cusername.setText(cUsers.getNickname());

		// All four avatars are hidden, then the first min(size, 4) are shown, e.g. 2 members show
		// frpic[0..1] and 6 members show all four.
		for (int i = 0; i < 4; i++) {
			frpic[i].setVisibility(View.INVISIBLE);
		}

		int size = guserlist.size();
		if (size < 5) {
			for (int j = 0; j < size; j++) {
				frpic[j].setVisibility(View.VISIBLE);
				imageUtils.getBitmapUtils().display(frpic[j],
						guserlist.get(j).getPic(), imageUtils.getDisplayConfig());
			}
		} else {
			for (int j = 0; j < 4; j++) {
				frpic[j].setVisibility(View.VISIBLE);
				imageUtils.getBitmapUtils().display(frpic[j],
						guserlist.get(j).getPic(), imageUtils.getDisplayConfig());
			}
		}

		if (groupUsers.getCreattime() != null) {
			creadtime.setText(groupUsers.getCreattime());
		}
		if (groupUsers.getArea() != null) {
			loction_id.setText(groupUsers.getArea());
		}
		imageUtils.getBitmapUtils().display(cuserpic, cUsers.getPic(),
				imageUtils.getDisplayConfig());

		// photolist is rebuilt on each load from the first four photo entries, skipping the
		// literal "null", e.g. "a,null,b" gives [a, b].
		photolist = new ArrayList<String>();
		if (groupUsers.getPhotos() != null) {
			photo = groupUsers.getPhotos().split(",");
		} else {
			photo = new String[0];
		}

		// Starts at 1 and leaves slot 0 as it is, because setimage or the non-creator branch below
		// decides slot 0.
		for (int i = 1; i < imgs.length; i++) {
			imgs[i].setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < 4; i++) {
			if (i < photo.length && !"null".equals(photo[i])) {
				photolist.add(photo[i]);
			}
		}
		// The creator gets the name, description, invite and share entries, and a tappable
		// location with the active icon. Everyone else gets the plain icon and no location click.
		if (users.getMiyaid().equals(cUsers.getMiyaid())) {
			iv_groupdescribe.setVisibility(View.VISIBLE);
			tv_groupname.setVisibility(View.VISIBLE);
			rl_invite_users.setVisibility(View.VISIBLE);
			mShareGroup.setVisibility(View.VISIBLE);
			Drawable drawable = getResources().getDrawable(
					R.drawable.group_location_p);

			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			loction_id.setCompoundDrawables(drawable, null, null, null);
			loction_id.setOnClickListener(this);
		} else {
			iv_groupdescribe.setVisibility(View.GONE);
			tv_groupname.setVisibility(View.GONE);
			rl_invite_users.setVisibility(View.GONE);
			mShareGroup.setVisibility(View.GONE);

			Drawable drawable = getResources().getDrawable(
					R.drawable.group_location_d);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			loction_id.setCompoundDrawables(drawable, null, null, null);
		}
		// The "isingroup" flag chooses between the chat label with settings visible and the join
		// label with report visible.
		if ("true".equals(status)) {
			btn_xiugai.setVisibility(View.VISIBLE);
			addGroup.setText("进入聊天");
			addok = true;
		} else {
			addGroup.setText("申请加入");
			addok = false;
			btn_xiugai.setVisibility(View.INVISIBLE);
			report_id.setVisibility(View.VISIBLE);
		}
		if (groupUsers.diary != null) {
			DensityUtil.setRichText(
					getMyApplication(), loader, state,groupUsers.diary, null);

		}
		// Shows members over capacity, e.g. "12/50".
		user_num.setText(groupUsers.getMembers() + "/"+groupUsers.getTotalmembers());

		// The creator gets the editable slot layout from setimage. Others see the raw photo
		// entries read-only, with taps enabled only on entries that are not "null".
		if (users.getMiyaid().equals(cUsers.getMiyaid())) {
			setimage();
			edtitflag.setVisibility(View.VISIBLE);
		} else {
			edtitflag.setVisibility(View.GONE);
			// With no photos at all, a default picture fills slot 0.
			if (photo.length == 0) {
				imgs[0].setImageResource(R.drawable.user_pic);
				imgs[0].setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < 4; i++) {
				if (i < photo.length) {
					imgs[i].setVisibility(View.VISIBLE);
					imgs[i].setTag(photo[i]);
					imageUtils.getBitmapUtils().display(imgs[i], photo[i],
							imageUtils.getDisplayConfig());

					if (!"null".equals(photo[i])) {
						imgs[i].setOnClickListener(new ImageOnClickListener(i));
					}
				}
			}
		}
	}

	/**
	 * One debounce timestamp shared by the report, settings and join buttons: a tap within 1000 ms
	 * of the last accepted tap on any of them is ignored, e.g. a tap at t+800 after one at t does
	 * nothing.
	 */
	private long currentTime = 0;

	/**
	 * Single dispatcher for page views and both popups' buttons; PhotoPicker is constructed with
	 * this activity as listener, so popup buttons arrive here too.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.image_id:
			OpenQun.this.finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		// The menu's item 0 shares the group to friends with type 7; item 1 reports the group with
		// report type 2.
		case R.id.report_id:
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();

				ArrayList<String> list = new ArrayList<String>();
				list.add("分享给米吖好友");
				list.add("举报");
				new ListDialog(this, list) {

					@Override
					public void setitemclick(int which) {
						switch (which) {
						case 0:
							SendShare sendShare = new SendShare(OpenQun.this, users.getMiyaid());
							sendShare.sendshareMsg(groupUsers.getGroupname(), groupUsers.getSignature(), groupUsers.getGroupids(), groupUsers.getPic(), 7);
							break;
						case 1:
							Report report = new Report(OpenQun.this,OpenQun.this);
							report.reportUser(users.getMiyaid(), 2, groupUsers.getGroupids(), null, null, null, -1);
							break;
						}
					}
				}.showDialog();
			}
			break;
		// The picker buttons close the popup and start gallery or camera through photoUtil; the
		// chosen image returns in onActivityResult.
		case R.id.hostpersonpopupwindow_picce:
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			photoUtil.pickFromGallery();
			break;
		case R.id.hostpersonpopupwindow_piccamera:
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			photoUtil.takePhoto();
			break;
		case R.id.hostpersonpopupwindow_cancle:
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			break;
		// 群设置
		case R.id.iv_groupset_g:
			// Opens group settings with the current group and member list; debounced like the join
			// button.
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();

				Intent inte = new Intent(getApplicationContext(),
						GroupSetting.class);
				inte.putExtra("groupusers", groupUsers);
				inte.putExtra("guserlist", guserlist);
				inte.putExtra("targetClassName", OpenQun.class.getName());
				startActivity(inte);

				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
			break;
		// 修改群名称
		case R.id.tv_groupname:
			// FixDecrible edits one field, chosen by the "title" extra; the description and
			// location cases reuse it the same way.
			inte = new Intent(getApplicationContext(),
					FixDecrible.class);
			inte.putExtra("groupusers", groupUsers);
			inte.putExtra("title", "群名称");
			inte.putExtra("targetClassName", OpenQun.class.getName());
			startActivity(inte);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.rel_2_id:
			Intent inte2 = new Intent(getApplicationContext(),
					UsersActivity.class);
			inte2.putExtra("cuser", cUsers);
			inte2.putExtra("guserlist", guserlist);
			inte2.putExtra("groupid", Groupsid);
			inte2.putExtra("targetClassName", OpenQun.class.getName());
			startActivity(inte2);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.iv_groupdescribe:

			inte = new Intent(getApplicationContext(),
					FixDecrible.class);
			inte.putExtra("groupusers", groupUsers);
			inte.putExtra("title", "群介绍");
			inte.putExtra("targetClassName", OpenQun.class.getName());
			startActivity(inte);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.add_group:
			// addok chooses between opening the chat and sending a join request.
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				if (addok) {

					toChat(groupUsers);
				} else {
					addgroup();
				}
			}
			break;
		case R.id.cuser_pic_lin:
			// The creator card opens the profile screen with flag "my" when the creator is the
			// current user, else "other".
			if (cUsers == null) {
				break;
			}
			Intent intent = new Intent(OpenQun.this, Discover_MyHome.class);
			if (cUsers != null && users.getMiyaid().equals(cUsers.getMiyaid())) {
				intent.putExtra("flag", "my");
			} else {
				intent.putExtra("flag", "other");
			}

			intent.putExtra("miyaId", cUsers.getMiyaid());
			intent.putExtra("targetClassName", getClass().getName());
			startActivity(intent);
			
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.loction_id:

			inte = new Intent(getApplicationContext(),
					FixDecrible.class);
			inte.putExtra("groupusers", groupUsers);
			inte.putExtra("title", "群位置");
			inte.putExtra("targetClassName", OpenQun.class.getName());
			startActivity(inte);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.rl_invite_users:
			Intent intent2 = new Intent(getApplicationContext(),
					AddGroupUsers.class);
			intent2.putExtra("groupid", Groupsid);
			intent2.putExtra("targetClassName", OpenQun.class.getName());
			startActivity(intent2);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.share_group:
			Intent intent3 = new Intent(getApplicationContext(),
					WriteStateActivity.class);
			intent3.putExtra("groupid", Groupsid);
			intent3.putExtra("miyaid", cUsers.getMiyaid());
			intent3.putExtra("targetClassName", OpenQun.class.getName());
			startActivity(intent3);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.setpic_picce:
			// Makes the photo in slot j the group cover by sending only "pic" with that path.
			if (popupWindow1 != null) {
				popupWindow1.dismiss();
			}
			map.clear();
			map.put("pic", photolist.get(j));
			updatapic(map);
			setimage();
			break;
		case R.id.setpic_delete:
			// Removes slot j and resends the whole list. When no photo remains, both "photos" and
			// "pic" are sent as "null", e.g. deleting the only photo also clears the cover.
			popupWindow1.dismiss();
			if (photolist.size() > j) {
				photolist.remove(j);
			}

			StringBuffer buffer2 = new StringBuffer();
			int size = photolist.size();
			for (int i = 0; i < size; i++) {

				buffer2.append(photolist.get(i) + ",");
			}
			map.clear();
			// 用已上传的第一张图片作为群头像；
			if (!setpicflag && "null".equals(users.getPic())
					&& photolist.size() > 0) {
				map.put("pic", photolist.get(0));
			}
			if (photolist.size() > 0) {
				map.put("photos", buffer2.toString());
			} else {
				map.put("photos", "null");
				map.put("pic", "null");
			}

			updatapic(map);
			setimage();
			break;
		case R.id.setpic_cancle:
			if (popupWindow1 != null) {
				popupWindow1.dismiss();
			}

			break;

		}
	}

	/**
	 * Lays out the editable slots by photo count: 0 puts the add button in slot 0; 1 shows the
	 * photo plus an add button in slot 1; 2 or 3 show photos then an add button at index size; 4
	 * shows only photos. j is set to the add slot in the 0 and 2–3 cases, and setPicToView later
	 * writes into imgs[j].
	 */
	public void setimage() {

		// Every slot is hidden first, so slots left over from a longer list disappear.
		for (int i = 0; i < imgs.length; i++) {
			imgs[i].setVisibility(View.INVISIBLE);
			imgs[i].clearFocus();
		}
		int size = photolist.size();

		// 没有图片的默认情况
		if (size == 0) {
			imgs[0].setImageResource(R.drawable.add_img);
			imgs[0].setVisibility(View.VISIBLE);
			imgs[0].setOnLongClickListener(null);
			imgs[0].setOnClickListener(new AddImagsOnClickListener());
			j = 0;
		}
		for (int i = 0; i < 4; i++) {
			if (i < size) {
				imgs[i].setVisibility(View.VISIBLE);

				// The one-photo case places the add button explicitly in slot 1.
				if (size == 1) {
					imgs[1].setOnClickListener(new AddImagsOnClickListener());
					imgs[1].setImageResource(R.drawable.add_img);
					imgs[1].setVisibility(View.VISIBLE);
					imgs[0].setOnLongClickListener(new ImageOnLongClickListener());
					imgs[0].setOnClickListener(new ImageOnClickListener(i));
				}

				// For 2 or 3 photos the add button goes right after the last photo, e.g. size 3
				// puts it in imgs[3].
				if (size != 1 && size < 4) {
					imgs[size].setImageResource(R.drawable.add_img);
					imgs[size].setVisibility(View.VISIBLE);
					imgs[size].setOnClickListener(new AddImagsOnClickListener());

					j = size;
					imgs[i].setOnLongClickListener(new ImageOnLongClickListener());
					imgs[i].setOnClickListener(new ImageOnClickListener(i));
				}

				if (size == 4) {
					imgs[i].setOnLongClickListener(new ImageOnLongClickListener());
					imgs[i].setOnClickListener(new ImageOnClickListener(i));
				}

				// Loads each photo path into its slot through the shared bitmap loader.
				imageUtils
						.getBitmapUtils()
						.display(
								imgs[i],
								photolist.get(i),
								imageUtils.getDisplayConfig());
			}
		}
	}

	/**
	 * 初始化选图弹窗
	 */
	public void initPopupWindow() {
		// After beforeInitData, photoUtil holds the instance built in initsetpicPopupWindow, which
		// runs next. That instance then handles every later pickFromGallery, takePhoto, showPopup
		// and showSetPicPopup call.
		photoUtil=new PhotoPicker(getApplicationContext(), this, popupWindow, popupWindow_PicButton, popupWindow_CameraButton,popupWindow_CancleButton,poprel,this);
		popupWindow = photoUtil.createPicPopup();
	}

	public void initsetpicPopupWindow() {
		// The extra byte argument selects the PhotoPicker constructor used for the set-picture
		// popup.
		photoUtil=new PhotoPicker(getApplicationContext(), this, popupWindow1, setpicButton, deleteButton,cancleButton,poprel,this, (byte) 0);
		popupWindow1 = photoUtil.createSetPicPopup();
	}



	private Button deleteButton;
	private Button setpicButton;
	private Button cancleButton;

	/**
	 * Broadcasts "exitChat", builds a group conversation entry with count "0" and action "gmsg",
	 * opens the chat screen and closes this page. Nothing happens while group data is missing.
	 */
	public void toChat(GroupUsers groupUsers) {
		if (groupUsers != null) {
			sendBroadcast(new Intent("exitChat"));
			Friends friend = new Friends();
			friend.groupid = groupUsers.getGroupids();
			friend.count = "0";
			friend.nickname = groupUsers.getGroupname();
			friend.flag = "yes";
			friend.action = "gmsg";
			friend.pic = groupUsers.getPic();

			Intent chatIntent = new Intent(getApplicationContext(),
					ChatDetailActivity.class);
			chatIntent.putExtra("targetClassName", OpenQun.class.getName());

			chatIntent.putExtra("friend", friend);
			chatIntent.putExtra("action", "gmsg");
			startActivity(chatIntent);

			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			OpenQun.this.finish();
		}
	}

	/**
	 * Opens the full-screen pager over photolist at the index fixed when the listener was created.
	 */
	class ImageOnClickListener implements OnClickListener {
		int i;

		public ImageOnClickListener(int i) {
			this.i = i;
		}

		public void onClick(View v) {
			ImagePagerActivity.show(OpenQun.this, imageUtils.getBitmapUtils(OpenQun.this),
					1, photolist, i);
		}
	}

	/**
	 * 201 carries a gallery URI to crop. 202 crops the camera's temp.jpeg in the cache dir, only
	 * when the result is OK and the file is not empty. 203 carries the cropped bitmap, which is
	 * uploaded and then the group is updated.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case 201:
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case 202:

			ApplicationUtil application = getMyApplication();

			File file = new File(application.getCacheHelper().getCacheDir(),
					"temp.jpeg");

			if (resultCode == RESULT_OK && file.length() > 0) {
				startPhotoZoom(Uri.fromFile(file));
			}

			break;
		case 203:
			if (data != null) {
				setPicToView(data);
				// upDate runs before the upload finishes, so it sends the list without the new
				// photo; the 5001 branch sends again once the path is known.
				upDate();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks a crop activity for a square 200×200 image returned inline as "data" extras. If no
	 * activity can start, a toast is shown instead.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, 203);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "无相机程序或相机被其它程序占用", Toast.LENGTH_SHORT)
					.show();
		}
	}

	BitmapUploader userPicfileService;
	boolean setpicflag = false;
	/**
	 * Slot index used by the photo flow: set by setimage and by long press, and read by
	 * setPicToView, the 5001 branch, set-cover and delete.
	 */
	int j;

	/**
	 * Shows the cropped bitmap in slot j at once and keeps it in bitmapMap under String.valueOf(j)
	 * so the 5001 branch can cache it. It then uploads it as "pic.jpg" with the group id.
	 */
	public void setPicToView(Intent picdata) {

		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			imgs[j].setImageBitmap(photo);
			Log.i("j----->", String.valueOf(j));

			bitmapMap.put(String.valueOf(j), photo);
			try {
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("groupid", groupUsers.getGroupids());
			userPicfileService.uploadBitmapStream(params, photo, "pic.jpg");
		}
	}

	/**
	 * 更新群图片
	 * 
	 * @param map2
	 */
	final void updatapic(HashMap<String, Object> map2) {
		// Adds the creator's id as "miyaid" and the group ids to whatever partial map the caller
		// built, then sends it.
		try {
			if (dialog != null) {
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		map2.put("miyaid", groupUsers.getCreater());
		map2.put("groupids", groupUsers.getGroupids());
		mPerfectZilaioService.updateGroup(map2);
	}

	public StringBuffer buffer;

	/**
	 * Sends a full group update (type, name, signature, ids, creator) and replaces the map field.
	 * The cover is always the first photo, or "null" for both fields when the list is empty.
	 */
	void upDate() {
		buffer = new StringBuffer();
		if (photolist != null) {
			int size = photolist.size();
			for (int i = 0; i < size; i++) {
				buffer.append(photolist.get(i) + ",");
			}
		}
		map = new HashMap<String, Object>();

		map.put("gtype", groupUsers.getGtype());
		map.put("groupname", groupUsers.getGroupname());
		map.put("signature", groupUsers.getSignature());
		map.put("groupids", groupUsers.getGroupids());
		map.put("miyaid", groupUsers.getCreater());

		if (photolist.size() > 0) {
			map.put("pic", photolist.get(0));
			map.put("photos", buffer.toString());
		} else {
			map.put("pic", "null");
			map.put("photos", "null");
		}
		mPerfectZilaioService.updateGroup(map);
	}

	private MyBroadcastReceiver broadcastReceiver;

	/**
	 * 注册广播接收者
	 */
	public void registerBoradcastReceiver() {
		// Paired with the unregisterReceiver call in onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("groupuserchange");
		// 注册广播
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	/**
	 * 申请加入群
	 */
	private void addgroup() {
		// Sends the join request. The parsed StatusBean goes to handler as 2011, and any failure
		// as 2100, so the UI changes happen in handleMessage.
		try {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtil.doRequest("http://web.example/front/group/add.htm",
				new HttpUtil.CachedRequest(OpenQun.this, false) {
					@Override
					protected boolean processResult(String responseInfo)
							throws Exception {
						StatusBean bean = JsonUtil.fromJson(responseInfo, StatusBean.class);
						Message message = handler.obtainMessage();
						message.obj = bean;
						message.what = 2011;
						handler.sendMessage(message);
						return true;
					}

					@Override
					protected void processFailed(boolean cached) {
						handler.sendEmptyMessage(2100);
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						// Cleared first so only the user id and group id are sent.
						params.clear();
						params.put("miyaid", users.getMiyaid());
						params.put("groupid", Groupsid);
						Log.i("加入群--->", "http://web.example/front/group/add.htm" + params.toString());
					}
				}, false);
	}

	/**
	 * Finds which slot was pressed, records it in j and shows the set-picture popup for that
	 * photo.
	 */
	class ImageOnLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			for (int i = 0; i < imgs.length; i++) {
				if (imgs[i] == v) {
					j = i;
					photoUtil.showSetPicPopup();
				}

			}
			return true;
		}
	}

	/**
	 * Opens the gallery/camera popup for adding a new photo.
	 */
	class AddImagsOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			photoUtil.showPopup(popupWindow);
		}
	}

	/**
	 * Cropped bitmaps waiting for upload, keyed by slot index as a string.
	 */
	HashMap<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();

	/**
	 * Deletes the local group rows for the given user and group.
	 */
	public static void afterQuit(ApplicationUtil mApplication, String miyaId,
			String groupId) {
		mApplication.getDBManager(FriendsDBManager.class).delFriendsgroup(
				miyaId, groupId);
	}

	/**
	 * Writes one local type-1 join message from the user to the group, stamped with the current
	 * time, then updates the group's local name and pic row.
	 */
	public static void afterAdd(ApplicationUtil mApplication, GroupUsers users,
			String miyaId) {
		ArrayList<SendMsg> list = new ArrayList<SendMsg>();
		SendMsg sendMsg = new SendMsg();
		sendMsg.action = "gmsg";
		sendMsg.fromid = miyaId;
		sendMsg.toid = users.getGroupids();
		sendMsg.time = System.currentTimeMillis();
		sendMsg.type = 1;
		sendMsg.text = "加入群组";
		list.add(sendMsg);
		FriendsDBManager fDB = mApplication
				.getDBManager(FriendsDBManager.class);
		fDB.insertGroupListMsg(list, miyaId, true);
		Friends friend = new Friends();
		friend.nickname = users.getGroupname();
		friend.pic = users.getPic();
		friend.groupid = users.getGroupids();
		fDB.update(friend);
	}

	/**
	 * Closes the page when the group is dismissed.
	 */
	@Broadcast("group_disimss")
	private void onGroupDismiss() {
		finish();
	}
}

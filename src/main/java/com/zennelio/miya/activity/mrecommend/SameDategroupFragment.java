/*
 * Fragment that renders up to four recommended groups from its arguments, plus an optional second
 * section from the "babyx" list, with a join/leave button on each row. onCreate reads the lists,
 * the group type and the flag (1 or 2) from the arguments and loads the config and stored user;
 * onCreateView then builds the rows with initView. The flag picks the section title, the
 * empty-state text, the server URL for the full list in Moreclick, and whether Createclick offers
 * a default name. Each row's Addclick keeps its own joined state and drives addgroup or exitgroup,
 * updating its button when the server answers.
 */
package com.zennelio.miya.activity.mrecommend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.CreateGroupValidate;
import com.zennelio.miya.activity.group.MyGroupAtivity;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.bean.NamedBean;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@SuppressLint("NewApi")
public class SameDategroupFragment extends Fragment {
	public BitmapUtils bitmapUtils;
	private DefaultBitmapLoadCallBack<ImageView> roundCallback;
	private Users users = null;
	ArrayList<Grouphome> grouphomes;
	ArrayList<Grouphome> babyx;
	TextView username, usercontent, usernum, typename;
	Button mAddGroup;
	ImageView userpic;
	LinearLayout babyLayout;
	public View thisview;
	LinearLayout plin;
	LinearLayout plinBaby;
	Activity mActivity;
	TextView typenameBaby;
	int flag;// 1 同城, 2 同预产期
	Config config;
	private static String[] MONTH = new String[] { "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "10", "11", "12" };
	private static String[] SHENGXIAO = new String[] { "鼠", "牛", "虎", "兔", "龙",
			"蛇", "马", "羊", "猴", "鸡", "狗", "猪" };

	/**
	 * True unless the configured name starts with 游客; only then does initView offer the
	 * create-group entry.
	 */
	private boolean create;
	/**
	 * Group type forwarded unchanged to CreateGroupValidate when a group is created.
	 */
	private NamedBean gtype;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thisview = inflater.inflate(R.layout.recgroupfragment, container, false);
		plin = (LinearLayout) thisview.findViewById(R.id.recgroupparent);
		typename = (TextView) thisview.findViewById(R.id.typename);

		plinBaby = (LinearLayout) thisview.findViewById(R.id.recgroupparent_baby);
		babyLayout = (LinearLayout) thisview.findViewById(R.id.baby_layout);
		typenameBaby = (TextView) thisview.findViewById(R.id.typename_baby);

		// Relies on onCreate having already filled grouphomes, flag and create.
		initView(grouphomes, plin);
		// An absent or empty baby list hides the whole second section.
		if (babyx == null || babyx.size() <= 0) {
			babyLayout.setVisibility(View.GONE);
		} else {
			initView(babyx, plinBaby);
			babyLayout.setVisibility(View.VISIBLE);
		}
		if (flag == 1) {
			typename.setText("附近的群组");
		} else if (flag == 2 && users != null) {
			if (!StringUtil.isEmpty(users.getExpected())) {
				typename.setText("和宝宝生日相近群组");
			} else {
				typename.setText("备孕群组");
			}
		}

		return thisview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// A null arguments bundle makes these calls throw; a missing key just yields a null list,
		// which initView treats as empty.
		grouphomes = (ArrayList<Grouphome>) bundle.getSerializable("grouplist");
		babyx = (ArrayList<Grouphome>) bundle.getSerializable("babyx");
		gtype = (NamedBean) bundle.getSerializable("gtype");
		// A missing key gives 0, which matches neither 1 nor 2, so no title is set and Moreclick
		// passes a null url.
		flag = bundle.getInt("safalg", 0);

		mActivity = getActivity();
		ImageUtils mCacheHelper = ((ApplicationUtil) mActivity
				.getApplicationContext()).getCacheHelper();
		bitmapUtils = mCacheHelper.getBitmapUtils();
		roundCallback = mCacheHelper.getRoundCallback();
		config = ((ApplicationUtil) mActivity.getApplicationContext()).getConfig();
		// Createclick applies a looser test, rejecting 游客 anywhere in the name rather than only at
		// the start.
		create = !config.getName().startsWith("游客");
		users = ((ApplicationUtil) mActivity.getApplicationContext()).getDBManager(UserDBManager.class).getUser();

	}

	public void initView(ArrayList<Grouphome> gh, LinearLayout layout) {
		// A null list counts as empty.
		int length = 0;
		if (gh != null) {
			length = gh.size();
		}
		int i = 0;
		// At most four rows are built; i survives the loop as the number of rows built.
		for (; i < length && i < 4; i++) {
			View v = LinearLayout.inflate(getActivity(),
					R.layout.tuijianqun_item, null);
			username = (TextView) v.findViewById(R.id.tuijianqunname_id);
			usercontent = (TextView) v.findViewById(R.id.tuijian_usercontent_id);
			usernum = (TextView) v.findViewById(R.id.tuijian_usernum_id);
			mAddGroup = (Button) v.findViewById(R.id.add_group);
			userpic = (ImageView) v.findViewById(R.id.tuijian_user_pic);
			Grouphome fl = gh.get(i);
			username.setText(fl.getGroupname());
			bitmapUtils.display(userpic, fl.getPic(), roundCallback);
			usercontent.setText(fl.getSignature());
			mAddGroup.setVisibility(View.VISIBLE);
			mAddGroup.setTextColor(Color.RED);
			// Each row gets its own Addclick holding that row's group and button, with its state
			// seeded from inGroup.
			Addclick addclick = new Addclick(fl, mAddGroup);
			addclick.setJoined(fl.inGroup);
			mAddGroup.setOnClickListener(addclick);
			usernum.setText(fl.getMembers() + "/" + fl.getTotalmembers());
			v.setOnClickListener(new opengroupclick(fl
					.getGroupids()));
			layout.addView(v);
		}
		// Fewer than two rows adds a create-group entry, but only for users allowed to create; it
		// goes into plin whichever layout was passed.
		if (i < 2 && create) {

			View v1 = LinearLayout.inflate(getActivity(), R.layout.tuijian_no,
					null);
			plin.addView(v1);
			// With no rows at all the entry also shows a flag-specific empty message.
			if (i == 0) {
				TextView no_data = (TextView) v1.findViewById(R.id.no_data);
				no_data.setText(flag == 1 ? "暂无更多你所在地域的群组"
						: "暂无更多与你宝宝生日相近的群组");
				no_data.setVisibility(View.VISIBLE);
			}
			v1.setOnClickListener(new Createclick());
		}
		// True only when four rows were built, i.e. the list had four or more entries; e.g. six
		// groups show four rows plus a "查看更多" link to MoregroupActivity.
		if (i > 3) {
			View v2 = LinearLayout.inflate(getActivity(), R.layout.tuijian_no,
					null);
			TextView content = (TextView) v2.findViewById(R.id.content_id);
			content.setText("查看更多");
			content.setTextColor(getResources().getColor(R.color.black));
			v2.setOnClickListener(new Moreclick());
			plin.addView(v2);
		}
	}

	class Moreclick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity.getApplicationContext(),
					MoregroupActivity.class);
			String url = null;
			// The flag picks the full-list endpoint; any other flag sends a null url.
			if (flag == 1) {
				url = "http://server.example/front/user/samecitygroups.htm";
			}//  同城群组
			else if (flag == 2) {
				url = "http://server.example/front/user/sameexpectedgroups.htm";
			}//预产期群组
			intent.putExtra("url", url);
			intent.putExtra("targetClassName", recgroupActivity.class.getName());
			startActivity(intent);
			mActivity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	class Createclick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Guest users get a tip instead of the create flow.
			if (config.getName().indexOf("游客") >= 0) {
				DialogUtil.showTip(mActivity,
						recgroupActivity.class.getName(),
						"游客不能建群~");
			} else {
				CreateGroupValidate validate = new CreateGroupValidate(mActivity,
						config.getUsername());
				// Only flag 2 pre-fills a default group name built from the expected date.
				validate.validate(
						true,
						flag == 2 ? getGroupDefaultName() : null,
								gtype, null, recgroupActivity.class.getName());
			}
		}
	}

	private String getGroupDefaultName() {
		Users user = ((ApplicationUtil) getActivity().getApplication()).getDBManager(UserDBManager.class).getUser();

		String name = "";
		// No user, or an empty expected value, yields the empty string.
		if (user != null && !StringUtil.isEmpty(user.getExpected())) {

			Calendar cal = Calendar.getInstance();
			// expected holds seconds since the epoch; the 1000L makes the product long, so the
			// millisecond value cannot overflow int. A non-numeric value throws
			// NumberFormatException here.
			cal.setTimeInMillis(Integer.parseInt(user.getExpected())
					* 1000L);

			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so index 0 picks "1" from MONTH.
			int month = cal.get(Calendar.MONTH);
			// A future date gives the due-month suffix; a past one gives the baby-month suffix.
			String postfix = cal.getTime().after(new Date()) ? "月预产群"
					: "月宝宝群";
			// year % 100 keeps the last two digits without padding, so a year ending in 09 prints
			// as 9.
			name = year % 100 + "年" + MONTH[month] + postfix;
		}
		return name;
	}

	private String getShengXiao(int year) {
		// The index is the distance from 2008 modulo 12; e.g. 2010 gives 2, the third entry.
		int a = Math.abs(year - 2008);
		return SHENGXIAO[a % 12];
	}

	class opengroupclick implements View.OnClickListener {
		String Groupsid;

		public opengroupclick(String Groupid) {
			Groupsid = Groupid;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(mActivity.getApplicationContext(),
					OpenQun.class);
			intent.putExtra("flag", "qunzu");
			intent.putExtra("Groupsid", Groupsid);
			intent.putExtra("targetClassName", MyGroupAtivity.class.getName());
			startActivity(intent);
			mActivity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}

	}
	class Addclick implements View.OnClickListener {
		Grouphome g;
		Button mAddGroup;
		/**
		 * True when the row is treated as joined and leavable, so the next click calls exitgroup;
		 * false means the next click joins.
		 */
		boolean add;

		public Addclick(Grouphome g, Button mAddGroup) {
			this.g = g;
			this.mAddGroup = mAddGroup;
		}

		/**
		 * Called from exitgroup's result with true when the server status is "1".
		 */
		public void onQuit(boolean b) {
			if (b) {

				setJoined(-1);
				OpenQun.afterQuit((ApplicationUtil) mActivity.getApplication(), g.getGroupids(), config.getUsername());
			} else {

				Toast.makeText(mActivity, "退出群组出错", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Level 1 shows the leave styling without setting add, and onClick catches that case first
		 * with a toast. Level 2 marks the user joined; any other value, such as -1 after leaving,
		 * resets the button to join.
		 */
		public void setJoined(int level) {
			switch (level) {

			case 1:
				mAddGroup.setTextColor(Color.rgb(0x82, 0xce, 0x16));
				mAddGroup.setText("退出");
				break;
			case 2:
				add = true;
				mAddGroup.setTextColor(Color.rgb(0x82, 0xce, 0x16));
				mAddGroup.setText("退出");
				break;
			default:
				add = false;
				mAddGroup.setTextColor(Color.RED);
				mAddGroup.setText("加入");
				break;
			}

		}

		/**
		 * Created while initView builds the row on the main thread, so handleMessage runs there;
		 * it receives addgroup's parsed StatusBean with what 0.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				StatusBean s = (StatusBean) msg.obj;
				if (msg.what == 0) {
					if ("1".equals(s.getStatus())) {
						add = true;
						setJoined(2);
					} else {
						Toast.makeText(mActivity, "加入群组出错",
								Toast.LENGTH_SHORT).show();
					}

				}
			}

		};

		@Override
		public void onClick(View v) {
			// This check comes first so a row with inGroup 1 never reaches exitgroup.
			if (g.inGroup == 1) {
				Toast.makeText(mActivity, "不能退出自己创建的群组",
						Toast.LENGTH_SHORT).show();
			} else if (add) {
				exitgroup(g.getGroupids(), this);
			} else {
				addgroup(g.getGroupids(), handler);

			}

		}

	}

	private void exitgroup(final String GroupId, final Addclick addclick) {

		HttpUtil.doRequest("http://server.example/front/group/quit.htm",
				new HttpUtil.CachedRequest(mActivity, false) {

					@Override
					protected void processFailed(boolean netWorkConnected) {
						if (netWorkConnected) {
							toastNoNet();
						} else {
							Toast.makeText(mActivity, "退出群组出错",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected boolean processResult(String resultString)
							throws Exception {
						// Only a status of "1" counts as a successful quit; anything else makes
						// onQuit show the error toast.
						StatusBean status = JsonUtil.fromJson(resultString,StatusBean.class);
						addclick.onQuit("1".equals(status.getStatus()));
						return true;
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("groupid", GroupId);
						params.put("miyaid", config.getUsername());
					}

				}, false);
	}

	private void addgroup(final String GroupId,
			final Handler handler) {
		HttpUtil.doRequest("http://server.example/front/group/add.htm",
				new HttpUtil.CachedRequest(getActivity(), false) {

					@Override
					protected boolean processResult(String resultString)
							throws Exception {
						StatusBean status = JsonUtil.fromJson(resultString, StatusBean.class);
						// The result is posted to the row's handler instead of touching the button
						// from this callback.
						Message msg = handler.obtainMessage();
						msg.obj = status;
						msg.what = 0;
						handler.sendMessage(msg);
						return true;
					}

					@Override
					protected void processFailed(boolean netWorkConnected) {
						if (netWorkConnected) {
							toastNoNet();
						} else {
							Toast.makeText(mActivity, "加入群组出错",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						// Emptying the map first means only these two parameters are sent.
						params.clear();
						params.put("miyaid", config.getUsername());
						params.put("groupid", GroupId);
						Log.i("加入群--->",
								"http://server.example/front/group/add.htm"
										+ params.toString());
					}
				}, false);
	}

}

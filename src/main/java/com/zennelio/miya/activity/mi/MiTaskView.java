package com.zennelio.miya.activity.mi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.activity.login.RegPhoneActivity;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.WriteStateActivity;
import com.zennelio.miya.activity.my.MySettingActivity;
import com.zennelio.miya.activity.my.XiuGaiActivity;
import com.zennelio.miya.activity.todayview.JinJieView;
import com.zennelio.miya.bean.MiTask;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.HashUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.FileUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is both the header and the footer refresh listener; footer pulls only end the refresh
 * and load nothing.
 */
public class MiTaskView implements PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener{
	private View mitaskView;
	private mitaskAdapter adapter;
	private ListView listView;
	/**
	 * disposed replaces this list as a whole, and the adapter and both click paths index it by row
	 * position at the moment they run.
	 */
	ArrayList<MiTask> miTasks = new ArrayList<MiTask>();
	private Context mContext;
	private Activity mActivity;
	String miyaid;
	private PullToRefreshView mPullToRefreshView;
    private Map<String, Method> methods = new HashMap<String, Method>();
	{
		adapter = new mitaskAdapter();
		// public task handlers taking a single int, looked up by task key
		for (Method method : getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (types.length == 1 && types[0] == int.class)
				methods.put(method.getName(), method);
		}
	}
	ApplicationUtil app = null;
	/**
	 * Written by showTaskInstructFlag and read when the TaskRuleRequest response arrives; it is
	 * not cleared, so when no cache file exists it keeps the value from an earlier tap.
	 */
	String baseData=null;
	private long currentTime1 = 0L;
	private long currentTime2 = 0L;
	private long currentTime = 0L;
	public MiTaskView(Context mContext,Activity mActivity,String miyaid){
		this.mContext=mContext;
		 this.mActivity=mActivity;
		 this.miyaid=miyaid;
		 app = (ApplicationUtil) mContext.getApplicationContext();
		initView();
	 }
	 
	 public View getView(){
		 return mitaskView;
	 }
	 public void initView() {
		 mitaskView= LayoutInflater.from(mContext).inflate(R.layout.mitask_view, null);
		 mPullToRefreshView=(PullToRefreshView) mitaskView.findViewById(R.id.mi_refresh_view);
		listView =(ListView)mitaskView.findViewById(R.id.mitask_listview);
		listView.setAdapter(adapter);
		mPullToRefreshView.setOnHeaderRefreshListener((PullToRefreshView.OnHeaderRefreshListener) this);
        mPullToRefreshView.setOnFooterRefreshListener((PullToRefreshView.OnFooterRefreshListener)this);
		new Date().toLocaleString();
		PullToRefreshView.setLastUpdated();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row tap passes flag false, so handleResult always opens the rule screen and
				// never starts the task directly.
				String key = miTasks.get(position).key;
				showTaskInstructFlag(key, position, false);
			}

		});
	}
	/**
	 * Triggered by pull-down. The response reaches disposed through GoldRequest, which sends
	 * miyaid as a parameter.
	 */
	public void getdata(){
		HttpUtil.doRequest("http://web.appserver.example/front/user/getgold.htm", new GoldRequest(this, mContext, miyaid), false);
	}
	/**
	 * If parsing throws, the old list stays and the exception is only printed; the finally block
	 * still ends the header refresh.
	 */
	final void disposed(String content) {
		try {
			miTasks = JsonUtil.parseList(content, MiTask.class);
			adapter.notifyDataSetChanged();
			new StringBuilder("更新于:").append(new Date().toLocaleString());
			Log.i("----米任务---miTasks-->",miTasks.size()+"");
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mPullToRefreshView.onHeaderRefreshComplete();
		}
	}
	
	class ViewHolder{
		TextView name;
		TextView value;
		TextView detail;
		TextView dotask;
	}
	class mitaskAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A null list shows as an empty list, not a crash.
			return miTasks == null ? 0 : miTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return miTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder  = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.mitask_item, null);
				holder.name =(TextView) convertView.findViewById(R.id.task_name);
				holder.value =(TextView) convertView.findViewById(R.id.mi_value);
				holder.detail = (TextView) convertView.findViewById(R.id.do_detail);
				holder.dotask = (TextView) convertView.findViewById(R.id.do_task);
				convertView.setTag(holder);
			} else{
			holder =  (ViewHolder) convertView.getTag();
			}
			try {
				final MiTask miTask=miTasks.get(position);
				holder.name.setText(miTask.desc);
				// Sign formatting of the reward: 5 shows "+5", 0 shows "*", -3 shows "-3".
				if(miTask.value>0){
					holder.value.setText("+"+miTask.value);
				}else if(miTask.value==0){
					holder.value.setText("*");
				}else{
					holder.value.setText(miTask.value+"");
				}
				// Progress as done over max, for example "2/5".
				String detail=miTask.done+"/"+miTask.max;
				holder.detail.setText(detail);
				holder.dotask.setTag(Integer.valueOf(position));
				// A new listener is set on every bind because recycled rows would otherwise keep
				// the position of the row they first showed.
				holder.dotask.setOnClickListener(new DotaskClick(position));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	@Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.onFooterRefreshComplete();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        getdata();
    }
	class DotaskClick implements View.OnClickListener{
		int pos;
		public DotaskClick(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			String key = miTasks.get(pos).key;
			showTaskInstructFlag(key, pos, true);
		}
	
	}
	final void showTaskInstructFlag(final String key, final int pos,
			final boolean flag) {
		// For key "share" this gives "res.task.share". The cache file name below hashes that
		// string with the rule URL appended.
		final String keyValue = "res.task." + key;
		final String url = "http://web.appserver.example/front/res.htm";
		String baseUrl = keyValue + url;
		// previously cached response for this key, compared with the fresh one later
		StringBuffer buffer = new StringBuffer();
		// The cache path is the "miya/http" storage directory plus "/" plus the hash; a read
		// failure is printed and leaves baseData unchanged.
		buffer.append(app.getStorageDir("miya/http").getAbsolutePath())
				.append("/").append(HashUtil.hash(baseUrl.getBytes()));
		File baseDataFile;
		try {
			baseDataFile = new File(buffer.toString());
			if (baseDataFile.exists()) {
				baseData = FileUtil.readFile(baseDataFile);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// keyValue is passed both as the request's cache key and, through initParams, as its "key"
		// parameter.
		HttpUtil.doRequest(url, new TaskRuleRequest(this, mActivity, keyValue, key, pos, keyValue, flag), true);
	}
	final void handleResult(String baseData, String data, String key,
			String keyValue, String url, int pos, boolean flag) {
		// imageUrl stays null when the response is null or is not JSON with a "url" field.
		String imageUrl = null;
		if (data != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(data);
				imageUrl = jsonObject.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// On a do-task tap, share and yaoqing always show the rule screen. Any other key goes
		// straight to the task only when a non-empty cached response equals the fresh one.
		if (flag) {
			if (key.equals("share") || key.equals("yaoqing")) {
				goToTaskRule(pos, key, miyaid, imageUrl);
			} else if (!TextUtils.isEmpty(baseData) && baseData.equals(data)) {
				toDoTask(key, pos);
			} else {
				goToTaskRule(pos, key, miyaid, imageUrl);
			}
		} else {
			if (System.currentTimeMillis() - currentTime2 > 1000L) {
				currentTime2 = System.currentTimeMillis();
				String targetName=MyMiActivtiy.class.getName();
				Intent intent=new Intent(mContext,ShowTaskRuleActivity.class);
				intent.putExtra("targetName", targetName);
				intent.putExtra("startflag", "taskView");
				intent.putExtra("miyaid", miyaid);
				intent.putExtra("imageUrl",  imageUrl);
				intent.putExtra("title", miTasks.get(pos).desc);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}

	}

	/**
	 * Also called by TaskRuleRequest.processFailed, so a failed rule fetch skips the rule screen
	 * and goes to the task.
	 */
	final void toDoTask(String key,int position){
		if (System.currentTimeMillis() - currentTime1 > 1000L) {
			currentTime1 = System.currentTimeMillis();
			String methodName=key.replace('.', '_');
			Method method = methods.get(methodName);
			if (method != null) {
				try {
					method.invoke(this, position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				String targetName=MyMiActivtiy.class.getName();
				Intent intent=new Intent(mContext,ShowTaskRuleActivity.class);
				intent.putExtra("targetName", targetName);
				intent.putExtra("startflag", "taskView");
				intent.putExtra("miyaid", miyaid);
				intent.putExtra("title",miTasks.get(position).desc);
				intent.putExtra("key", "res.task."+key);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}

	}
	
	private void goToTaskRule(int pos, String key, String miyaid, String imageUrl) {
		if (System.currentTimeMillis() - currentTime > 1000L) {
			currentTime = System.currentTimeMillis();
			// Keys missing from this chain leave the target name null in the intent.
			String targetName1 = null;
			if ("comment".equals(key))
				targetName1 = MamaQuanActivity.class.getName();
			else if ("game.gsxs".equals(key))
				targetName1 = WebActivity.class.getName();
			else if ("user.sign".equals(key))
				targetName1 = SignActivity.class.getName();
			else if ("share".equals(key))
				targetName1 = MyMiActivtiy.class.getName();
			else if ("post".equals(key))
				targetName1 = WriteStateActivity.class.getName();
			else if ("jinjie".equals(key))
				targetName1 = JinJieView.class.getName();
			else if ("info".equals(key))
				targetName1 = XiuGaiActivity.class.getName();
			else if ("yaoqing".equals(key))
				targetName1 = MyMiActivtiy.class.getName();

			Intent intent = new Intent(mContext, ShowTaskRuleActivity.class);
			intent.putExtra("targetName", targetName1);
			intent.putExtra("startflag", "taskView");
			intent.putExtra("miyaid", miyaid);
			intent.putExtra("imageUrl", imageUrl);
			intent.putExtra("title", miTasks.get(pos).desc);
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}
	/**
	 * Each handler below matches a task key with '.' replaced by '_', and must stay public with
	 * exactly one int parameter to be collected; pos is not used.
	 */
	public void comment(int pos) {
		Intent intent = new Intent(mContext, MamaQuanActivity.class);
		intent.putExtra("startflag", "comment");
		intent.putExtra("miyaid", miyaid);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public void info(int pos) {
		Intent intent = new Intent(mContext, XiuGaiActivity.class);
		intent.putExtra("targetClassName", MyMiActivtiy.class.getName());
		intent.putExtra("startflag", "info");
		intent.putExtra("miyaid", miyaid);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	public void jinjie(int pos) {
		Intent intent = new Intent(mContext, JinJieView.class);
		intent.putExtra("startflag", "jinjie");
		intent.putExtra("miyaid", miyaid);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public void regphone(int pos) {
		// Loads the stored user from the local user database and passes it to the phone
		// registration screen.
		Users users = app.getDBManager(UserDBManager.class).getUser();
		Intent intent = new Intent(mContext, RegPhoneActivity.class);
		intent.putExtra("user", users);
		intent.putExtra("type", 1);
		intent.putExtra("targetClassName", MySettingActivity.class.getName());
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public void post(int pos) {
		Intent intent = new Intent(mContext, WriteStateActivity.class);
		intent.putExtra("targetClassName", MyMiActivtiy.class.getName());
		intent.putExtra("startflag", "post");
		intent.putExtra("miyaid", miyaid);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * Matches the task key "share.mama".
	 */
	public void share_mama(int pos) {
		Intent intent = new Intent(mContext, MamaQuanActivity.class);
		intent.putExtra("startflag", "share");
		intent.putExtra("targetClassName", MyMiActivtiy.class.getName());
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	public void user_sign(int pos) {
		Intent intent = new Intent(mContext, SignActivity.class);
		intent.putExtra("targetClassName", MyMiActivtiy.class.getName());
		intent.putExtra("startflag", "user_sign");
		intent.putExtra("miyaid", miyaid);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	public void game_gsxs(int pos) {
		// Records a statistics event before opening the game page in the web screen.
		StatService.onEvent(mContext, "GAME_GSXS", "game_gsxs", 1);
		Intent intent = new Intent(mContext, WebActivity.class);
		intent.putExtra("targetClassName", MyMiActivtiy.class.getName());
		intent.putExtra("startflag", "game_gsxs");
		intent.putExtra("url", "http://web.appserver.example/game/gsxs/index.html");
		intent.putExtra("title", "玩游戏");
		intent.putExtra("image", "http://web.appserver.example/images/icon.png");
		intent.putExtra("share_title", "米呀游戏：我在“米呀”仅动用了4个七姑八婆干死了小三，不服来战？");
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	public void share(int pos) {
		Toast.makeText(mContext, "分享日刊，等级头衔到第三方", Toast.LENGTH_LONG).show();
	}

	public void yaoqing(int pos) {
		Toast.makeText(mContext, "邀请好友下载APP", Toast.LENGTH_LONG).show();
	}

	/**
	 * Uses miyaid as its cache key. On success it passes the body to disposed; a failure shows a
	 * toast only when the cause is the network.
	 */
	static class GoldRequest extends HttpUtil.CachedRequest {

		GoldRequest(MiTaskView view, Context context,final String cacheKey) {
			super(context,cacheKey);
			miTaskView = view;
		}
		final MiTaskView miTaskView;
			
		@Override
		protected boolean processResult(String content) throws Exception {
			miTaskView.disposed(content);
			return true;
		}
		@Override
		protected void processFailed(boolean isNetError) {
			if (isNetError)
				toastNoNet();
		}
		
		@Override
		protected void initParams(Map<String, Object> map) {
			map.put("miyaid", miTaskView.miyaid);
			Log.i("----米任务----->", "http://web.appserver.example/front/user/getgold.htm"+map.toString());
		
		}

	}

	/**
	 * Carries the tapped task's key, position and flag from showTaskInstructFlag to handleResult.
	 */
	static class TaskRuleRequest extends HttpUtil.CachedRequest {

		final MiTaskView miTaskView;
		final String key;
		final int pos;
		final String keyValue;
		final boolean flag;
		TaskRuleRequest(MiTaskView view, Context context,String cacheKey, String key, int pos,String keyValue, boolean flag) {
			super(context,cacheKey);
			miTaskView = view;
			this.key = key;
			this.pos = pos;
			this.keyValue =keyValue;
			this.flag = flag;
		}
		
		@Override
		public Long getCacheTime() {
			// One hour: 60 * 60 * 1000 = 3,600,000 ms.
			return 1 * 60 * 60 * 1000L;
		}
		
		@Override
		protected void processFailed(boolean isNetError) {
			// Any failure, network or not, falls back to starting the task.
			miTaskView.toDoTask(key, pos);
		}
			
		@Override
		protected boolean processResult(String content) throws Exception {
			// baseData is read when the response arrives, so it holds whatever the most recent
			// showTaskInstructFlag call loaded.
			miTaskView.handleResult(miTaskView.baseData,content, key, keyValue, "http://web.appserver.example/front/res.htm", pos, flag);
			return true;
		}
		@Override
		protected void initParams(Map<String, Object> map) {
			map.put("key", keyValue);
		}
	}
}

/*
 * Fetches the entries related to the current user (miyaid from the app Config) from the atme
 * endpoint and shows them in a ListView with a footer row. A header pull reloads the first page.
 * Scrolling to the footer requests the next page, keyed by the id of the last loaded entry. The
 * pullfalg field tells disposed whether a result replaces the list (0) or is merged into it by id
 * (1). Tapping an entry opens MumDetailsActivity with its diary id and entry id, at most once per
 * second. sendComment posts a reply and, on success, adds it to the matching entry through the
 * adapter.
 */
package com.zennelio.miya.activity.mama;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.AtMineStateAdapter;
import com.zennelio.miya.adapter.AsyncBitmapLoader;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.AtMyState;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 与我相关的日记列表
 */
public class AtMineStateActivity extends CommonActivity implements AbsListView.OnScrollListener, PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener   {
	AtMineStateAdapter atMineAdapter;
	public String miyaid;
	View bottomview;
	public Config config;
	public AsyncBitmapLoader loader;
	public Dialog dialog;
	@ViewInject(R.id.mama_d_list)
	private ListView listView;
	@ViewInject(R.id.mamaquan_refresh_view)
	private PullToRefreshView mPullToRefreshView;
	ArrayList<AtMyState> atMyStates;
	/**
	 * 0 means the next result replaces the list, and 1 means it is merged in as a further page.
	 */
	private int pullfalg;
	private HashMap<String, Object> hashMap = new HashMap<String, Object>();
	private ApplicationUtil applicationUtil;
	public String mynickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atmemamaquan_layout);
		ViewUtils.inject(this);
		// initData must run first, because initView attaches the adapter it creates.
		initData();
		initView();
		try {
			if(!dialog.isShowing()){
				dialog.show();	
			}
		} catch (Exception e) {
		}
		getdetail(false,null,null);
	}
	
	public void initData() {
		atMyStates=new ArrayList<AtMyState>();
		applicationUtil = (ApplicationUtil) getApplication();
		config = applicationUtil.getConfig();
		miyaid=config.getUsername();
		mynickname=config.getName();
		loader = new AsyncBitmapLoader(AtMineStateActivity.this);
		atMineAdapter=new AtMineStateAdapter(getApplicationContext(),this,atMyStates);
	}
	
	public void initView() {
		// The loading dialog is created here, so onCreate can show it only after initView.
		dialog=DialogUtil.createLoadingDialog(getApplicationContext(), AtMineStateActivity.this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView.setLastUpdated();
		bottomview=LayoutInflater.from(getApplicationContext()).inflate(R.layout.listviewfootview, null);
		listView.addFooterView(bottomview);
		listView.setAdapter(atMineAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				// This one-second debounce against currentTime blocks double taps from opening the
				// details screen twice.
				if (System.currentTimeMillis() - currentTime > 1000){
					currentTime=System.currentTimeMillis();
					// The footer row's position equals atMyStates.size(), so this check skips it.
					if(arg2!=atMyStates.size()&&atMyStates.get(arg2)!=null){
						AtMyState atMyState=atMyStates.get(arg2);
						Intent intent = new Intent(AtMineStateActivity.this,MumDetailsActivity.class);
						intent.putExtra("targetClassName", AtMineStateActivity.class.getName());
						intent.putExtra("id",String.valueOf(atMyState.diary.id));
						intent.putExtra("commentid",atMyState.id);
						ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
						startActivity(intent);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
				}
			}
		});
	}
	
	@OnClick(R.id.image_id)
	private void backp(View v) {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	private void getdetail(final boolean isdialog,final String lastId,final  PullToRefreshView view){
		final String url="http://web.service.example/front/diary/atme.htm";
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(AtMineStateActivity.this, url+miyaid){
			@Override
			protected boolean processResult(String result) throws Exception {
				try {if(dialog.isShowing()){dialog.cancel();}} catch (Exception e) {}
				disposed(result);
				endRefresh();
				return true;
			}
			@Override
			protected void processFailed(boolean bConnectError) {
				try {if(dialog.isShowing()){dialog.cancel();}} catch (Exception e) {}
				if (bConnectError)toastNoNet();
				endRefresh();
			}
			@Override
			protected void initParams(Map<String, Object> params) {
				// Parameters are cleared so nothing from an earlier request carries over, and
				// lastId is sent only when paging.
				params.clear();
				params.put("miyaid",miyaid);
				if(lastId!=null){
					params.put("lastId", lastId);
				}
				Log.i("=与我相关日记=>", url+params.toString());
			}
			// A non-null lastId marks a page load, so the footer indicator is closed; otherwise
			// the header indicator is closed. Nothing happens when no view was passed in.
			private void endRefresh() {
				if (view != null) {
					if (lastId != null) {
						view.onFooterRefreshComplete();
					} else {
						view.onHeaderRefreshComplete();
					}
				}
			}
			
			
		}, isdialog);

	}
	
	final void disposed(String result){
		try {
			List<AtMyState> tempatMyStates=JsonUtil.parseList(result, AtMyState.class);
			if(pullfalg==0){
				// An empty response leaves the current list in place instead of wiping it.
				if (!"".equals(result)) {
					atMyStates.clear();
					atMyStates.addAll(tempatMyStates);
					atMineAdapter.notifyDataSetChanged();
					"更新于:".concat(new Date().toLocaleString());
					mPullToRefreshView.onHeaderRefreshComplete();
				}
			}else{
				// The new page is merged into atMyStates, using the "id" field as the key.
				JsonUtil.mergeList(atMyStates, tempatMyStates, "id", false);
				atMineAdapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
			}
			// Ten entries is treated as a full page. For example, a page of 7 removes the footer,
			// so no more loads are offered, while a page of 10 re-adds the footer if it is
			// missing. A null list leaves the footer unchanged.
			if(tempatMyStates!=null&&tempatMyStates.size()<10){
				listView.removeFooterView(bottomview);
			}else if(tempatMyStates!=null&&listView.getFooterViewsCount()==0){
				listView.addFooterView(bottomview);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * onScroll updates these values and onScrollStateChanged reads them to detect the bottom of
	 * the list.
	 */
	int lastVisibleIndex,firstVisibleItem;  
	long currentTime=0;
	public void sendComment(final HashMap<String, Object> map){
		// The target entry is looked up before the request, and it stays null if no entry has the
		// given listid.
		final AtMyState	state= checkStateList((Integer)map.get("listid"));
		String url="http://web.service.example/front/diary/comment.htm";
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(AtMineStateActivity.this, false){
			@Override
			protected boolean processResult(String resutl) throws Exception {
				Log.i("回复--yuwo--->", resutl);
				atMineAdapter.addComment(map,state);
				sendBroadcast(new Intent("updatestateok"));
				return true;
			}
			@Override
			protected void processFailed(boolean bConnectError) {
				if (bConnectError)toastNoNet();
			}
			@Override
			protected void initParams(Map<String, Object> params){
				params.put("type", 1);
				// Entries in map are added after "type", so a "type" key in map would replace it.
				// The "listid" key is sent along too.
				params.putAll(map);
				Log.i("回复-yuwo-url--->", "http://web.service.example/front/diary/comment.htm"+params);
			}
		}, false);
	}
	public AtMyState checkStateList(Integer listid) {
		AtMyState state = null;
		// The loop does not stop at a match, so the last entry with that id wins. A null listid
		// always yields null.
		for (AtMyState tempatMyState : atMyStates) {
			if (listid != null) {
				if (listid == tempatMyState.id) {
					state=tempatMyState;
				}
			}
		}
		return state;
	}
	
	public void setinfosub(Integer id, String miyaid, String toId, String toNickname, Integer listid) {
		// Clearing first stops toId and toNickname from a previous call from lingering when this
		// call passes a null toId.
		hashMap.clear();
		hashMap.put("miyaid", miyaid);
		hashMap.put("id", id);
		hashMap.put("listid", listid);
		if (toId != null) {
			hashMap.put("toId", toId);
			hashMap.put("toNickname", toNickname);
		}
	}


	@Override
	protected void onDestroy() {
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}


	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A footer pull only closes its indicator; more pages are loaded by onScrollStateChanged.
		mPullToRefreshView.onFooterRefreshComplete();
	}


	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A null lastId requests the first page, and passing the view lets endRefresh close the
		// header indicator.
		getdetail(true,null, view);
		pullfalg=0;
		"更新于:".concat(new Date().toLocaleString());
		mPullToRefreshView.onHeaderRefreshComplete();
		
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The check fires when scrolling stops on the row just past the adapter's count, where the
		// footer sits. For example, with 10 entries, first visible 3 and 8 visible rows, the last
		// visible index is 10, so a load starts.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE   
	            && lastVisibleIndex == atMineAdapter.getCount() ) {// 滚动到最底部  
			if(atMyStates.size()>0){
				pullfalg=1;
				getdetail(true,String.valueOf(atMyStates.get(atMyStates.size()-1).id), null);
			}else{
				mPullToRefreshView.onFooterRefreshComplete();
			}
        }		
	}


	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		 firstVisibleItem = arg1;  
         // This is the position of the last visible row, counting the footer.
         lastVisibleIndex = arg1+arg2-1; 
	}

	
	
}

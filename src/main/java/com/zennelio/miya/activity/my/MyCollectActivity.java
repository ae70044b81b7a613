/*
 * Shows the signed-in user's favorites in a pull-to-refresh list, loads them in pages from the
 * favorite list endpoint, and deletes single entries after a confirmation dialog. onCreate injects
 * the views and then runs initData, initView and a first getdetail call, in that order. Each
 * response goes through disposed, which parses Collect items and merges them by "id" into
 * collectlist. MycollectAdapter draws its rows from that same list. A footer pull asks for the
 * next page, using the id of the last loaded item as lastId. A row's delete button opens the
 * dialog, and confirming it calls delete, which removes that item from collectlist when the server
 * answers status "1".
 */
package com.zennelio.miya.activity.my;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Collect;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MyCollectActivity extends CommonActivity implements  AbsListView.OnScrollListener,PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener{
	/**
	 * Username taken from Config; it is sent as the "miyaid" parameter of both the list and delete
	 * requests and is part of the first-page cache key.
	 */
	public String miyaid;
	public String mynickname;
	public Config config;
	public Dialog dialog;
	public InputMethodManager inputManager;
	
	@ViewInject(R.id.mama_d_list) private ListView listView;
	View bottomview;
	MycollectAdapter adapter;
	/**
	 * Written by onScroll on every scroll callback; nothing in this class reads it.
	 */
	int firstVisibleItem;
	ArrayList<Collect> collectlist;
	
	@ViewInject(R.id.mamaquan_refresh_view) private PullToRefreshView mPullToRefreshView;
	private ApplicationUtil applicationUtil;
	@ViewInject(R.id.mamaquan_subject) private TextView tiltle;
	public ImageUtils utils;
	public BitmapUtils bitmapUtils;
	/**
	 * Starts at 0 and is set to 1 by onFooterRefresh; disposed uses it to choose the merge flag
	 * and which refresh indicator to complete.
	 */
	private int pullfalg;
	public EmojiLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atmemamaquan_layout);
		ViewUtils.inject(this);

		// initData must run before initView because initView attaches the adapter that initData
		// creates, and getdetail needs miyaid and the loading dialog from both.
		initData();
		initView();
		getdetail(true,null,null);
	}


	public void initData() {
		collectlist=new ArrayList<Collect>();
		applicationUtil=(ApplicationUtil) getApplication();
		config=applicationUtil.getConfig();
		miyaid=config.getUsername();
		mynickname=config.getName();
		loader = new EmojiLoader(this);
		utils=((ApplicationUtil)getApplicationContext()).getCacheHelper();
		bitmapUtils = utils.getBitmapUtils(MyCollectActivity.this);
		adapter = new MycollectAdapter();
	}

	public void initView() {
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		String updateAt = new Date().toLocaleString();
		PullToRefreshView.setLastUpdated();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		tiltle.setText("我的收藏");
	}
	@OnClick(R.id.layoutback) private void backp(View v) {
        finish();
		overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
	}
	
	
	/**
	 * A null lastId means the first page; view is null for the onCreate call, so endRefresh then
	 * does nothing and only disposed completes an indicator.
	 */
	private  void getdetail(final boolean showprogress, final String lastId,final PullToRefreshView view ) {
		final String url="http://web.example/front/favorite/list.htm";
		// 只有首次加载使用缓存
		final String cacheKey = lastId == null ? url + "_" + miyaid : null;
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(this, cacheKey) {

			@Override
			protected boolean processResult(String result) throws Exception {
					try {
						if (dialog.isShowing()) {
							dialog.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				// The result is merged before the pull view is told the refresh finished, so the
				// list is already updated when the indicator closes.
				disposed(result);
					endRefresh();
				return true;
			}

			@Override
			protected void processFailed(boolean isNetError) {
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isNetError) {
					toastNoNet();
				}
				endRefresh();
			}
			
			// A request that carried lastId came from a footer pull, so it completes the footer;
			// any other request completes the header.
			private void endRefresh() {
				if (view!= null) {
						if (lastId != null) {
							view.onFooterRefreshComplete();
						} else {
							view.onHeaderRefreshComplete();
						}
				}
			}
			
			@Override
			protected void initParams(Map<String, Object> params) {
				// Clearing first means the request carries only miyaid and, for later pages,
				// lastId.
				params.clear();
				params.put("miyaid", miyaid);
				if (lastId!=null) {
					params.put("lastId", lastId);
				}
				Log.i("=收藏列表=>", url + params.toString());
			}
		}, showprogress);

		
	}


	/**
	 * Any parse or merge exception is caught and printed, which leaves collectlist and the adapter
	 * unchanged.
	 */
	final void disposed(String result) {
		try {
			List<Collect> list = JsonUtil.parseList(result, Collect.class);
				if (pullfalg==0) {
					// The empty-string check applies only to the pullfalg == 0 branch; later pages
					// are merged without it.
					if (!"".equals(result)) {
					JsonUtil.mergeList(collectlist, list, "id", true);
					adapter.notifyDataSetChanged();
					String updateTime = "更新于:" + new Date().toLocaleString();
					mPullToRefreshView.onHeaderRefreshComplete();
				}
				}else {
					JsonUtil.mergeList(collectlist, list, "id", false);
					adapter.notifyDataSetChanged();
					mPullToRefreshView.onFooterRefreshComplete();
				}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	/**
	 * getCount follows collectlist; getItem and getItemId are not used by this screen, so they
	 * return null and 0.
	 */
	class MycollectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return collectlist != null ? collectlist.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the tag holder, so the four views are looked up only when
			// a row is first inflated.
			Viewholder holder = null;
			if (convertView == null) {
				holder = new Viewholder();
				convertView = LayoutInflater.from(
						getApplicationContext()).inflate(R.layout.mycollect_item,
				null);
				holder.content=(TextView) convertView.findViewById(R.id.collect_content);
				holder.desc=(TextView) convertView.findViewById(R.id.collect_desc);
				holder.pic=(ImageView) convertView.findViewById(R.id.collect_pic);
				holder.delete=(TextView) convertView.findViewById(R.id.delete_mycollect);
				convertView.setTag(holder);
	
			} else {
				holder = (Viewholder) convertView.getTag();
			}
			Collect collect = collectlist.get(position);
			
			DensityUtil.setRichText(((ApplicationUtil)getApplication()),loader, holder.content, collect.content, null);
			holder.desc.setText(collect.desc);
			bitmapUtils.display(holder.pic, collect.pic);
			// The position is stored on the delete button at each bind, so a recycled row reports
			// the position it currently shows.
			holder.delete.setOnClickListener(new deleteOnclick());
			holder.delete.setTag(position);
			return convertView;
		}

	}

    class Viewholder
    {
    	TextView content; 
    	TextView desc;
    	ImageView pic;
    	TextView delete;
    }


	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// For example, if the last loaded item has id 57, the next page is requested with lastId
		// "57".
		if (collectlist.size()>0) {
			pullfalg=1;
			getdetail(true, collectlist.get(collectlist.size()-1).id+"", view);
		}else {
			// With nothing loaded there is no last id to page from, so the footer indicator is
			// simply closed.
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		String updateTime = "更新于:" + new Date().toLocaleString();
		mPullToRefreshView.onHeaderRefreshComplete();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem=firstVisibleItem;
	}
    class deleteOnclick implements View.OnClickListener
    {
		@Override
		public void onClick(View arg0) {
			// The tag is the Integer position set in getView.
			int ps=(Integer) arg0.getTag();
			final Collect collect=collectlist.get(ps);
			showAlertDialog(collect);
		}
    }
    
    /**
     * Confirming calls delete with the chosen item; cancelling only dismisses the dialog.
     */
    private void showAlertDialog(final Collect collect) {
		BaseDialog mResultDialog = new BaseDialog(this) {
			@Override
			public void setconfirm() {
				delete(collect);
			}

			@Override
			public void setcancle() {
				this.dismissDialog();
			}
			@Override
			public void setdismiss() {
				
			}
		};
		mResultDialog.setTitle("消息提示");
		mResultDialog.setContent("确定要删除这条收藏的内容吗？");
		mResultDialog.showDialog();
	}
    
    /**
     * Sends the username and the item id without a progress dialog. On status "1" the same Collect
     * object is removed from the list; any other status leaves the list as it is.
     */
    final void delete(final Collect collect) {
		final String url="http://web.example/front/favorite/delete.htm";
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(getApplicationContext(), false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				ResponseStatus status = JsonUtil.fromJson(result,
						ResponseStatus.class);
				if ("1".equals(status.getStatus())) {
					collectlist.remove(collect);
					adapter.notifyDataSetChanged();
				}
				return true;
			}

			@Override
			protected void processFailed(boolean isNetError) {
				if (isNetError) {
					toastNoNet();
				}
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				params.put("id", collect.id);
				Log.i("****删除收藏****--》", url+params.toString());
			}
		}, false);

	}
}

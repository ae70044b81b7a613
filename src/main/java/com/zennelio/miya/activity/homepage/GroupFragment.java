/*
 * Shows the group home tab: a list of recommended and same-city groups under a header that holds a
 * grid of group types and a search bar. onCreate reads the user id from the app config, builds the
 * adapters and requests the type grid. It then either uses the city and coordinates passed as
 * arguments or starts a location lookup, whose result arrives through handler. Either path ends in
 * getdata, and disposedRec parses that response into the list adapter. The fields lat, lon and
 * mLocationCity feed both the request parameters and every Intent the click handlers start.
 */
package com.zennelio.miya.activity.homepage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mobstat.StatService;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.zennelio.miya.adapter.GroupTypeAdapter;
import com.zennelio.miya.adapter.RecommendGroupAdapter;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.CityLifeGroupListActivity;
import com.zennelio.miya.activity.group.ExpectedGroupListActivity;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.activity.group.SearchGroupActivity;
import com.zennelio.miya.bean.GroupInfo;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.myview.PullToRefreshView1.OnFooterRefreshListener;
import com.zennelio.miya.myview.PullToRefreshView1.OnHeaderRefreshListener;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.LocationUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is its own click, scroll and pull-to-refresh listener, and onCreateView registers
 * it on the search bar, the list and the refresh view.
 */
@SuppressLint("NewApi")
public class GroupFragment extends Fragment implements  OnClickListener,OnScrollListener, OnFooterRefreshListener, OnHeaderRefreshListener{
	
    public int scrollY = 0;
	/**
	 * AnnotationInjector fills this from the inflated layout in onCreateView, and no findViewById
	 * is used for it, so it is null before then.
	 */
	@ViewInject(R.id.recommend_listview)
	private ListView mRecommendListView;
	/**
	 * The request callbacks and handler check this for null, because getdata can run from onCreate
	 * before onCreateView injects it.
	 */
	@ViewInject(R.id.home_refresh_view)
	PullToRefreshView1 mPullToRefreshView = null;
	View mRecommend_footview;
	View mNear_footview;
	private RecommendGroupAdapter adapter;
	View mRecommend_headerview;
	private GroupTypeAdapter gridViewAdapter;
	private GridView gridView;
	/**
	 * Backs the type grid; showGroupTypeData replaces it with each parsed response, and
	 * groupTypeClick indexes it by grid position.
	 */
	private ArrayList<GroupInfo> groupInfolist;
    LinearLayout loadMore = null;
	/**
	 * After each load this becomes whatever adapter.addGroups returns, and list taps read rows
	 * from it at position minus one.
	 */
	private ArrayList<Grouphome> grouphomelist;
	/**
	 * Holds the same-city groups taken from the samecity field of the recommendation response.
	 */
	private ArrayList<Grouphome> mNearGrouphomelist;
	private View groupview;
	Activity mActivity;
	Config config;
	String miyaid;
	/**
	 * Boxed so it can be null; initParams sends a coordinate only when it is neither null nor
	 * zero.
	 */
	Double lat ;
    Double lon ;
	LocationUtil locationUitl;
	private TextView mRecMoreData;
	private RelativeLayout mTopLayout;
	private RelativeLayout mSearchLayout;
	private LinearLayout mParentLayout;
	
	/**
	 * The application must be an ApplicationUtil that holds the config. A non-empty locationCity
	 * argument starts the recommendation request at once with no dialog; otherwise the request
	 * waits for a location result through handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		config = ((ApplicationUtil)mActivity.getApplication()).getConfig();
		miyaid = config.getUsername();
		// Runs after miyaid is read, because the type request sends it as a parameter.
		initDate();
		   if(null!=getArguments()){
				mLocationCity = getArguments().getString("locationCity");
				// getDouble gives 0.0 for a missing key, and initParams then leaves that
				// coordinate out.
				lon = getArguments().getDouble("lon");
				lat = getArguments().getDouble("lat");
			}
		if(TextUtils.isEmpty(mLocationCity)){
			locationUitl = new LocationUtil(mActivity.getApplicationContext(),handler);
			locationUitl.startLocation();
		}else{
			getdata(false,null);
		}
	}
	 /**
	  * Looks up the host activity's top bar and parent layout, which onClick hides and animates,
	  * so the host layout must contain both ids.
	  */
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
		 Bundle savedInstanceState) {
		  mParentLayout = (LinearLayout) mActivity.findViewById(R.id.parent_layout);
		  groupview = (View) inflater.inflate(R.layout.homepagegroup,container, false);
		  mTopLayout = (RelativeLayout) mActivity.findViewById(R.id.tile_rel);
		  AnnotationInjector.injectArrayViews(this, groupview);
		  mRecommend_footview = LayoutInflater.from(mActivity.getApplicationContext())
					.inflate(R.layout.listview_more_footview, null);
		  mRecMoreData = (TextView) mRecommend_footview.findViewById(R.id.more_data);
		  mRecMoreData.setOnClickListener(new onMoreGroupClick("1"));
		  mRecommend_headerview = LayoutInflater.from(mActivity.getApplicationContext())
		  		.inflate(R.layout.homegroup_headview, null);
		  // The header and footer are added before setAdapter, which older ListView versions
		  // require; the header also shifts every group row down by one position.
		  mRecommendListView.addHeaderView(mRecommend_headerview);
		  gridView = (GridView) mRecommend_headerview.findViewById(R.id.grouptype_gridview);
		  loadMore = (LinearLayout)mRecommend_headerview.findViewById(R.id.load_more);
		  mSearchLayout = (RelativeLayout) mRecommend_headerview.findViewById(R.id.search_layout);
		  mSearchLayout.setOnClickListener(this);
		  mRecommendListView.addFooterView(mRecommend_footview);
		  // Stays hidden until disposedRec finds same-city groups.
		  mRecommend_footview.setVisibility(View.GONE);
		  mRecommendListView.setAdapter(adapter);
		  gridView.setAdapter(gridViewAdapter);
		  mRecommendListView.setOnItemClickListener(new RecOnItemClickListener());
		  mPullToRefreshView.setOnHeaderRefreshListener((OnHeaderRefreshListener) this);
		  mPullToRefreshView.setOnFooterRefreshListener((OnFooterRefreshListener) this);
		  String label = new Date().toLocaleString();
		  PullToRefreshView1.setLastUpdated();
		  mRecommendListView.setOnScrollListener(this);
		 return groupview;
	 }
 
	 /**
	  * Creates both lists and both adapters before any view exists, so a result that arrives early
	  * still has a list to fill. It then starts the type request.
	  */
	 public void initDate() {
			grouphomelist = new ArrayList<Grouphome>();
			mNearGrouphomelist = new ArrayList<Grouphome>();
			adapter = new RecommendGroupAdapter(mActivity,grouphomelist);
		    dialog = DialogUtil.createLoadingDialog(mActivity,mActivity,"");
		    groupInfolist = new ArrayList<GroupInfo>();
		    gridViewAdapter = new GroupTypeAdapter(groupInfolist,mActivity);
		    getGroupTypes();
		}
	 
	 /**
	  * Sends the user id to the type endpoint and ignores failures; the final false is the same
	  * showDialog flag that getdata passes, so no loading dialog appears.
	  */
	 private void getGroupTypes(){
			String url = "http://api.example/front/group/types1.htm";
			HttpUtil.doRequest(url, new HttpUtil.CachedRequest(mActivity, url){
					@Override
					protected boolean processResult(String content) throws Exception {
						return showGroupTypeData(content);
					}
					
					@Override
					protected void processFailed(boolean changeNetWork) {
					}
					
					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", miyaid);
				}
			},false);
	 }
		
		/**
		 * Returns true whenever the JSON parses, even if it holds no types, but rebuilds the grid
		 * adapter and its click listener only for one or more types. Empty input or a parse
		 * exception returns false, which processResult hands back to HttpUtil.
		 */
		final boolean showGroupTypeData(String json) {
			boolean flage = false;
			if (!TextUtils.isEmpty(json)) {
				try {
					groupInfolist.clear();
					groupInfolist = JsonUtil.parseList(json, GroupInfo.class);
					if(groupInfolist != null && groupInfolist.size() > 0){
						gridViewAdapter = new GroupTypeAdapter(groupInfolist,mActivity);
						gridView.setAdapter(gridViewAdapter);
						gridView.setOnItemClickListener(new groupTypeClick());
					}
				 flage = true;
				} catch (Exception e) {
					e.printStackTrace();
					flage = false;
				}
			}
			return flage;
		}
	
	 /**
	  * Stores no state; on recreation onCreate reads the arguments again or starts a new location
	  * lookup.
	  */
	 @Override
		public void onSaveInstanceState(Bundle outState) {
		}
		
		/**
		 * Empty means no location yet; onCreate and onHeaderRefresh use that to decide whether to
		 * locate before loading.
		 */
		String mLocationCity = null;
		/**
		 * Counts pull refreshes made while a city is known; at ten, the next refresh locates again
		 * and the count resets.
		 */
		private int refreshCount = 0;
		/**
		 * Created with no looper argument, so it runs on the thread that built the fragment.
		 * Location results and refresh signals both end here.
		 */
		public Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Bundle form of a location result: the coordinates, the city and an address saved
				// into the config, followed by a reload with the loading dialog.
				case 0:
					Bundle b = msg.getData();
				   lat = b.getDouble("lat");
				   lon = b.getDouble("lon");
				   mLocationCity = b.getString("city");
				   config.setAdd(b.getString("add"));
				   getdata(true,null);
					break;
				case 201581:
					// a fix from LocationUtil: the same as a location result above
					BDLocation loc = (BDLocation) msg.obj;
					// Stops the location client so it sends no more results after this one is
					// used.
					locationUitl.locationClient.stop();
					lat = loc.getLatitude();
					lon = loc.getLongitude();
					mLocationCity = loc.getCity();
					config.setAdd(loc.getAddrStr());
					getdata(true,null);
					break;
				// Reloads with the loading dialog.
				case 1:
					getdata(true,mPullToRefreshView);
					break;
				// Ends the header spinner without reloading.
				case -2:
					if(mPullToRefreshView != null){
					 mPullToRefreshView.onHeaderRefreshComplete();
					}
					
					break;
				// Hides the header's loading row.
				case 3:
					loadMore.setVisibility(View.GONE);
					break;
				}
			};
		};
		
		   /**
		    * Expects an object whose commend and samecity fields are JSON array strings of groups.
		    * Recommended groups replace grouphomelist's contents, merged with the groupids key.
		    * Same-city groups replace mNearGrouphomelist and go to adapter.addGroups. A missing
		    * field makes getString throw, so the method returns false and skips every later step.
		    */
		   final boolean disposedRec(String json) {
				boolean flage = false;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					List<Grouphome>  recommendGroups = null;
					List<Grouphome>  recommendGroups2 = null;
					if (!TextUtils.isEmpty(jsonObject.getString("commend"))) {
						recommendGroups =  JsonUtil
								.parseList(jsonObject.getString("commend"), Grouphome.class);
						grouphomelist.clear();
						JsonUtil.mergeList(grouphomelist, recommendGroups, "groupids", true);
					}
					if (!TextUtils.isEmpty(jsonObject.getString("samecity"))){
						recommendGroups2 = JsonUtil.parseList(jsonObject.getString("samecity"), Grouphome.class);
						int size = recommendGroups2.size();
						if(recommendGroups2 != null && size > 0){
							// The more-groups footer appears once same-city groups exist, and is
							// removed when fewer than five came back: 3 groups show it and then
							// remove it, while 7 keep it. Nothing here adds a removed footer back
							// on a later load.
							mRecommend_footview.setVisibility(View.VISIBLE);
							if(recommendGroups2 != null && size < 5){
								mRecommendListView.removeFooterView(mRecommend_footview);
							}
							mNearGrouphomelist.clear();
							JsonUtil.mergeList(mNearGrouphomelist, recommendGroups2, "groupids", true);
						}
				    }
					// From here on, list taps index the list that addGroups returns.
					grouphomelist = adapter.addGroups(mNearGrouphomelist);
					// Longitude is passed first, then latitude.
					adapter.setLocation(lon, lat);
					adapter.notifyDataSetChanged();
				    // Runs only after a successful parse; processFailed covers the failure path.
				    loadMore.setVisibility(View.GONE);
				    flage = true;
				} catch (Exception e) {
					e.printStackTrace();
					flage = false;
				}
				return flage;
			}
		
		Dialog dialog;
		
		/**
		 * Posts the user id and whatever location is known to the recommendation endpoint.
		 * showDialog decides whether HttpUtil shows its loading dialog. The success and failure
		 * callbacks both end the header refresh, so a pull stops spinning when the request
		 * finishes.
		 */
		final void getdata(final boolean showDialog,final PullToRefreshView1 view) {
			final String url = "http://api.example/front/recommend/grouplist.htm";
			HttpUtil.doRequest(url, new HttpUtil.CachedRequest(mActivity,
					url + miyaid) {
				@Override
				protected boolean processResult(String content)
						throws Exception {
					if (mPullToRefreshView != null) {
						mPullToRefreshView.onHeaderRefreshComplete();
					}
					return disposedRec(content);
				}

				@Override
				protected void processFailed(boolean changeNetWork) {
					if (mPullToRefreshView != null) {
						mPullToRefreshView.onHeaderRefreshComplete();
					}
					// Failure also hides the header's loading row, so it does not stay visible.
					loadMore.setVisibility(View.GONE);
				}

				@Override
				protected void initParams(Map<String, Object> params) {
					params.put("miyaid", miyaid);
					// Null or zero coordinates, such as those from missing arguments, are left
					// out, as is an empty city, so the server gets only known values.
					if (null != lon && lon != 0) {
					params.put("lon", lon);
					}
					if (null != lat && lat != 0) {
					params.put("lat", lat);
					}
					if (!TextUtils.isEmpty(mLocationCity)) {
					params.put("city", mLocationCity);
				   }
				Log.i("==推荐群组=>", url+ params.toString());
				}

			}, showDialog);
		}
	 
		/**
		 * Opens the tapped group in OpenQun, throttled by the fragment's shared currentTime.
		 */
		class RecOnItemClickListener implements OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(System.currentTimeMillis() - currentTime > 1000){
					currentTime = System.currentTimeMillis();
					// position 0 is the list header
					if((position-1) != -1&&grouphomelist.get(position-1)!=null){
					 // The header takes position 0, so position 3, the third group row, reads
					 // grouphomelist index 2.
					 Intent intent = new Intent(mActivity, OpenQun.class);
				     intent.putExtra("flag", "qunzu");
				     intent.putExtra("Groupsid", grouphomelist.get(position-1).getGroupids());
					 intent.putExtra("targetClassName", HomeActivtiy1.class.getName());
					 ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
					 startActivity(intent);
					 mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				   }
				}
			}			
		}
		 
		/**
		 * Footer link that opens the city-life list with the stored type and the current location;
		 * onCreateView creates it with type "1".
		 */
		class onMoreGroupClick implements OnClickListener{
		    private String mType;
		    
		    public onMoreGroupClick(String type) {
		    	mType = type;
			}
		
			@Override
			public void onClick(View v) {
				if(System.currentTimeMillis() - currentTime > 1000){
					currentTime = System.currentTimeMillis();
					    Intent intent = new Intent(mActivity, CityLifeGroupListActivity.class);
					    intent.putExtra("lon", lon);
					    intent.putExtra("lat", lat);
					    intent.putExtra("type", mType);
					    intent.putExtra("city", mLocationCity);
					    intent.putExtra("targetClassName", HomeActivtiy1.class.getName());
					    ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					
				}
			}
		}
		 
		
		/**
		 * Same launch as the more-groups link but with a type name added; the type grid uses it.
		 */
		private void goToCityLifeGroup(String type,String typeName){
			Intent intent = new Intent(mActivity, CityLifeGroupListActivity.class);
	        intent.putExtra("lon", lon);
	        intent.putExtra("lat", lat);
	        intent.putExtra("type", type);
		    intent.putExtra("typeName", typeName);
	        intent.putExtra("city", mLocationCity);
	        intent.putExtra("targetClassName", HomeActivtiy1.class.getName());
	        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
			startActivity(intent);
			mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
		
		/**
		 * Branches on grid position, not on the type data. Position 0 opens
		 * ExpectedGroupListActivity. Positions 1 and 3 or higher open the city-life list with the
		 * tapped type's id. Position 2 opens it with type "1". Each branch first logs its own
		 * stats event.
		 */
		class groupTypeClick implements OnItemClickListener{
			/**
			 * Hides the fragment's currentTime, so grid taps are throttled apart from list, footer
			 * and search taps.
			 */
			long currentTime = 0;
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(System.currentTimeMillis() - currentTime > 1000){
					currentTime = System.currentTimeMillis();
					GroupInfo groupInfo = groupInfolist.get(position);
					if(position == 0){
						StatService.onEvent(mActivity, "GROUP_HOT", "group_hot", 1);
						Intent intent = new Intent(mActivity,ExpectedGroupListActivity.class);
						intent.putExtra("lon", lon);
						intent.putExtra("lat", lat);
						intent.putExtra("city", mLocationCity);
						intent.putExtra("targetClassName", HomeActivtiy1.class.getName());
						ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}else if(1 == position){
						StatService.onEvent(mActivity, "GROUP_LIFE", "group_life", 1);
						goToCityLifeGroup(groupInfo.gtypeid,groupInfo.gtypename);
					}else if(2 == position){
						StatService.onEvent(mActivity, "GROUP_LBS", "group_lbs", 1);
						goToCityLifeGroup("1",groupInfo.gtypename);
					}else{
						StatService.onEvent(mActivity, "GROUP_BABY", "group_baby", 1);
						goToCityLifeGroup(groupInfo.gtypeid,groupInfo.gtypename);
					}
				}
			}
		}

		/**
		 * No paging: a pull at the bottom ends at once.
		 */
		@Override
		public void onFooterRefresh(PullToRefreshView1 view) {
			mPullToRefreshView.onFooterRefreshComplete();

		}

		@Override
		public void onHeaderRefresh(PullToRefreshView1 view) {
			// refreshCount grows only while a city is known. With a city, refreshes 1 to 9 reload.
			// The 10th sees 10, resets the count to 0 and locates, and the handler then reloads.
			if (!TextUtils.isEmpty(mLocationCity)) {
				refreshCount++;
			}
			// every tenth refresh (or with no city yet) locates again instead of reloading
			if (refreshCount < 10 && !TextUtils.isEmpty(mLocationCity)) {
				getdata(false,null);
			} else {
				if (refreshCount >= 10) {
					refreshCount = 0;
				}
				locationUitl = new LocationUtil(mActivity
						.getApplicationContext(), handler);
				locationUitl.startLocation();
			}

		}

		/**
		 * Shared by the list, footer and search taps; a tap is ignored unless more than 1000 ms
		 * have passed since the last accepted one.
		 */
		private long currentTime = 0;
		 /**
		  * Hiding the top bar moves the content up by the bar's height. The animation starts that
		  * far down and ends at 0, so the content slides up over 300 ms, and only then does the
		  * search open.
		  */
		 public void onClick(View v) {
				switch (v.getId()) {
				case R.id.search_layout:
					if (System.currentTimeMillis() - currentTime > 1000) {
						currentTime = System.currentTimeMillis();
						y = mTopLayout.getHeight();
						mTopLayout.setVisibility(View.GONE);
						TranslateAnimation translate = new TranslateAnimation(0F, 0F, y, 0F);
						translate.setDuration(300);
						translate.setFillAfter(true);
						translate.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								StatService.onEvent(mActivity, "GROUP_SEARCH", "group_search", 1);
								Intent intent = new Intent(mActivity,SearchGroupActivity.class);
								intent.putExtra("type", 0);
								intent.putExtra("lon", lon);
								intent.putExtra("lat", lat);
								intent.putExtra("city", mLocationCity);
								// Started on the activity, so request code 100 reaches
								// HomeActivtiy1.onActivityResult, which shows the bar and slides
								// the content back.
								mActivity.startActivityForResult(intent, 100);
								ActivityAnimUtil.setTransition(R.anim.search_animation_in, R.anim.search_animation_out);
					        }
						});
						mParentLayout.startAnimation(translate);
					}
					break;
			    }
		 }
		 
		 @Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		 
		 /**
		  * Top bar height taken at the last search tap, used as the starting offset of the slide.
		  */
		 float y;
	
}

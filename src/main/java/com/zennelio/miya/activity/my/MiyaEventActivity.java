/*
 * Shows a list of either daily issues or active events, picked by the type of the MiyaEvent that
 * the launching intent carries under "miyaEvent". Without a stored user it opens
 * RegistLoginActivity and finishes; otherwise initDate, initView and a first-page loadData run in
 * that order. Each request goes through loadData and lands in disposed. Daily responses merge into
 * miyaEventsLists and are flattened into listData for DailyEventAdapter; active responses merge
 * into miyaEventsList for EnentAdapter. The refresh callbacks set pullfalg before loading, because
 * disposed reads it to choose between refreshing the top and appending a page.
 */
package com.zennelio.miya.activity.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennelio.miya.adapter.DailyEventAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.RegistLoginActivity;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.bean.MiyaEvents;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动与日刊列表
 */
public class MiyaEventActivity extends CommonActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

    @ViewInject(R.id.parent_layout)
    private LinearLayout mParentLayout;

    @ViewInject(R.id.top_layout)
    private RelativeLayout mTopLayout;

    @ViewInject(R.id.h_arguelist)
    private ListView listView;
    /**
     * Kept current by onScroll; after an appended page, disposed scrolls to one past this position
     * so the view stays near where the user was.
     */
    int firstVisibleItem;
    /**
     * Set from the intent extra in initDate; "daily" and "active" are the only values that get an
     * adapter, a parse path and a footer paging path.
     */
    private String eventtype;
    /**
     * Shared by reference with DailyEventAdapter, so disposed refills this same list instead of
     * replacing it. Each map holds a "day" string and a "dayList" of events.
     */
    private List<Map<String, Object>> listData;
    private EnentAdapter enentAdapter;
    /**
     * Backing list for EnentAdapter in active mode; responses merge into it keyed by "id".
     */
    private ArrayList<MiyaEvent> miyaEventsList = new ArrayList<MiyaEvent>();
    /**
     * Daily responses as day groups, merged keyed by "day"; listData is rebuilt from this after
     * every response.
     */
    private ArrayList<MiyaEvents> miyaEventsLists = new ArrayList<MiyaEvents>();
    private ImageUtils imageUtils;
    @ViewInject(R.id.home_refresh_view)
    private PullToRefreshView mPullToRefreshView;
    private DailyEventAdapter adapter;
    private String miyaid;
    Config config;
    private ApplicationUtil applicationUtil = null;
    /**
     * Timestamp of the last accepted tap, shared by the search header and the item click listener,
     * so a tap on either within 1000 ms of the other is ignored.
     */
    private long currentTime = 0;
    // 0为初始数据，1是上拉数据
    private int pullfalg;
    @ViewInject(R.id.event_title)
    private TextView tiltle;

    private View mHeaderView = null;
    private LinearLayout mSearchLayout;
    private ImageLoader mImageLoader = null;
    private DisplayImageOptions mOptions;
    BitmapUtils bitmapUtils;
    /**
     * Height of the top bar saved when search opens; onActivityResult slides the content back by
     * this amount.
     */
    float y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miyaevnet);
        ViewUtils.inject(this);
        applicationUtil = (ApplicationUtil) getApplication();
        // Everything below needs a stored user, since config and the request parameters come from
        // it.
        if (getMyApplication().getDBManager(UserDBManager.class).getUser() != null) {
            config = applicationUtil.getConfig();
            mImageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
            mOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.img_default)
                    .showImageForEmptyUri(R.drawable.img_default)
                    .showImageOnFail(R.drawable.download_error)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // initDate must run before initView, because initView branches on the eventtype that
            // initDate reads from the intent.
            initDate();
            initView();
            if (!TextUtils.isEmpty(eventtype)) {
                loadData(false, "0", eventtype, null);
            }

        } else {
            Intent mIntent = new Intent(getApplicationContext(), RegistLoginActivity.class);
            startActivity(mIntent);
            overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
            MiyaEventActivity.this.finish();
        }
    }

    public void initDate() {
        // config is assigned only in onCreate after the user check, so this method depends on that
        // step.
        miyaid = config.getUsername();
        bitmapUtils = ((ApplicationUtil) getApplication()).getCacheHelper().getBitmapUtils(Integer.valueOf
                (R.drawable.download_error));
        listData = new ArrayList<Map<String, Object>>();
        imageUtils = applicationUtil.getCacheHelper();
        // The intent must carry a MiyaEvent under "miyaEvent"; its type selects the list mode and
        // its title fills the header.
        MiyaEvent miyaEvent = (MiyaEvent) getIntent().getSerializableExtra("miyaEvent");
        eventtype = miyaEvent.type;
        tiltle.setText(miyaEvent.title);
    }

    @OnClick(R.id.image_id)
    public void backMain(View v) {
        back(null);
    }

    public void initView() {
        mPullToRefreshView.setOnHeaderRefreshListener(this);// 为view设定header刷新监听
        mPullToRefreshView.setOnFooterRefreshListener(this);// 为view设定footer刷新监听
        Date now = new Date();
        String s = now.toLocaleString();
        PullToRefreshView.setLastUpdated();
        // Only daily mode gets the search header, which takes position 0 of the list ahead of the
        // day rows.
        if ("daily".equals(eventtype)) {
            mHeaderView = getLayoutInflater().inflate(R.layout.search_group_headview, null);
            listView.addHeaderView(mHeaderView);
            mSearchLayout = (LinearLayout) mHeaderView.findViewById(R.id.search_layout);
            TextView searchTextView = (TextView) mSearchLayout.findViewById(R.id.tv_name);
            searchTextView.setHint("输入要搜索的日刊");
            mSearchLayout.setOnClickListener(new OnSearchClick());
            adapter = new DailyEventAdapter(MiyaEventActivity.this, listData);
            listView.setAdapter(adapter);
        }else if("active".equals(eventtype)){
            // Active mode has no header, so list positions match miyaEventsList indexes, which the
            // item click listener relies on.
            enentAdapter=new EnentAdapter();
            listView.setAdapter(enentAdapter);
            listView.setOnItemClickListener(new listViewItemClickListener());
        }
        // 设置滚动监听器
        listView.setOnScrollListener(this);
    }
    //处理返回的数据
    final void disposed(String result) {
        // 解析结果
        try {
           // The response shape depends on the mode: day groups for daily, flat events for active.
           if("daily".equals(eventtype)){
            List<MiyaEvents> newData = JsonUtil.parseList(result, MiyaEvents.class);
            // 合并list
            if (pullfalg == 0) {
                // The last argument is true for a first-page response and false for an appended
                // page.
                JsonUtil.mergeList(miyaEventsLists, newData, "day", true);
                new StringBuilder("更新于:").append(new Date().toLocaleString());
                mPullToRefreshView.onHeaderRefreshComplete();
            } else {
                JsonUtil.mergeList(miyaEventsLists, newData, "day", false);
                // Runs after the merge so the position refers to the grown list.
                listView.setSelection(firstVisibleItem + 1);// 刷新后设置当前的第一条可见的item
                mPullToRefreshView.onRefreshComplete();
            }
            MiyaEvent[] dataList;
            String day;
            List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
            // Flattens each group into one map; for example a group with day "D" and two events
            // yields {day: "D", dayList: [e1, e2]}. A group with a null or empty dataList still
            // adds a row, as an empty map.
            for (MiyaEvents miyaevent : miyaEventsLists) {
                Map<String, Object> map1 = new HashMap<String, Object>();
                List<MiyaEvent> dayList = new ArrayList<MiyaEvent>();
                dataList = miyaevent.dataList;
                day = miyaevent.day;

                if (dataList != null && dataList.length > 0) {
                    for (MiyaEvent _miyaevnetData : dataList) {
                        dayList.add(_miyaevnetData);
                        // These puts repeat for each event but always store the same day string
                        // and the same growing list, so the map ends with the full list.
                        map1.put("day", day);
                        map1.put("dayList", dayList);
                    }
                }
                mData.add(map1);
            }

            // Cleared and refilled in place because DailyEventAdapter holds this list object.
            listData.clear();
            listData.addAll(mData);
            adapter.notifyDataSetChanged();
        }else if("active".equals(eventtype)){

               List<MiyaEvent> miyaEvents=JsonUtil.parseList(result,MiyaEvent.class);
               if (pullfalg==0){
                   JsonUtil.mergeList(miyaEventsList,miyaEvents,"id",true);
                   enentAdapter.notifyDataSetChanged();
                   new StringBuilder("更新于:").append(new Date().toLocaleString());
                   mPullToRefreshView.onHeaderRefreshComplete();

               }else {
                   JsonUtil.mergeList(miyaEventsList,miyaEvents,"id",false);
                   enentAdapter.notifyDataSetChanged();
                   listView.setSelection(firstVisibleItem + 1);// 刷新后设置当前的第一条可见的item
                   mPullToRefreshView.onRefreshComplete();
               }
           }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /***
     *请求活动或日刊的数据
     *
     * @param lastId      最后一条的id，"0"为初始数据
     */

    private void loadData(boolean showLoading, final String lastId, final String eventtype, final PullToRefreshView pullView) {
        // Only first-page requests (lastId "0") get a cache key, formed as the endpoint plus "_"
        // plus the type, so each mode caches its own first page; later pages pass a null key.
        String daily_key = null;
        if ("0".equals(lastId)) {
            daily_key = "http://web.service.example/front/user/notifies.htm" + "_" + eventtype;
        }
        HttpUtil.CachedRequest mCachedRequest = new HttpUtil.CachedRequest(MiyaEventActivity.this, daily_key) {
            // Closes whichever indicator started the request: the footer for a paged load, the
            // header for a first page; nothing is done when no view was passed.
            private void endRefresh() {
                if (pullView != null) {
                    if (!"0".equals(lastId)) {
                        pullView.onRefreshComplete();
                    } else {
                        pullView.onHeaderRefreshComplete();
                    }
                }
            }

            @Override
            protected void processFailed(boolean fromCache) {
                // The no-network toast appears only for requests made with the loading indicator,
                // as footer loads are.
                if (showLoading) {
                    toastNoNet();
                }
                endRefresh();
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                // Parses and updates the list before closing the refresh indicator.
                disposed(result);
                endRefresh();
                return true;
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                // Every request carries the user name, device id and the list type; appType is
                // fixed at 2.
                params.put("miyaid", config.getUsername());
                params.put("appType", 2);
                params.put("deviceId", config.getDeviceId());
                params.put("type", eventtype);
                // Omitting lastId asks for the first page; otherwise the server continues after
                // this id.
                if (!"0".equals(lastId)) {
                    params.put("lastId", lastId);
                }
                Log.i("活动日刊列表------>", "http://web.service.example/front/user/notifies.htm" + params.toString());
            }
        };
        HttpUtil.doRequest("http://web.service.example/front/user/notifies.htm", mCachedRequest, showLoading);
    }



    //回调上拉
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Must be set before loadData, because disposed reads it when the response arrives.
        pullfalg = 1;
        if ("daily".equals(eventtype)) {
            if (miyaEventsLists != null && miyaEventsLists.size() > 0
                    && miyaEventsLists.get(miyaEventsLists.size() - 1).dataList != null
                    && miyaEventsLists.get(miyaEventsLists.size() - 1).dataList.length > 0) {
                // The next page starts after the last event of the last day group, which has at
                // least one event here.
                int size = miyaEventsLists.get(miyaEventsLists.size() - 1).dataList.length;
                // For example, if the last group's events have ids 41 and 37 in that order, the
                // request is sent with lastId "37".
                String nextLastId = String.valueOf(miyaEventsLists.get(miyaEventsLists.size() - 1).dataList[size - 1].id);
                loadData(true, nextLastId, eventtype, view);
            } else {
                // With nothing loaded there is no cursor, so the footer is just closed.
                mPullToRefreshView.onRefreshComplete();
            }
        }else if("active".equals(eventtype)){
            if (miyaEventsList.size()>0){
                // The cursor is the id of the last active event shown.
                String lastItmeId=String.valueOf(miyaEventsList.get(miyaEventsList.size()-1).id);
                loadData(true,lastItmeId,eventtype,view);
            }else {
                mPullToRefreshView.onRefreshComplete();
            }
        }
    }

    // 回调下拉
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        pullfalg = 0;
        // Reloads the first page without the loading indicator and without a view to close on
        // completion.
        loadData(false, "0", eventtype, null);

        // The indicator is closed immediately instead of after the response.
        mPullToRefreshView.onRefreshComplete();
    }

    @Override
    public void onClick(View v) {
        // Only the back image is handled here; it is also bound to backMain through the click
        // annotation.
        switch (v.getId()) {
            case R.id.image_id:
                MiyaEventActivity.this.finish();
                overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Undoes the search transition: the top bar comes back and the content slides down from -y
        // to its place, for any request code.
        mTopLayout.setVisibility(View.VISIBLE);
        TranslateAnimation trtMain = new TranslateAnimation(0, 0, -y, 0);
        trtMain.setDuration(300);
        trtMain.setFillAfter(true);
        mParentLayout.startAnimation(trtMain);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class OnSearchClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps within 1000 ms of the last accepted tap are ignored.
            if (System.currentTimeMillis() - currentTime > 1000) {
                currentTime = System.currentTimeMillis();
                // Read before the bar is hidden, since a GONE view is no longer laid out and its
                // height could not be measured then.
                y = mTopLayout.getHeight();
                mTopLayout.setVisibility(View.GONE);
                // Hiding the bar pulls the content up by y; starting the animation at +y and
                // ending at 0 makes it glide up instead of jumping.
                TranslateAnimation trtMain = new TranslateAnimation(0, 0, y, 0);
                trtMain.setDuration(300);
                trtMain.setFillAfter(true);
                trtMain.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The search screen opens only after the slide ends, with the same
                        // MiyaEvent so it searches the same type; request code 101 makes
                        // onActivityResult run on return.
                        Intent intent = new Intent(MiyaEventActivity.this, SearchEventActivity.class);
                        intent.putExtra("targetClassName", MiyaEventActivity.class.getName());
                        intent.putExtra("miyaEvent",(MiyaEvent) getIntent().getSerializableExtra("miyaEvent"));
                        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                        startActivityForResult(intent, 101);
                        MiyaEventActivity.this.overridePendingTransition(R.anim.search_animation_in, R.anim.search_animation_out);
                    }
                });
                mParentLayout.startAnimation(trtMain);
            }
        }
    }
    /**
     * Shows miyaEventsList in active mode; getItem returns only the position and getItemId is
     * always 0, so callers read events from the list directly.
     */
    class EnentAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return miyaEventsList != null ? miyaEventsList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The row layout depends on the mode; for any other type nothing is inflated and the
            // row comes back null.
            if (convertView == null) {
                if ("active".equals(eventtype)) {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.miyaactive_item, null);
                } else if ("daily".equals(eventtype)) {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.miyaevent_item, null);
                }

                if(convertView!=null){
                    holder=new ViewHolder();
                    holder.isHot=(TextView)convertView.findViewById(R.id.is_hot);
                    holder.time=(TextView)convertView.findViewById(R.id.event_time);
                    holder.title=(TextView)convertView.findViewById(R.id.event_name);
                    holder.pic=(ImageView)convertView.findViewById(R.id.event_image);
                    convertView.setTag(holder);
                }else {
                    holder = null;
                }
            } else {
                holder=(ViewHolder)convertView.getTag();
            }

            if(holder!=null){
                // position indexes miyaEventsList directly, which holds because this adapter is
                // used only when no header is added.
                MiyaEvent miyaEvent = miyaEventsList.get(position);
                holder.title.setText(miyaEvent.desc);
                if ("active".equals(eventtype)) {
                    if (miyaEvent.pic1!=null){
                        imageUtils.getBitmapUtils(MiyaEventActivity.this).display(holder.pic, miyaEvent.pic1);
                    }
                    // Sets the title background to alpha 100 out of 255, so the picture shows
                    // through.
                    holder.title.getBackground().setAlpha(100);

                        // States 1, 2 and 3 map to starting soon, ongoing and ended; any other
                        // state leaves the label as it was on the row's last use.
                        switch (miyaEvent.state) {
                            case 1:
                                holder.isHot.setBackgroundResource(R.drawable.active_is_start_bg);
                                holder.isHot.setText("即将开始");
                                break;
                            case 2:
                                holder.isHot.setBackgroundResource(R.drawable.active_start_bg);
                                holder.isHot.setText("进行中");
                                break;
                            case 3:
                                holder.isHot.setBackgroundResource(R.drawable.active_end_bg);
                                holder.isHot.setText("活动结束");
                                break;
                        }

                        holder.time.setText(miyaEvent.activityTime);

                } else if ("daily".equals(eventtype)) {
                    if (miyaEvent.pic!=null){
                        mImageLoader.displayImage(miyaEvent.pic, holder.pic, mOptions);
                    }
                    // The daily branch takes the date from time, formatted by DateUtil.formatTime,
                    // while active rows show activityTime as given.
                    String daytime= DateUtil.formatTime(Long.valueOf(miyaEvent.time));
                    holder.time.setText(daytime);
                }
            } else {
                convertView = null;
            }

            return convertView;
        }
    }
    /**
     * Keeps the four row views found once per inflated row, so recycled rows skip the lookups.
     */
    class ViewHolder{
        ImageView pic;
        TextView isHot;
        TextView title;
        TextView time;
    }
    class listViewItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Shares the one-second debounce with the search header through currentTime.
            if (System.currentTimeMillis() - currentTime <= 1000) {
                return;
            }
            currentTime = System.currentTimeMillis();
            // Drops clicks outside the loaded events so the get call below stays in range.
            if (position<0||position>=miyaEventsList.size()){
                return;
            }
            // Opens the event page, passing its picture, title, description as share title and
            // url.
            Intent intent=new Intent(MiyaEventActivity.this.getApplicationContext(),WebActivity.class);
            MiyaEvent miyaEvent=miyaEventsList.get(position);
            intent.putExtra("image",miyaEvent.pic);
            intent.putExtra("title",miyaEvent.title);
            intent.putExtra("share_title",miyaEvent.desc);
            intent.putExtra("url",miyaEvent.url);
            intent.putExtra("targetClassName", MiyaEventActivity.class.getName());
            startActivity(intent);
            MiyaEventActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);

        }
    }
}

/*
 * Shows the user's mi screen as three swipeable pages (task, detail, exchange) built for the
 * logged-in user's id, with three tab labels above them. Tab clicks and page swipes both end in
 * setTitleBack, so the highlighted tab follows the visible page. The tab array and the page list
 * share the same index order: 0 task, 1 detail, 2 exchange. onCreate reads the config and
 * registers the receiver before building the pages, because each page is constructed with miyaid;
 * onResume reloads two pages and onDestroy unregisters the receivers.
 */
package com.zennelio.miya.activity.mi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

import java.util.ArrayList;

/**
 * 用户的磨米界面
 */
public class MyMiActivtiy extends CommonActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private Context mContext;
    public ArrayList<View> viewlist;

    private MiTaskView mitaskView;
    private MiDetailView miDetailView;
    private MiDuihuanView miDuihuanView;
    private ViewListPagerAdapter adapter;
    private String miyaid;
    /**
     * Running count that starts at 0 and is lowered by the mibi amount of each "updateorderlist"
     * broadcast.
     */
    int mibinum;
    private Config config;
    @ViewInject(R.id.mi_detail)
    private TextView midetail;
    @ViewInject(R.id.mi_task)
    private TextView mitask;
    @ViewInject(R.id.mi_duihuan)
    private TextView miduihuan;
    @ViewInject(R.id.mymi_viewpager)
    private ViewPager homeviewPager;
    public MyBroadcastReceiver broadcastReceiver;
    /**
     * Tab labels indexed like viewlist, so tab i selects page i.
     */
    private TextView[] title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mymi_layout);
        mContext = getApplicationContext();
        // Injection must follow setContentView, because the annotated fields are looked up in the
        // inflated layout.
        ViewUtils.inject(this);
        // Runs before getViewlist because the pages are constructed with miyaid, which initeData
        // sets.
        initeData();
        getViewlist();
        title = new TextView[3];
        title[0] = mitask;
        title[1] = midetail;
        title[2] = miduihuan;
        // Starts with tab 0 highlighted, matching the pager's initial page.
        setTitleBack(0);
        setOnClickListener();
        adapter = new ViewListPagerAdapter(viewlist);
        homeviewPager.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // Both pages reload on every resume, including the first one right after onCreate; the
        // exchange page is not reloaded here.
        mitaskView.getdata();
        miDetailView.getdata(false, null, null);
        super.onResume();
    }

    public void getViewlist() {
        viewlist = new ArrayList<View>();
        mitaskView = new MiTaskView(mContext, MyMiActivtiy.this, miyaid);
        miDetailView = new MiDetailView(mContext, MyMiActivtiy.this, miyaid);
        miDuihuanView = new MiDuihuanView(mContext, MyMiActivtiy.this, miyaid);
        // Insertion order fixes page positions 0, 1, 2 and must stay in step with the title array.
        viewlist.add(mitaskView.getView());
        viewlist.add(miDetailView.getView());
        viewlist.add(miDuihuanView.getView());
    }

    public void initeData() {
        config = getMyApplication().getConfig();
        miyaid = config.getUsername();
        broadcastReceiver = new MyBroadcastReceiver();
        registerBoradcastReceiver();
    }

    // 返回
    @OnClick(R.id.orderback)
    private void back1(View view) {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    private void setOnClickListener() {
        for (int i = 0; i < title.length; i++) {
            title[i].setOnClickListener(this);
        }
        homeviewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Loops over the page count, which equals title.length (3); the clicked tab's index is
        // used both for highlighting and as the pager position.
        int size = viewlist.size();
        for (int i = 0; i < size; i++) {
            if (title[i] != null && title[i] == v) {
                setTitleBack(i);
                homeviewPager.setCurrentItem(i);
                break;
            }
        }
    }

    /** 改变粉色按钮的颜色 */
    public void setTitleBack(int position) {
        // The selected tab gets white text on pink and every other tab gets dark grey text on
        // white; a position outside 0..2 leaves all tabs unselected.
        for (int j = 0; j < title.length; j++) {
            if (title[j] != null) {
                if (position == j) {
                    title[j].setTextColor(0xffffffff);
                    title[j].setBackgroundColor(0xFFFF548E);
                } else {
                    title[j].setTextColor(0xff3c3c3c);
                    title[j].setBackgroundColor(0xffffffff);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int j = 0; j < viewlist.size(); j++) {
            // Highlights the tab for the newly shown page; each pass of the loop makes the same
            // call with the same result.
            setTitleBack(position);
        }
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("updateorderlist".equals(action)) {
                // A missing extra defaults to -1, and subtracting it raises mibinum by one.
                int mibi = intent.getIntExtra("mibi", -1);
                mibinum = mibinum - mibi;
            }
        }
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("updateorderlist");
        // Registered from initeData during onCreate and removed in onDestroy.
        registerReceiver(broadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        AnnotationInjector.unregisterReceivers(this);
        // Removes the exchange page's receiver along with this activity's own before
        // super.onDestroy runs.
        unregisterReceiver(miDuihuanView.broadcastReceiver);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}

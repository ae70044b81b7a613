/*
 * Tab screen with three text tabs above a ViewPager. The pager's adapter is built from viewlist,
 * which getViewlist creates as an empty list. Tabs and page changes both call setTitleBack to
 * highlight one tab. Selecting page 2 or tapping the third tab opens the game page in WebActivity.
 * AnnotationInjector processes this activity in onCreate, which includes the @Broadcast method for
 * picture changes, and onDestroy unregisters its receivers. When a startflag extra is present, the
 * back key finishes with a reverse slide.
 */
package com.zennelio.miya.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.activity.todayview.JinJieView;
import com.zennelio.miya.activity.todayview.KnowledgeView;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;

import java.util.ArrayList;

public class TodayActivity extends ActionActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * viewpager
     **/
    public ViewPager todayviewPager;
    /**
     * 存放viewpager的arraylist
     **/
    public ArrayList<View> viewlist;
    /**
     * 存放radioButton的布局
     **/
    public LinearLayout radioGroup;
    /**
     * 存放radioButton的数组
     **/
    public TextView[] radioButtons;

    public JinJieView jinJieView;
    public KnowledgeView knowledgeView;

    public ViewListPagerAdapter adapter;
    private String miyaid;
    private String startflag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabPage = true;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);// 控制音量键强音乐
        // The title bar must be removed before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置当前布局
        setContentView(R.layout.today_mainlayout);
        miyaid = ((ApplicationUtil) this.getApplication()).getConfig()
                .getUsername();

        // 初始化控件
        initVew();
        getViewlist();
        setOnListener();

        adapter = new ViewListPagerAdapter(viewlist);
        todayviewPager.setAdapter(adapter);

        // Highlights tab 0 to match the pager's starting page set on the next line.
        setTitleBack(0);
        todayviewPager.setCurrentItem(0);

        // Any non-null startflag makes onKeyDown handle the back key itself.
        startflag = getIntent().getStringExtra("startflag");

        // 初始化注解工具
        AnnotationInjector.injectViews(this);
    }

    // 初始化界面控件
    public void initVew() {
        // The three slots follow radio_1 to radio_3, so tab index i matches pager page i in
        // setTitleBack and onClick.
        radioButtons = new TextView[3];
        radioButtons[0] = (TextView) findViewById(R.id.radio_1);
        radioButtons[1] = (TextView) findViewById(R.id.radio_2);
        radioButtons[2] = (TextView) findViewById(R.id.radio_3);
        radioButtons[0].setText("提 醒");
        radioButtons[1].setText("进 阶");
        radioButtons[2].setText("游 戏");

        todayviewPager = (ViewPager) findViewById(R.id.todayviewpager);
    }

    public void getViewlist() {
        viewlist = new ArrayList<View>();
    }

    /**
     * 设置viewpager与radiobutton的监听
     **/
    public void setOnListener() {
        todayviewPager.setOnPageChangeListener(this);
        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setOnClickListener(this);
        }
    }

    /**
     * 动态设置titile的背景
     **/
    public void setTitleBack(int i) {
        for (int j = 0; j < radioButtons.length; j++) {
            // Null entries are skipped. The selected tab gets vp_07 with white text; the rest get
            // wacthlookradio_botm1 with grey 0xff414141 text.
            if (radioButtons[j] != null) {
                if (i == j) {
                    radioButtons[j].setBackgroundResource(R.drawable.vp_07);
                    radioButtons[j].setTextColor(Color.WHITE);
                } else {
                    radioButtons[j]
                            .setBackgroundResource(R.drawable.wacthlookradio_botm1);
                    radioButtons[j].setTextColor(0xff414141);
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
    public void onPageSelected(int arg0) {
        // Applies the same highlight once for each page in viewlist, so the result equals a single
        // call; with no pages the tabs are not re-highlighted.
        for (int i = 0; i < viewlist.size(); i++) {
            setTitleBack(arg0);
        }

        // Reaching page 2 opens the game as soon as it is selected, not only when its tab is
        // tapped.
        if (arg0 == 2) {
            game_gsxs();
        }

    }

    public void game_gsxs() {
        // Logs a GAME_GSXS event, then opens WebActivity with the game URL, title, share icon and
        // share text as extras.
        StatService.onEvent(getApplicationContext(), "GAME_GSXS",
                "game_gsxs", 1);
        Intent tableChart = new Intent(getApplicationContext(),
                WebActivity.class);
        tableChart.putExtra("startflag", "game_gsxs");
        tableChart.putExtra("url", "http://web.app.example/game/gsxs/index.html");
        tableChart.putExtra("title", "玩游戏");
        tableChart.putExtra("image", "http://web.app.example/images/icon.png");
        tableChart
                .putExtra("share_title",
                        "米呀游戏：我在“米呀”仅动用了4个七姑八婆干死了小三，不服来战？");
        startActivity(tableChart);
        // Here the transition is set after startActivity, unlike the order used in StartActivity.
        ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    // 重写onclick事件
    @Override
    public void onClick(View view) {

        // The third tab opens the game directly, apart from the pager loop below.
        if (view.getId() == R.id.radio_3) {

            game_gsxs();
        }

        // The tapped view is matched to its tab index by identity. The loop is bounded by
        // viewlist.size(), so only tabs with a matching page move the pager. Tab 0 logs
        // TODAY_NOTIFY and the others log TODAY_ANSWER.
        for (int i = 0, len = viewlist.size(); i < len; i++) {
            if (radioButtons[i] != null && radioButtons[i] == view) {
                this.todayviewPager.setCurrentItem(i);
                // 动态设置tab的背景
                setTitleBack(i);
                if (i == 0) {
                    StatService.onEvent(this, "TODAY_NOTIFY", "today_notify", 1);
                } else {
                    StatService.onEvent(this, "TODAY_ANSWER", "today_answer", 1);
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // When opened with startflag, back finishes with the reverse slide and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && startflag != null) {
            finish();

            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            flag = true;
        }
        // Because of short-circuiting, super.onKeyDown is not called when the key was already
        // handled.
        return flag || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // 注销广播接收者
        AnnotationInjector.unregisterReceivers(this);
        super.onDestroy();

    }

    // 接收修改过后的个人头像路径
    @Broadcast("updateuserpic")
    private void onPicChanged(Context context, Intent intent) {
        // The "pic" extra holds the new avatar path, which is passed on to knowledgeView.
        String pic = intent.getExtras().getString("pic");
        knowledgeView.updatePic(pic);
    }

}

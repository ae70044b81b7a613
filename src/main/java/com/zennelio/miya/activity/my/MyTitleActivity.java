/*
 * Shows a three-tab screen for the current username, with one MyTitleView page and two
 * UserLevelInfoView pages built with modes 1 and 2. The title array holds the tab labels in the
 * same order as viewlist, so label i matches page i. Tapping a label selects its page, and swiping
 * to a page recolours the labels through setTitleBack.
 */
package com.zennelio.miya.activity.my;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;

import java.util.ArrayList;

/**
 * 
 *         我的头衔界面
 * 
 */
public class MyTitleActivity extends CommonActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private UserLevelInfoView mUserLevelView;
	private UserLevelInfoView mUserLevelRightView;
	@ViewInject(R.id.my_title)
	private TextView mMyTitle;

	@ViewInject(R.id.title_grade)
	private TextView mTitleGrade;
	@ViewInject(R.id.doyen_title)
	private TextView mDoyenTitle;
	// 界面切换
	@ViewInject(R.id.mymi_viewpager)
	private ViewPager homeviewPager;

	// 标签
	private TextView[] title;
	// 界面集合
	public ArrayList<View> viewlist;
	// 自定义适配器
	private ViewListPagerAdapter adapter;
	private MyTitleView mMyTitleView;
	private String miyaid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_title_layout);
		ViewUtils.inject(this);
		// initData must run first, because getViewlist builds every page with miyaid.
		initData();
		getViewlist();
		// The array must be filled before setTitleBack and setOnClickListener iterate over it.
		title = new TextView[3];
		title[0] = mMyTitle;
		title[1] = mTitleGrade;
		title[2] = mDoyenTitle;

		setTitleBack(0);
		setOnClickListener();
		adapter = new ViewListPagerAdapter(viewlist);
		homeviewPager.setAdapter(adapter);
	}

	private void initData() {
		miyaid = getMyApplication().getConfig().getUsername();
	}

	/**
	 * 填充界面数据
	 */
	public void getViewlist() {
		viewlist = new ArrayList<View>();
		mMyTitleView = new MyTitleView(getApplicationContext(), this, miyaid);
		mUserLevelView = new UserLevelInfoView(getApplicationContext(), 
				this, miyaid, 1);
		mUserLevelRightView = new UserLevelInfoView(
				getApplicationContext(), this, miyaid,
				2);
		viewlist.add(mMyTitleView.getView());
		viewlist.add(mUserLevelView.getView());
		viewlist.add(mUserLevelRightView.getView());
	}

	/**
	 * 给标签设置点击移动事件
	 */
	private void setOnClickListener() {
		for (int i = 0; i < title.length; i++) {
			title[i].setOnClickListener(this);
		}
		homeviewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		// Loops up to viewlist.size(), which equals the three labels, and stops at the label that
		// was tapped so the highlight and the page move together.
		int arrayBount = viewlist.size();
		for (int i = 0; i < arrayBount; i++) {
			if (title[i] != null && title[i] == v) {
				setTitleBack(i);
				homeviewPager.setCurrentItem(i);
				break;
			}
		}

	}

	/**
	 * 设置标签选择背景
	 * 
	 * @param index
	 */
	public void setTitleBack(int index) {
		// The selected label gets white text on 0xFFFF548E and the others get 0xFF3C3C3C text on
		// white; null slots are skipped.
		for (int i = 0; i < title.length; i++) {
			if (title[i] != null) {
				if (index == i) {
					title[i].setTextColor(Color.WHITE);
					title[i].setBackgroundColor(0xFFFF548E);
				} else {
					title[i].setTextColor(0xFF3C3C3C);
					title[i].setBackgroundColor(Color.WHITE);
				}
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// setTitleBack is called once per page with the same position, so the result matches a
		// single call.
		for (int i = 0; i < viewlist.size(); i++) {
			setTitleBack(position);
		}
	}

	@OnClick(R.id.title_back)
	private void onBack(View title) {
		back(null);
	}
}

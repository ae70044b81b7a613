/*
 * Hosts two switchable panes in the conentfragment container: a friends fragment and a group
 * fragment. setDefaultFragment shows the friends pane first and passes it the "url" extra from the
 * launching intent. onTitleClick creates each fragment on first use, adds it once, and afterwards
 * hides and shows it, so switching tabs keeps each pane's state. The add-friend button opens
 * AddFriendsActivity at most once per second, and a "friends_refresh" broadcast makes the group
 * fragment reload data for the current username.
 */
package com.zennelio.miya.activity.my;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.commbook.AddFriendsActivity;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;

public class MyFriendsActivity extends CommonActivity{
	@ViewInject(R.id.friends_view) private View mFriendsView;
	@ViewInject(R.id.friends_text) private TextView mFriendsText;
	@ViewInject(R.id.group_view) private View mGroupView;
	@ViewInject(R.id.group_friends_text) private TextView mGroupText;
	private MyFriendsFragment mFriendsFragement = null;
	private MyFriendsGroupFragment mMyFriendsGroupFragment = null;
	/**
	 * Read from the launching intent's "url" extra and handed to every friends fragment this
	 * activity creates.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friends_layout);
		AnnotationInjector.injectViews(this);
		initView();
	}

	private void initView() {
		url = getIntent().getStringExtra("url");
		setDefaultFragment();
	}

	@OnClick(R.id.back)
	private void onBack(View view){
		back(null);
	}




	private void setDefaultFragment() 
	{
		mFriendsView.setBackgroundColor(getResources().getColor(R.color.title_color));
		// The first friends fragment is added with the tag "friends"; a friends fragment created
		// later in onTitleClick is added without a tag.
		FragmentTransaction fm = getFragmentManager().beginTransaction();
		mFriendsFragement = new MyFriendsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		mFriendsFragement.setArguments(bundle);
		fm.add(R.id.conentfragment, mFriendsFragement, "friends");
		fm.commit();
	}

	@OnClick({R.id.friends_text,R.id.group_friends_text}) 
	public void onTitleClick(View view){
		// The selected tab gets title_color for its text and underline view, and the other tab
		// gets black text and a white underline.
		int gray  = getResources().getColor(R.color.title_color);
		int lightgray  = getResources().getColor(R.color.black);
		int white  = getResources().getColor(R.color.white);

		FragmentTransaction fm = getFragmentManager().beginTransaction();
		switch (view.getId()) {
		case R.id.friends_text:
			mFriendsView.setBackgroundColor(gray);
			mFriendsText.setTextColor(gray);
			mGroupText.setTextColor(lightgray);
			mGroupView.setBackgroundColor(white);

			if (mFriendsFragement == null) {
				mFriendsFragement = new MyFriendsFragment();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				mFriendsFragement.setArguments(bundle);
			}
			if (mMyFriendsGroupFragment != null) {
				fm.hide(mMyFriendsGroupFragment);
			}
			// isAdded decides between add and show, so a fragment is added to the container only
			// once.
			if(!mFriendsFragement.isAdded()){

				fm.add(R.id.conentfragment, mFriendsFragement);
			}
			else{

				fm.show(mFriendsFragement);
			}
			break;
		case R.id.group_friends_text:
			mFriendsView.setBackgroundColor(white);
			mFriendsText.setTextColor(lightgray);
			mGroupText.setTextColor(gray);
			mGroupView.setBackgroundColor(gray);
			if (mMyFriendsGroupFragment == null) {
				mMyFriendsGroupFragment = new MyFriendsGroupFragment();
			}
			if(!mMyFriendsGroupFragment.isAdded()){

				fm.add(R.id.conentfragment, mMyFriendsGroupFragment);
			}
			else{

				fm.show(mMyFriendsGroupFragment);
			}
			if (mFriendsFragement != null) {
				fm.hide(mFriendsFragement);
			}

			break;

		default:
			break;
		}
		fm.commit();
	}


	@OnClick(R.id.layout_addfriend)
	private void addfriend(View v){
		// 一秒内的重复点击不处理
		if (System.currentTimeMillis() - currentTime > 1000) {
		currentTime = System.currentTimeMillis();
		Intent intent = new Intent(this, AddFriendsActivity.class);
		intent.putExtra("targetClassName", MyFriendsActivity.class.getName());
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
		}

	}
	/**
	 * 上次点击添加好友的时间
	 */
	private long currentTime = 0;
	
	@Broadcast("friends_refresh")
	private void onRefresh(){
		// Reloads the group pane for the username stored in the application Config.
		mMyFriendsGroupFragment.queryUserInfo(((ApplicationUtil)getApplication()).getConfig().getUsername());
	}
}

/*
 * Hosts three tab fragments in the container R.id.conentfragment and switches between them by
 * hiding and showing rather than replacing them, so each keeps its state while hidden. Each
 * accepted click on the tab bar builds one transaction that hides the other two tabs that have
 * been created and then adds or shows the chosen one, and setMenuStyle highlights the chosen tab
 * and sets the shared title button. One timestamp shared by all three tabs drops taps that come
 * within a second of the last accepted one. On first launch only the first tab is added, and the
 * other tabs are created the first time they are chosen.
 */
package com.zennelio.miya.activity.help;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class HelpMainActivity extends CommonActivity {
	@ViewInject(R.id.add_help)
	private TextView mAddHelp;
	@ViewInject(R.id.my_help)
	private TextView mMyHelp;
	@ViewInject(R.id.help_recommend)
	private TextView mHelpRecommend;
	
	/**
	 * parentlayout
	 */
	@ViewInject(R.id.parent_layout)
	private LinearLayout mParentLayout;
	
	private AddSeekHelpFragment mAddSeekHelpFragment;
	private MyHelpListFragment mMyHelpListFragment;
	private HelpRecommendFragment mHelpRecommendFragment;
	/**
	 * 发送
	 */
	@ViewInject(R.id.create_group)
	private TextView mSendHelp;
	/**
	 * Time of the last accepted tab click, shared by all three tabs: a tap at 5800 ms after one
	 * accepted at 5000 ms is ignored (800 is not above 1000), while one at 6100 ms is accepted.
	 */
	private long currentTime = 0;


	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.help_main_layout);
		AnnotationInjector.injectViews(this);
		// Fragments restored by the fragment manager are found again by tag, so they are hidden
		// and shown instead of being added a second time.
		if (arg0 != null) {
			FragmentManager manager = getFragmentManager();
			mAddSeekHelpFragment = (AddSeekHelpFragment) manager.findFragmentByTag("add_help");
			mMyHelpListFragment = (MyHelpListFragment) manager.findFragmentByTag("my_help");
			mHelpRecommendFragment = (HelpRecommendFragment) manager.findFragmentByTag("help_recommend");
		}
		// Runs on first launch, or when the restored state has no add_help fragment; otherwise the
		// restored fragments stay as the fragment manager rebuilt them.
		if (mAddSeekHelpFragment == null)
			setDefaultFragment();
	}
	private void setDefaultFragment() {
		FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        mAddSeekHelpFragment = new AddSeekHelpFragment();
        transaction.add(R.id.conentfragment, mAddSeekHelpFragment, "add_help");
        transaction.commit();
	}
	
	@OnClick({R.id.add_help,R.id.my_help,R.id.help_recommend})
	private void onClickMenu(View view){
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// The tags used in the add calls must match those looked up in onCreate, or restored
		// fragments would not be found and would be added again.
		switch (view.getId()) {
		case R.id.add_help:
			// A debounced tap returns before commit, so the transaction begun above is dropped
			// without changing which tab shows.
			if (System.currentTimeMillis() -currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				setMenuStyle(0);
				if(mAddSeekHelpFragment==null)
					mAddSeekHelpFragment = new AddSeekHelpFragment();
				if(mMyHelpListFragment!=null){
					transaction.hide(mMyHelpListFragment);
				}
				if(mHelpRecommendFragment!=null){
					transaction.hide(mHelpRecommendFragment);
				}
				// A fragment is added only the first time it is chosen; later it is only shown, so
				// its views and loaded data survive tab switches.
				if (!mAddSeekHelpFragment.isAdded()) {
					transaction.add(R.id.conentfragment, mAddSeekHelpFragment, "add_help");
				} else {
					transaction.show(mAddSeekHelpFragment);
				}
			} else {
				return;
			}
			break;
		case R.id.my_help:
			if (System.currentTimeMillis() -currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				setMenuStyle(1);
				if(mMyHelpListFragment==null)
					mMyHelpListFragment = new MyHelpListFragment();
				if (!mMyHelpListFragment.isAdded()) {
					transaction.add(R.id.conentfragment, mMyHelpListFragment, "my_help");
				} else {
					transaction.show(mMyHelpListFragment);
				}
				if(mAddSeekHelpFragment!=null){
					transaction.hide(mAddSeekHelpFragment);
				}
				if(mHelpRecommendFragment!=null){
					transaction.hide(mHelpRecommendFragment);
				}
			} else {
				return;
			}
			break;
		case R.id.help_recommend:
			if (System.currentTimeMillis() -currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				setMenuStyle(2);
				if(mHelpRecommendFragment==null)
					mHelpRecommendFragment = new HelpRecommendFragment();
				if (!mHelpRecommendFragment.isAdded()) {
					transaction.add(R.id.conentfragment, mHelpRecommendFragment, "help_recommend");
				} else {
					transaction.show(mHelpRecommendFragment);
				}
				if(mMyHelpListFragment!=null){
					transaction.hide(mMyHelpListFragment);
				}
				if(mAddSeekHelpFragment!=null){
					transaction.hide(mAddSeekHelpFragment);
				}
			} else {
				return;
			}
			break;
		}
		// Committing once applies the hide, add and show steps together, so two tabs never show at
		// once.
		transaction.commit();
	}
	
	 @OnClick({R.id.back_lin})
     public void backMain(View view) {
		// Delegates to the inherited back method with a null view.
		back(null);
     }
	
	/**
	 * Selected index 0, 1 or 2 gets colour black4 and the other two get black3; tab 0 shows the
	 * title button as 发送, tab 1 hides it, tab 2 shows it as 搜索, and any other value changes
	 * nothing.
	 */
	private void setMenuStyle(int i){
		int white = getResources().getColor(R.color.black3);
		int black = getResources().getColor(R.color.black4);
		switch (i) {
		case 0:
			mAddHelp.setBackgroundColor(black);
			mMyHelp.setBackgroundColor(white);
			mHelpRecommend.setBackgroundColor(white);
			mSendHelp.setText("发送");
			mSendHelp.setVisibility(View.VISIBLE);
			break;
		case 1:
			mMyHelp.setBackgroundColor(black);
			mAddHelp.setBackgroundColor(white);
			mHelpRecommend.setBackgroundColor(white);
			mSendHelp.setVisibility(View.GONE);
			break;
		case 2:
			mHelpRecommend.setBackgroundColor(black);
			mMyHelp.setBackgroundColor(white);
			mAddHelp.setBackgroundColor(white);
			mSendHelp.setText("搜索");
			mSendHelp.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Receivers are unregistered through the injector before super.onDestroy runs the
		// framework teardown.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}
}

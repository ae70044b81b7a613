/*
 * Hosts two tabs, GroupFragment and RecUserFragment, in an indicator fragment activity. It also
 * restores the top bar when the group search started with request code 100 returns.
 */
package com.zennelio.miya.activity.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.myview.indicator.IndicatorFragmentActivity;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

import java.util.List;

public class HomeActivtiy1 extends IndicatorFragmentActivity {
    TextView title[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
		tabs.add(new TabInfo(0, "群组", GroupFragment.class));
		tabs.add(new TabInfo(1, "达人", RecUserFragment.class));
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from GroupFragment's group search, which hid the top bar: it shows again and the
		// content slides back down.
		if (requestCode == 100) {
			View top = findViewById(R.id.tile_rel);
			top.setVisibility(View.VISIBLE);
			TranslateAnimation animation = new TranslateAnimation(0, 0, -top.getHeight(), 0);
			animation.setDuration(300);
			animation.setFillAfter(true);
			findViewById(R.id.parent_layout).startAnimation(animation);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false for every key without calling the superclass, so this method itself handles
	 * none.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
	}

	@Override
	protected void onDestroy() {
		// AnnotationInjector unregisters this activity's receivers before the superclass teardown
		// runs.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}
}

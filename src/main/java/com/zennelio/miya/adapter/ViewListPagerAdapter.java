/*
 * Pager adapter over a fixed list of prebuilt views. instantiateItem adds the view at a position
 * to the ViewPager and returns that same view as the page key, which is why isViewFromObject
 * compares by identity. destroyItem removes the view again, and the container must be a ViewPager
 * for both casts.
 */
package com.zennelio.miya.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public final class ViewListPagerAdapter extends PagerAdapter {
	private ArrayList<View> pages;

	public ViewListPagerAdapter(ArrayList<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pages.get(position));
		return pages.get(position);
	}

}

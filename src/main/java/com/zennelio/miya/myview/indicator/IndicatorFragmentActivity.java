/*
 * Abstract tab screen. onCreate asks supplyTabs for the tab list and builds one equal-width title
 * per tab in the indicator row. It backs a ViewPager with a FragmentPagerAdapter that creates each
 * tab's fragment on first use. Tapping a title moves the pager, and each page change marks the
 * matching title as selected, so the row and pager stay in step. Subclasses must fill the list
 * inside supplyTabs, because the titles are built from it only once.
 */
package com.zennelio.miya.myview.indicator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of fragment tabs: a row of titles over a ViewPager. Subclasses name their tabs in
 * supplyTabs and return the index of the tab shown first.
 */
public abstract class IndicatorFragmentActivity extends FragmentActivity {

    /**
     * Describes one tab. The fragment class needs a public no-argument constructor, since
     * getFragment creates it by reflection and turns any failure into an IllegalStateException.
     */
    public static class TabInfo {
        private final int id;
        private final String title;
        private final Class<? extends Fragment> clazz;
        private Fragment fragment;

        public TabInfo(int id, String title, Class<? extends Fragment> clazz) {
            this.id = id;
            this.title = title;
            this.clazz = clazz;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        Fragment getFragment() {
            // The fragment is created on the first request and then reused for this TabInfo.
            if (fragment == null) {
                try {
                    fragment = clazz.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("cannot create tab " + clazz.getName(), e);
                }
            }
            return fragment;
        }
    }

    protected final List<TabInfo> tabs = new ArrayList<TabInfo>();
    protected ViewPager pager;
    private final List<TextView> titles = new ArrayList<TextView>();
    /**
     * Starts at -1, which matches no tab index, so the first selectTitle call always applies.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.titled_fragment_tab_activity);
        int first = supplyTabs(tabs);

        LinearLayout indicator = (LinearLayout) findViewById(R.id.indicator);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < tabs.size(); i++) {
            View item = inflater.inflate(R.layout.title_flow_indicator, indicator, false);
            TextView title = (TextView) item.findViewById(R.id.tab_title);
            title.setText(tabs.get(i).getTitle());
            // Copied to a final local so that each click listener keeps its own tab index.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(index);
                }
            });
            titles.add(title);
            // A width of 0 with weight 1 gives every title an equal share of the row.
            indicator.addView(item, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return tabs.size();
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTitle(position);
            }
        });
        // An out-of-range first index falls back to tab 0.
        if (first < 0 || first >= tabs.size()) {
            first = 0;
        }
        pager.setCurrentItem(first);
        // Called directly because setCurrentItem may not fire onPageSelected when the page does
        // not change, as with first = 0 on a fresh pager.
        selectTitle(first);
    }

    private void selectTitle(int position) {
        if (position == current) {
            return;
        }
        current = position;
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setSelected(i == position);
        }
    }

    /**
     * Adds the tabs in display order; returns the index of the tab to show first.
     */
    protected abstract int supplyTabs(List<TabInfo> tabs);
}

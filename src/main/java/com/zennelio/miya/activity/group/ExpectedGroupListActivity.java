/*
 * Hosts the hot groups list. It wires the back button and adds a HotGroupListFragment to the
 * conentfragment container. The fragment gets an empty keyword plus the lon, lat and city extras
 * of the intent.
 */
package com.zennelio.miya.activity.group;

import android.os.Bundle;
import android.view.View;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;

/**
 * The hot groups list, opened from the first cell of the group home grid.
 */
public class ExpectedGroupListActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expected_group_list_layout);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });
        // Added only on first creation; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            HotGroupListFragment fragment = new HotGroupListFragment();
            Bundle args = new Bundle();
            args.putString("keyword", "");
            // Missing coordinates default to 0, and a missing city is passed as null.
            args.putDouble("lon", getIntent().getDoubleExtra("lon", 0));
            args.putDouble("lat", getIntent().getDoubleExtra("lat", 0));
            args.putString("city", getIntent().getStringExtra("city"));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.conentfragment, fragment).commit();
        }
    }
}

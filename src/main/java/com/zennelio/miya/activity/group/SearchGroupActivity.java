/*
 * Takes a keyword from the edit box and shows the results in a fragment placed in the
 * conentfragment container: HotGroupListFragment when the type extra is 1, CityWideGroupFragment
 * otherwise. The Enter key and the search button both go through search. The cancel button goes
 * through back, which reports RESULT_OK.
 */
package com.zennelio.miya.activity.group;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;

/**
 * Group search. Extra type 1 searches the hot groups, anything else the groups nearby (extras
 * lon, lat, city); the results list is CityWideGroupFragment / HotGroupListFragment.
 */
public class SearchGroupActivity extends CommonActivity implements View.OnClickListener {

    private EditText keywordEdit;
    private int type;
    private double lon;
    private double lat;
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_group_result_layout);
        type = getIntent().getIntExtra("type", 0);
        // Missing lon and lat default to 0 and are passed to the fragment unchanged.
        lon = getIntent().getDoubleExtra("lon", 0);
        lat = getIntent().getDoubleExtra("lat", 0);
        city = getIntent().getStringExtra("city");
        keywordEdit = (EditText) findViewById(R.id.edit_kegword);
        keywordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP runs one search per Enter press instead of one for the
                // down event and one for the up event.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    search();
                    // Returning true consumes Enter, so the edit box does not handle it as well.
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.bt_search).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_search:
            search();
            break;
        case R.id.cancel:
            back(null);
            break;
        default:
            break;
        }
    }

    private void search() {
        String keyword = keywordEdit.getText().toString().trim();
        // A blank or whitespace-only keyword is trimmed to empty and stops here with a prompt.
        if (TextUtils.isEmpty(keyword)) {
            toastText("请输入搜索内容");
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard so it doesn't cover the results.
        imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        args.putDouble("lon", lon);
        args.putDouble("lat", lat);
        args.putString("city", city);
        Fragment fragment = type == 1 ? new HotGroupListFragment() : new CityWideGroupFragment();
        fragment.setArguments(args);
        // replace removes the previous results fragment, so repeated searches show only the latest
        // one.
        getFragmentManager().beginTransaction().replace(R.id.conentfragment, fragment).commit();
    }

    @Override
    public void back(View v) {
        // Reports RESULT_OK whether or not a search was run.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.search_animation_in, R.anim.search_animation_out);
    }
}

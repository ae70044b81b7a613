/*
 * Shows the about screen, with the app name and version name joined by a space in the content
 * text, and a back image that calls back.
 */
package com.zennelio.miya.activity.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;

/**
 * "About us" from the system settings: the app name and its version.
 */
public class AboutUsActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);
        TextView version = (TextView) findViewById(R.id.content);
        version.setText(getString(R.string.app_name) + " " + getMyApplication().getVersionName());
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });
    }
}

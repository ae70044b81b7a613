/*
 * Full-screen view of a long chat message: the text arrives in the "text" extra and is drawn with
 * emoji support, and tapping the close control finishes the activity.
 */
package com.zennelio.miya.activity.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.activity.ActionActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DensityUtil;

/**
 * 显示聊天长文本的activity
 */
public class ShowTextActivity extends ActionActivity  {
	/**
	 * Shows the full chat text passed in the "text" extra, rendered with emoji through
	 * DensityUtil.setRichText.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_text_show);
		TextView textView = (TextView) findViewById(R.id.textView1);
		String string = getIntent().getStringExtra("text");
		EmojiLoader eLoader = new EmojiLoader(this);
		// The final argument to setRichText is passed as null.
		DensityUtil.setRichText((ApplicationUtil)getApplication(), eLoader, textView, string,null);
	}
	/**
	 * Takes a View so that it can act as a click handler; it simply closes this screen.
	 */
	public void hidden(View v){
		finish();
	}
}

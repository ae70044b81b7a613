/*
 * Abstract base for screens with an optional top navigation bar. onCreate calls
 * initApplicationView, then the subclass hooks setupApplicationSkin, initApplicationListenner and
 * initApplicationData in that order. Bar views present in the layout get this class as click
 * listener. Back goes through onClickLeftButtonHandler and the volume keys adjust the music
 * stream. The pop helpers edit the shared ActivityStack singleton.
 */
package com.zennelio.miya.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennelio.miya.manager.ActivityStack;
import com.zennelio.miya.manager.ExitHelper;

public abstract class SXBaseActivity extends ActionActivity implements
		View.OnClickListener{
	protected Button bt_top_left;
	protected Button bt_top_right;

	protected ImageButton ibt_top_left;
	protected ImageButton ibt_top_right;

	protected TextView tv_top_title;

	protected String title;

	protected Context mContext = this;
	protected Activity mActivity = this;
	/**
	 * Created with the object; each message it receives is passed to handlerHandleMessage, which
	 * subclasses override.
	 */
	protected Handler mHandler = new BaseHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		
		// Views are looked up right after super.onCreate, so they are found only if the content
		// view is set by then; otherwise every bar field stays null.
		initApplicationView();
		setupApplicationSkin();
		initApplicationListenner();
		initApplicationData();
	
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void initApplicationView() {
		// Each field is null when the layout lacks that view. ibt_top_left gets its listener in
		// setTopNavLeftButton, not here.
		ibt_top_left = (findViewById(R.id.ibt_top_nav_left) != null) ? (ImageButton) findViewById(R.id.ibt_top_nav_left)
				: null;
		bt_top_left = (findViewById(R.id.bt_top_nav_left) != null) ? (Button) findViewById(R.id.bt_top_nav_left)
				: null;
		ibt_top_right = (findViewById(R.id.ibt_top_nav_right) != null) ? (ImageButton) findViewById(R.id.ibt_top_nav_right)
				: null;
		bt_top_right = (findViewById(R.id.bt_top_nav_right) != null) ? (Button) findViewById(R.id.bt_top_nav_right)
				: null;
		tv_top_title = (findViewById(R.id.tv_top_nav_title) != null) ? (TextView) findViewById(R.id.tv_top_nav_title)
				: null;
		if (bt_top_left != null) {
			bt_top_left.setOnClickListener(this);
		}
		if (ibt_top_right != null) {
			ibt_top_right.setOnClickListener(this);
		}
		if (bt_top_right != null) {
			bt_top_right.setOnClickListener(this);
		}

		setTopNavLeftButton();
	}

	protected abstract void initApplicationListenner();

	protected abstract void setupApplicationSkin();

	protected abstract void initApplicationData();

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back is routed to the same handler as the left bar button; returning true marks the key
		// handled so super.onKeyDown is not reached.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			onClickLeftButtonHandler(null); // 处理BACK事件
		} else if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {// 音量减小
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Adjusts STREAM_MUSIC by one step and shows the system volume UI, whatever stream is
			// playing.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
		} else if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {// 音量增大
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
		} else {
			return super.onKeyDown(keycode, event);
		}
		return true;
	}

	/**
	 * Requires the layout to contain tv_top_nav_title, as tv_top_title is used without a null
	 * check.
	 */
	protected void setTitle(String title) {
		this.title = title;
		tv_top_title.setText(this.title);
	}

	@Override
	public void onClick(View v) {
	}

	protected void handlerHandleMessage(Message msg) {
		int what = msg.what;

	}

	class BaseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			handlerHandleMessage(msg);
		}
	}
	

	protected void setTopNavLeftButton() {
		if(ibt_top_left != null){
			// The left image button is shown and wired only when ActivityStack holds at least one
			// activity.
			if(ActivityStack.getInstance().size() > 0){
				ibt_top_left.setVisibility(View.VISIBLE);
				ibt_top_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLeftButtonHandler(v);
					}
				});
			}
			
		}
	}

	/**
	 * Resets and calls ExitHelper, then removes this activity from ActivityStack and applies the
	 * slide-out animation.
	 */
	protected void onClickLeftButtonHandler(View v) {
	    ExitHelper.reset();
	    ExitHelper.exit(this);
		popActivity(this);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	protected void onClickRightButtonHandler(View v) {

	}

	public void pushActivityToStack(Activity context) {
		ActivityStack.getInstance().push(context);
	}

	public void popActivity(Activity oldCtx) {
		ActivityStack.getInstance().remove(oldCtx);
	}

	/**
	 * Removes the top entry until its class equals tarClass (this class when null); the match
	 * stays. With A, B, C and C on top, target A removes C then B; with no match the stack
	 * empties.
	 */
	public void popToTheActivity(Class tarClass) {
		if (tarClass == null) {
			tarClass = getClass();
		}
		ActivityStack as = ActivityStack.getInstance();
		while (true) {
			Activity bar = as.peek();
			if (bar != null) {
				if (bar.getClass().equals(tarClass))
					break;
				as.remove(bar);
			} else {
				break;
			}
		}
	}

	/**
	 * Removes entries until peek returns null, leaving ActivityStack empty.
	 */
	public void popAllActivity() {
		ActivityStack as = ActivityStack.getInstance();
		while (true) {
			Activity bar = as.peek();
			if (bar != null) {
				as.remove(bar);
			} else {
				break;
			}
		}
	}
}

/*
 * Wraps an inflated layout holding a WebView that shows a web game for one user. The constructor
 * inflates the view and finds the WebView, startgame enables JavaScript and loads the game page
 * with the user's miyaid in the query, and stopgame destroys the WebView.
 */
package com.zennelio.miya.activity.todayview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.zennelio.miya.activity.R;

public class GameView {
	private Context mContext;
	public View view;
	public WebView webView;
	String miyaid;

	@SuppressLint("SetJavaScriptEnabled")
	public GameView(Context context, String miyaid) {
		super();
		mContext = context;
		this.miyaid = miyaid;
		view = LayoutInflater.from(mContext).inflate(R.layout.game, null);
		webView = (WebView) view.findViewById(R.id.game_web);
	}

	public View getView() {

		return view;
	}

	@SuppressLint("NewApi")
	public void startgame() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("http://web.app.example/game/gsxs/index.html?miyaid=" + miyaid);

	}

	@SuppressLint("NewApi")
	public void stopgame() {
		Log.i("=====stopgame======", "**********");
		// A destroyed WebView must not be used again, so this instance cannot restart the game.
		webView.destroy();
	}
}

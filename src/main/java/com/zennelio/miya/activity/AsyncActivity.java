/*
 * A base activity that loads its data once on creation through an AsyncTask, using three hooks.
 * beforeInitData runs on the UI thread, initData runs on a pool thread, and afterInitData receives
 * the result on the UI thread. A spinning dialog covers only the first load, unless the subclass
 * sets noAnim. When onLoadFailed is called, it overlays a full-screen error view; tapping its
 * refresh button hides the view and calls loadData again.
 */
package com.zennelio.miya.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AsyncActivity<T> extends CommonActivity {

	/**
	 * Inflates and attaches the error view only the first time; later calls just make it visible
	 * again. ViewUtils binds the holder's onClick to the refresh button.
	 */
	public static void onLoadFailed(final Activity activity, final OnReloadListener listener) {
		View v = activity.findViewById(R.id.error_layout);
		if (v == null) {
			v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.refresh_click, null);

			ErrorViewHolder h = new ErrorViewHolder();
			h.errorView = v;
			h.listener = listener;
			ViewUtils.inject(h, v);
			v.setTag(h);
			// -1 by -1 is match_parent in both directions, so the error view covers the content.
			activity.addContentView(v, new LinearLayout.LayoutParams(-1, -1));
		} else {
			v.setVisibility(View.VISIBLE);
		}
	}

	public final void onLoadFailed() {
		onLoadFailed(this, new OnReloadListener() {
			@Override
			public void onReload() {
				loadData();
			}
		});
	}

	/**
	 * 初始化数据前工作，比如初始化其他view
	 */
	protected void beforeInitData(Bundle savedInstanceState) {
	}

	/**
	 * 初始化数据
	 */
	protected T initData() {
		return null;
	}

	/**
	 * 初始化数据后工作，比如刷新view
	 */
	protected void afterInitData(T result) {
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		beforeInitData(savedInstanceState);
		// Read after beforeInitData, so a subclass can set noAnim there to load without the
		// dialog.
		this.anim = !noAnim;
		loadData();
	}

	/** 初始化加载对话框 */
	final Dialog initDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_layout1, null);
		ImageView imageV = (ImageView) v.findViewById(R.id.dialog_toast_img);
		imageV.setBackgroundResource(R.anim.progress_round);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageV.getBackground();

		Dialog d = new Dialog(this, R.style.selectorDialog);
		d.setContentView(v);

		DialogListenerImpl al = new DialogListenerImpl();
		al.animation = animationDrawable;
		d.setOnShowListener(al);
		d.setOnCancelListener(al);
		d.setCancelable(true);
		return d;
	}

	final synchronized void setLoading(boolean loading) {
		this.loading = loading;
	}

	/** 异步任务加载数据 */
	protected final void loadData() {
		// The loading flag stops overlapping loads; onPostExecute clears it.
		if (!loading) {
			setLoading(true);
			new DataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class DataTask extends AsyncTask<Void, Void, T> {

		@Override
		protected void onPreExecute() {
			if (anim && dialog == null) {
				dialog = initDialog();
			}
			if (dialog != null && anim) {
				dialog.show();
			}
		}

		@Override
		protected T doInBackground(Void... params) {
			return initData();
		}

		@Override
		protected final void onPostExecute(T result) {
			setLoading(false);
			// anim is cleared after the first load, so reloads show no dialog and instead hide the
			// error view if one exists.
			if (anim) {
				anim = false;
				dialog.cancel();
				dialog = null;
			} else {
				View v = findViewById(R.id.error_layout);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
			afterInitData(result);
		}

		private Dialog dialog;
	}

	/**
	 * Runs the dialog's frame animation while it is shown and stops it when the dialog is
	 * cancelled.
	 */
	private class DialogListenerImpl implements DialogInterface.OnCancelListener, DialogInterface.OnShowListener {
		@Override
		public void onShow(DialogInterface dialog) {
			if (!animation.isRunning()) {
				animation.start();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (animation.isRunning()) {
				animation.stop();
			}
		}

		private AnimationDrawable animation;
	}

	private static class ErrorViewHolder {
		@OnClick(R.id.refresh)
		public void onClick(View v) {
			errorView.setVisibility(View.GONE);
			listener.onReload();
		}
		private View errorView;
		private OnReloadListener listener;
	}

	public interface OnReloadListener {
		public void onReload();
	}

	boolean anim;
	protected boolean noAnim;
	
	private boolean loading;
}

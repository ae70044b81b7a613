/*
 * Base AsyncTask for network requests that adds a loading dialog, a timeout and retry views. The
 * constructor checks connectivity, registers pull-to-refresh where asked, builds the dialog and
 * starts a timer. onPreExecute shows the dialog and clears an old error view. Subclasses call
 * processEnd when they finish. A timeout or a cancel reaches onError, which shows a toast chosen
 * by taskStatus and may add a tap-to-retry view. Each retry builds a fresh task through the
 * subclass's newInstance.
 */
package com.zennelio.miya.uitls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.myview.RefreshableView;
import com.zennelio.miya.uitls.httputil.NetworkUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <strong>可取消异步任务实现</strong>
 * 
 * <p>
 * 默认启动10秒超时器，超时后任务被取消，taskStatus为<code>TIMEOUT</code>，同时会把网络超时在界面上显示
 * <p>
 * 由于AsyncTask在cancel时会停止执行但不会立即中断线程操作，因此可能会出现修改activity数据失败但未显示错误的问题
 */
public abstract class RequestTask<T> extends AsyncTask<T, Void, String>
		implements
			DialogInterface.OnCancelListener, DialogInterface.OnShowListener,
			View.OnClickListener, RefreshableView.OnRefreshListener {
	/**
	 * 无刷新提示
	 */
	public static final int REFRESH_NONE = 0;
	/**
	 * 点击刷新
	 */
	public static final int REFRESH_CLICK = 1;
	/**
	 * 下拉刷新
	 */
	public static final int REFRESH_PULL_DOWN = 2;
	/**
	 * 上拉刷新
	 */
	public static final int REFRESH_PULL_UP = 3;
	/**
	 * 点击刷新和下拉刷新同时存在
	 */
	public static final int REFRESH_CLICK_AND_PULL_DOWN = 4;

	/**
	 * 等待请求后的回复
	 */
	static final int POSTED = 1;
	/**
	 * 请求超时
	 */
	static final int TIMEOUT = 2;
	/**
	 * 取消
	 */
	static final int CANCEL = 3;
	/**
	 * 请求错误返回
	 */
	static final int ERROR = 4;
	/**
	 * 未开启网络
	 */
	static final int NO_NET = 5;
	/**
	 * 未执行线程
	 */
	static final int NOTHING = 0;

	/**
	 * Ten seconds, in milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 10000;

	/**
	 * Gives every refresh-listener registration its own increasing number.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private Activity act;
	String url;
	private int refreshType;
	private int refreshResId;
	private boolean noDialog;

	private int timeout = DEFAULT_TIMEOUT;// 默认超时十秒后结束
	private AnimationDrawable animation;
	/**
	 * Stays NOTHING until an outcome is recorded. setTaskStatus changes it only from NOTHING, so
	 * the first outcome wins; the constructor sets NO_NET directly.
	 */
	int taskStatus;
	Timer timer;
	Dialog dialog;
	T[] params;

	public RequestTask(Activity activity, String url, boolean clickRefresh) {
		this(activity, url, clickRefresh ? REFRESH_CLICK : REFRESH_NONE, 0);
	}

	/**
	 * 设置请求过程中的刷新模式
	 * 
	 * @param refreshType
	 *            刷新模式，REFRESH_*之一
	 * @param refreshResId
	 *            刷新控件的id
	 */
	public RequestTask(Activity activity, String url, int refreshType,
			int refreshResId) {
		this.act = activity;
		this.url = url;
		this.refreshType = refreshType;
		this.refreshResId = refreshResId;
		// Without a network no dialog or timer is created, so both stay null.
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			this.taskStatus = NO_NET;
		} else {
			switch (refreshType) {
				case REFRESH_PULL_DOWN :
				case REFRESH_PULL_UP :
				case REFRESH_CLICK_AND_PULL_DOWN :
					// In these modes refreshResId must name a RefreshableView in the activity's
					// layout.
					RefreshableView v = (RefreshableView) activity
							.findViewById(refreshResId);
					int seq = SEQ.incrementAndGet();
					v.setOnRefreshListener(this, seq);
					break;
			}
			this.dialog = initDialog(activity, true);
			dialog.setOnCancelListener(this);
			// The timeout counts from construction, not from execute. setTimeout called afterwards
			// restarts this timer with the new value.
			this.timer = new Timer();
			this.timer.schedule(new TimeoutTask(), timeout);
		}
	}

	/**
	 * 设置超时
	 * 
	 * @param millis
	 */
	public void setTimeout(int millis) {
		// Restarts the countdown with the new value only if a timer exists; in the NO_NET case it
		// just stores the value.
		this.timeout = millis;
		if (timer != null) {
			timer.cancel();
			timer = new Timer();
			timer.schedule(new TimeoutTask(), millis);
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 刷新
	 */
	@Override
	public final void onRefresh() {
		// The new task skips the dialog because the pull-to-refresh view shows its own progress.
		if (!NetworkUtil.isNetworkAvailable(act)) {
			taskStatus = NO_NET;
			onError(true);
		} else {
			RequestTask<T> task = newInstance(act, url, refreshType,
					refreshResId);
			task.noDialog = true;
			task.execute(params);
		}
	}
	/**
	 * 定义默认的loading界面
	 * 
	 */
	private Dialog initDialog(Context activity, boolean isCancle) {
		// The progress animation is started in onShow and stopped in onCancel.
		View dialog_layout = LayoutInflater.from(activity).inflate(
				R.layout.dialog_layout1, null);
		ImageView imgView = (ImageView) (dialog_layout
				.findViewById(R.id.dialog_toast_img));
		imgView.setBackgroundResource(R.anim.progress_round);
		animation = (AnimationDrawable) imgView.getBackground();
		dialog = new Dialog(activity, R.style.selectorDialog);
		dialog.setContentView(dialog_layout);
		dialog.setOnShowListener(this);
		dialog.setOnCancelListener(this);
		dialog.setCancelable(true);
		return dialog;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	protected abstract RequestTask<T> newInstance(Activity act, String url,
			int refreshType, int refreshResId);

	@Override
	protected void onPreExecute() {
		if (!noDialog) {
			if (dialog != null)
				dialog.show();
		}
		// Removes the error view from an earlier failure so that retries do not stack them.
		View v = act.findViewById(R.id.error_layout);
		if (v != null) {
			ViewGroup vg = (ViewGroup) v.getParent();
			vg.removeView(v);
		}
	}

	/**
	 * End of a finished request: stops the timeout, closes the dialog and ends any refresh
	 * animation.
	 */
	protected final void processEnd() {
		stopTimer();
		if (dialog != null && dialog.isShowing())
			dialog.cancel();
		RefreshableView v = (RefreshableView) act.findViewById(refreshResId);
		if (v != null)
			v.finishRefreshing();
	}

	@Override
	protected final void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after cancel, so both a timeout and a user
		// cancel end here.
		onError(true);
	}

	/**
	 * 异常的提示界面在此添加
	 */
	protected void onError(boolean refresh) {
		stopTimer();
		if (dialog != null && dialog.isShowing())
			dialog.cancel();
		String pushText = getPushText();
		// CANCEL and NOTHING show no toast.
		switch (taskStatus) {
			case TIMEOUT :
				Toast.makeText(act, "访问网络超时，" + pushText, Toast.LENGTH_SHORT)
						.show();
				break;
			case ERROR :
				Toast.makeText(act, "访问网络出现错误，" + pushText,
						Toast.LENGTH_SHORT).show();
				break;
			case NO_NET :
				Toast.makeText(act, "请先打开网络，" + pushText, Toast.LENGTH_SHORT)
						.show();
				break;
		}
		appendView();
		RefreshableView v = (RefreshableView) act.findViewById(refreshResId);
		if (v != null)
			v.finishRefreshing();
	}
	

	/**
	 * Other refresh types return "", so for REFRESH_CLICK the toast contains only its prefix.
	 */
	private String getPushText() {
		String pushText = "";
		switch (refreshType) {
			case REFRESH_PULL_DOWN :
				pushText = "下拉可刷新";
				break;
			case REFRESH_PULL_UP :
				pushText = "上拉可刷新";
				break;

		}
		return pushText;
	}

	Activity getActivity() {
		return act;
	}

	private void appendView() {
		switch (refreshType) {
			case REFRESH_CLICK :
			case REFRESH_CLICK_AND_PULL_DOWN :
				appendClickView();
				break;
		}
	}

	/**
	 * 显示可点击refresh提示
	 */
	private void appendClickView() {
		View refreshView = LayoutInflater.from(act).inflate(
				R.layout.refresh_click, null);
		refreshView.findViewById(R.id.error_content).setOnClickListener(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		act.addContentView(refreshView, p);
	}

	@Override
	public void onClick(View v) {
		// Each tap starts a new task that shows the loading dialog again.
		newInstance(act, url, refreshType, refreshResId).execute(params);
	}

	synchronized void setTaskStatus(int taskStatus) {
		// Once one outcome is recorded, a later timeout or cancel cannot replace it.
		if (this.taskStatus == NOTHING) {
			this.taskStatus = taskStatus;
		}
	}

	private final class TimeoutTask extends TimerTask {

		@Override
		public final void run() {
			RequestTask.this.setTaskStatus(RequestTask.TIMEOUT);
			RequestTask.this.cancel(true);
		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Only the first cancel, while no outcome has been recorded, marks the task CANCEL, shows
		// the hint and cancels the work. The animation is stopped on every call.
		if (taskStatus == NOTHING) {
			setTaskStatus(CANCEL);
			Toast.makeText(act, getPushText(), Toast.LENGTH_SHORT).show();
			cancel(true);
			if (dialog.isShowing())
				dialog.cancel();
		}
		if (animation.isRunning())
			animation.stop();
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (!animation.isRunning())
			animation.start();
	}
}

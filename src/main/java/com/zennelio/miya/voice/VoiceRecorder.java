/*
 * Shared state for voice recording in ChatDetailActivity: it shows the volume dialog, runs a
 * RecordRunnable on a new thread, and keeps the amplitude and the static recordDuration that
 * RecordHandler reads. showDialog has to run before updateVolumeIcon, which draws into the
 * dialog's image, and before RecordHandler's finish step dismisses the dialog.
 */
package com.zennelio.miya.voice;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;

import java.io.File;

public final class VoiceRecorder {


	Handler handler;

	private ImageView volumeImage;

	/**
	 * Last level read by updateVolumeIcon; RecordHandler resets it to 0 on stop.
	 */
	double amplitude = 0;
	private Thread recordThread;

	/** 录音时间 */
	public static float recordDuration=0f;

	Dialog dialog;
	private Runnable recordTask=new RecordRunnable(this);// 录音线程
	Context context;
	ChatDetailActivity activity;
	public VoiceRecorder(ChatDetailActivity activity, Context context, Handler handler){
		this.context=context;
		this.handler = handler;
		this.activity = activity;
	}

	// 显示
	public void showDialog(){
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.my_dialog);
		volumeImage = (ImageView) dialog.findViewById(R.id.dialog_img);
		dialog.show();
	}

	public static void deleteFile(String _filePath)
	{
		File file = new File(_filePath);
		// Missing files are skipped, and the result of delete is not checked.
		if (file.exists())
		{
			file.delete();
		}
	}

	public void startRecordThread(){
		// Each call starts a new thread on the same RecordRunnable instance.
		recordThread = new Thread(recordTask);
		recordThread.start();
	}

	// 改变音量对话框的图标
	public void updateVolumeIcon(){
		// Example: 3000 picks the third icon. A value exactly on a boundary, such as 200 or 2500,
		// matches no branch and leaves the icon as it was.
		if (amplitude < 200) {
			volumeImage.setImageResource(R.drawable.record_animate_01);
		} else if (amplitude > 200 && amplitude < 2500) {
			volumeImage.setImageResource(R.drawable.record_animate_02);
		} else if (amplitude > 2500 && amplitude < 8500) {
			volumeImage.setImageResource(R.drawable.record_animate_03);
		} else if (amplitude > 8500 && amplitude < 20000) {
			volumeImage.setImageResource(R.drawable.record_animate_04);
		} else if (amplitude > 20000) {
			volumeImage.setImageResource(R.drawable.record_animate_05);
		}
	}
}

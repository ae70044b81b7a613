/*
 * Handler that reacts to two message codes from the recording flow. Code 0 ends a recording: it
 * resets the talk button, closes the volume dialog and stops the recorder, then either rejects a
 * recording shorter than 1 or passes 3301 to the recorder's handler. Code 1 redraws the volume
 * icon. All state it touches lives on the VoiceRecorder reached through task.recorder and on its
 * ChatDetailActivity, so the dialog must be shown and mr created before code 0 arrives.
 */
package com.zennelio.miya.voice;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;

import java.io.IOException;

final class RecordHandler extends Handler {
	final RecordRunnable task;

	RecordHandler(RecordRunnable task) {
		this.task = task;
	}

	//Handle 提示用户消息
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		//松开发送

		case 0:
			// Only a recording in progress is moved to finished here; the final state is set again
			// below once the duration check decides.
			if (task.recorder.activity.RECODE_STATE == ChatDetailActivity.RECORD_ING) {
				task.recorder.activity.RECODE_STATE = ChatDetailActivity.RECODE_ED;
			}
			task.recorder.activity.speak.setBackgroundResource(R.drawable.anzhushuohua_bg);
			task.recorder.activity.speak.setTextColor(Color.BLACK);
			task.recorder.activity.speak.setText("按住说话");

			// The duration is copied into the activity before the length check, so it is stored
			// even for a rejected recording.
			task.recorder.activity.mytime = (int) VoiceRecorder.recordDuration;
			if (task.recorder.dialog.isShowing()) {
				task.recorder.dialog.dismiss();
			}
			try {
				task.recorder.activity.mr.stop();
				// Zeroing amplitude sits inside the try, so if stop throws, the old value stays.
				task.recorder.amplitude = 0;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Example: a recordDuration of 0.6 shows the too-short toast and sets RECORD_NO; 1.0
			// or more marks the recording finished and sends 3301.
			if (VoiceRecorder.recordDuration < 1) {
				Toast toast = new Toast(task.recorder.activity);
				LinearLayout linearLayout = new LinearLayout(
						task.recorder.context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setPadding(20, 20, 20, 20);
				// 定义ImageView显示图片
				ImageView imageView = new ImageView(task.recorder.context);
				imageView.setImageResource(R.drawable.voice_to_short);
				// 定义显示的文字
				TextView textView = new TextView(task.recorder.context);
				textView.setText("时间太短   录音失败");
				textView.setTextSize(14);
				textView.setTextColor(Color.WHITE);
				linearLayout.addView(imageView);
				linearLayout.addView(textView);
				linearLayout.setGravity(Gravity.CENTER);
				// 添加背景图片
				linearLayout.setBackgroundResource(R.drawable.record_bg);

				toast.setView(linearLayout);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				task.recorder.activity.RECODE_STATE = ChatDetailActivity.RECORD_NO;
			} else {
				task.recorder.activity.RECODE_STATE = ChatDetailActivity.RECODE_ED;
				task.recorder.handler.sendEmptyMessage(3301);
			}

			break;
		case 1:
			task.recorder.updateVolumeIcon();
			break;
		}
	}
}

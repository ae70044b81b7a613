package com.zennelio.miya.voice;

import com.zennelio.miya.activity.ChatDetailActivity;

/**
 * Runs while the activity is recording: counts recordDuration up, samples the amplitude for the
 * volume icon (message 1), and when the button is released or the time limit is reached posts
 * message 0, which stops the recorder.
 */
final class RecordRunnable implements Runnable {

	/** seconds */
	private static final float MAX_DURATION = 60f;
	private static final int STEP_MILLIS = 200;

	final VoiceRecorder recorder;
	private final RecordHandler handler;

	RecordRunnable(VoiceRecorder recorder) {
		this.recorder = recorder;
		this.handler = new RecordHandler(this);
	}

	@Override
	public void run() {
		VoiceRecorder.recordDuration = 0f;
		ChatDetailActivity activity = recorder.activity;
		while (activity.RECODE_STATE == ChatDetailActivity.RECORD_ING
				&& VoiceRecorder.recordDuration < MAX_DURATION) {
			try {
				Thread.sleep(STEP_MILLIS);
			} catch (InterruptedException e) {
				break;
			}
			VoiceRecorder.recordDuration += STEP_MILLIS / 1000f;
			if (activity.mr != null) {
				recorder.amplitude = activity.mr.getAmplitude();
			}
			handler.sendEmptyMessage(1);
		}
		handler.sendEmptyMessage(0);
	}
}

package com.zennelio.miya.voice;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into an AMR-NB file.
 */
public final class AmrRecorder {

	private final String path;
	private MediaRecorder recorder;

	public AmrRecorder(String path) {
		this.path = path;
	}

	public void start() throws IOException {
		File dir = new File(path).getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			release();
			throw e;
		} catch (RuntimeException e) {
			release();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Ends the recording; calling it again does nothing. Throws when too little was recorded to
	 * make a file.
	 */
	public void stop() throws IOException {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage());
		} finally {
			release();
		}
	}

	/**
	 * Largest amplitude since the last call, 0 to 32767.
	 */
	public int getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		try {
			return recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}

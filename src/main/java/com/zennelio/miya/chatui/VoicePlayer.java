package com.zennelio.miya.chatui;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The one player for voice messages (player) and for the short tone before one (tonePlayer);
 * the chat screen stops and clears both when it goes away.
 */
public final class VoicePlayer {

	public static MediaPlayer player;
	public static MediaPlayer tonePlayer;
	/** file the player plays */
	private static String playing;

	private VoicePlayer() {
	}

	/**
	 * Plays the file, stopping whatever played before; the same file again only stops it.
	 * Returns true when playback started.
	 */
	public static synchronized boolean play(String path,
			MediaPlayer.OnCompletionListener listener) {
		boolean same = path.equals(playing) && player != null
				&& player.isPlaying();
		stop();
		if (same) {
			return false;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IOException e) {
			mediaPlayer.release();
			return false;
		}
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.start();
		player = mediaPlayer;
		playing = path;
		return true;
	}

	public static synchronized void stop() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		playing = null;
	}
}

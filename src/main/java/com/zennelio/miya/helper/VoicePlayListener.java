package com.zennelio.miya.helper;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.chatui.VoicePlayer;

import java.io.File;

/**
 * Click on a voice message (the view's tag is its SendMsg): plays the local copy of the file, and
 * marks a received voice message as heard.
 */
public class VoicePlayListener implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {

	/** sendflag of a received voice message not yet played */
	private static final String UNHEARD = "4";
	private static final String HEARD = "2";
	/** ChatDetailActivity's handler refreshes the list on this message */
	private static final int REFRESH_LIST = 0x444;

	private final ChatDetailActivity activity;

	public VoicePlayListener(ChatDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (!(tag instanceof SendMsg)) {
			return;
		}
		SendMsg msg = (SendMsg) tag;
		File file = localFile(msg.text);
		if (file == null) {
			Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		VoicePlayer.play(file.getPath(), this);
		if (UNHEARD.equals(msg.sendflag)) {
			msg.sendflag = HEARD;
			if (msg.id != null && activity.msgDBManager != null) {
				activity.msgDBManager.updatemsg(msg.id.toString(), HEARD,
						msg.time);
			}
			if (activity.mhandler != null) {
				activity.mhandler.sendEmptyMessage(REFRESH_LIST);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		VoicePlayer.stop();
	}

	/**
	 * The copy in the voice directory (named after the URL's last segment), else the text itself
	 * when it is a local path.
	 */
	private File localFile(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		File dir = activity.getMyApplication().getStorageDir("miya/chat/voice");
		File file = new File(dir, text.substring(text.lastIndexOf('/') + 1));
		if (file.isFile() && file.length() > 0) {
			return file;
		}
		file = new File(text);
		return file.isFile() && file.length() > 0 ? file : null;
	}
}

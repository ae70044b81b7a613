package com.zennelio.miya.uitls.download;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a voice message to localPath in the background; once it is there, a click on the
 * voice view plays it (playListener is attached through handler, on the UI thread). A failed
 * download leaves an empty file, so the next showing of the message tries again.
 */
public class VoiceDownloader implements Runnable {

	private final Handler handler;
	private final String url;
	private final String localPath;
	private final RelativeLayout voiceView;
	private final View.OnClickListener playListener;

	public VoiceDownloader(Handler handler, String url, String localPath, RelativeLayout voiceView,
			View.OnClickListener playListener) {
		this.handler = handler;
		this.url = url;
		this.localPath = localPath;
		this.voiceView = voiceView;
		this.playListener = playListener;
		new Thread(this).start();
	}

	@Override
	public void run() {
		File file = new File(localPath);
		File part = new File(localPath + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			if (!part.renameTo(file)) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					voiceView.setOnClickListener(playListener);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
			part.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}

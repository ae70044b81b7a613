package com.zennelio.miya.uitls.httputil;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Front of the chunked FileUploader for the screens (picture uploads) and of the system download
 * manager for the APK self-update. The uploader's own message codes are turned into the ones the
 * callers' handlers read.
 */
public final class ApkDownloader {

	/** obj is "msgId:percent" */
	public static final int UPDATE_PROGRESS = 0x5a01;
	/** obj is "msgId:success" + local file path, or "msgId:failed" */
	public static final int UPDATE_END = 0x5a02;
	/** obj is the uploaded file's path, or null when the upload failed */
	public static final int FINISHED = 0x5a03;
	/** uploads without a message id: obj is the uploaded file's path */
	public static final int UPLOADED = 1001;
	/** uploads without a message id: the upload failed, obj is null */
	public static final int UPLOAD_FAILED = 1002;

	private static final int MSG_PROGRESS = 983813891;
	private static final int MSG_DONE = 1343891319;
	private static final int MSG_FAILED = 32432891;
	private static final int MSG_CLOSED = 59132891;

	private static final long MIN_FREE_SPACE = 5L * 1024 * 1024;
	private static final String APK_NAME = "miya.apk";

	/** server path of each uploaded local file */
	private static final Map<String, String> uploadedPaths = new ConcurrentHashMap<String, String>();

	private ApkDownloader() {
	}

	public static class Options {
		public boolean zip;
		/** for the whole upload, in milliseconds */
		public long timeout = 2 * 60 * 1000;
		public String miyaId;
		public int width;
		public int height;
	}

	/**
	 * Uploads without a message id; the handler gets UPLOADED with the path, or UPLOAD_FAILED.
	 * Returns null when the file cannot be uploaded.
	 */
	public static String uploadFile(Handler handler, String url, File file,
			Options options) {
		return start(handler, url, file, options, null, file, UPLOADED);
	}

	/**
	 * Uploads the picture of chat message msgId; the handler gets UPDATE_PROGRESS and UPDATE_END.
	 * localFile is the copy the message shows (the uploaded file when null). Returns the message
	 * id, or null when the file cannot be uploaded.
	 */
	public static String uploadFile(Handler handler, String url, File file,
			Options options, Integer msgId, File localFile) {
		return start(handler, url, file, options, msgId,
				localFile == null ? file : localFile, UPDATE_END);
	}

	/**
	 * Uploads a file picked in a web page; the handler gets FINISHED.
	 */
	public static void download(Handler handler, String url, File file,
			Options options) {
		start(handler, url, file, options, null, file, FINISHED);
	}

	/**
	 * Downloads the new APK with the system download manager, which shows the progress and the
	 * finished file in the notification bar.
	 */
	public static void download(Application application, String apkUrl,
			String title) {
		DownloadManager manager = (DownloadManager) application
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(apkUrl));
		request.setTitle(title);
		request.setMimeType("application/vnd.android.package-archive");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		File dir = application
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir != null) {
			new File(dir, APK_NAME).delete();
			request.setDestinationInExternalFilesDir(application,
					Environment.DIRECTORY_DOWNLOADS, APK_NAME);
		}
		manager.enqueue(request);
	}

	public static boolean hasEnoughSpace() {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			dir = Environment.getExternalStorageDirectory();
		} else {
			dir = Environment.getDataDirectory();
		}
		try {
			StatFs stat = new StatFs(dir.getPath());
			return (long) stat.getAvailableBlocks() * stat.getBlockSize() > MIN_FREE_SPACE;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * The server path of a local file uploaded by this class, or null.
	 */
	public static String getUploadedPath(String localPath) {
		return localPath == null ? null : uploadedPaths.get(localPath);
	}

	private static String start(Handler handler, String url, File file,
			Options options, Integer msgId, File localFile, int endWhat) {
		if (file == null || !file.isFile() || file.length() == 0) {
			return null;
		}
		if (options == null) {
			options = new Options();
		}
		UploadRelay relay = new UploadRelay(handler, msgId,
				localFile.getPath(), endWhat);
		FileUploader uploader = new FileUploader(relay, url, file, options);
		uploader.owner = msgId;
		Thread thread = new Thread(uploader, "upload-" + file.getName());
		thread.start();
		return msgId != null ? msgId.toString() : file.getPath();
	}

	/**
	 * Receives FileUploader's messages on the main thread and passes them on in the caller's
	 * form.
	 */
	private static final class UploadRelay extends Handler {
		private final Handler target;
		private final Integer msgId;
		private final String localPath;
		private final int endWhat;
		private boolean ended;

		UploadRelay(Handler target, Integer msgId, String localPath,
				int endWhat) {
			super(Looper.getMainLooper());
			this.target = target;
			this.msgId = msgId;
			this.localPath = localPath;
			this.endWhat = endWhat;
		}

		@Override
		public void handleMessage(Message msg) {
			if (target == null || ended) {
				return;
			}
			Object payload = msg.obj instanceof Object[] ? ((Object[]) msg.obj)[1]
					: null;
			switch (msg.what) {
			case MSG_PROGRESS:
				if (endWhat == UPDATE_END && payload != null) {
					send(UPDATE_PROGRESS, msgId + ":" + payload);
				}
				break;
			case MSG_DONE:
				if (payload instanceof String && ((String) payload).length() > 0) {
					String path = (String) payload;
					uploadedPaths.put(localPath, path);
					end(endWhat == UPDATE_END ? msgId + ":success" + localPath
							: path);
				} else {
					end(null);
				}
				break;
			case MSG_FAILED:
			case MSG_CLOSED:
				end(null);
				break;
			default:
				break;
			}
		}

		private void end(Object obj) {
			ended = true;
			if (endWhat == UPDATE_END) {
				send(UPDATE_END, obj != null ? obj : msgId + ":failed");
			} else if (endWhat == UPLOADED) {
				send(obj != null ? UPLOADED : UPLOAD_FAILED, obj);
			} else {
				send(endWhat, obj);
			}
		}

		private void send(int what, Object obj) {
			Message message = target.obtainMessage(what, obj);
			target.sendMessage(message);
		}
	}
}

/*
 * Uploads one file to an HTTP endpoint in fixed 50 KB chunks on whatever thread runs it, and
 * reports its state through an Android Handler. run() can zip the file first, then builds the list
 * of chunk offsets. It then reads the head chunk, POSTs it with range and metadata headers, and
 * removes it from the list once the server answers 200 with a JSON path. Progress, the last path
 * received and the final outcome go out as Handler messages whose obj carries owner. close() can
 * stop the loop from another thread through the volatile running flag.
 */
package com.zennelio.miya.uitls.httputil;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennelio.miya.uitls.FileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

final class FileUploader implements Closeable, Runnable {

	private File file;
	private String fileType;
	private String uploadUrl;
	private ApkDownloader.Options options;
	private Handler handler;

	/**
	 * Not assigned in this class; whatever value it holds is attached to every message sent.
	 */
	Object owner;
	private String path;
	private int uploadId;
	private int fileLength;
	/**
	 * Seeded lazily with a random value by the first constructor call and shared by all instances,
	 * so successive uploads get distinct base numbers.
	 */
	private static AtomicInteger idCounter;
	/**
	 * Volatile so that a close() on another thread is seen by the upload loop on its next
	 * condition check.
	 */
	private volatile boolean running = true;
	private static final int CHUNK_SIZE = 50 * 1024;

	public FileUploader(Handler handler, String uploadUrl, File file, ApkDownloader.Options options) {
		this.handler = handler;
		this.uploadUrl = uploadUrl;
		this.file = file;
		this.options = options;
		if (idCounter == null) {
			idCounter = new AtomicInteger(new Random().nextInt());
		}
		// Value of the Id header: the next counter value plus the file's hash, sent unchanged with
		// every chunk of this upload.
		uploadId = idCounter.incrementAndGet() + file.hashCode();
	}

	@Override
	public final void run() {
		String name = file.getName();
		// The extension is the text after the last dot, so "song.mp3" gives "mp3"; with no dot,
		// lastIndexOf returns -1 and the whole name is used.
		fileType = name.substring(name.lastIndexOf('.') + 1);

		// When zipping, the upload switches to a sibling "<name>.zip" file and the type becomes,
		// for example, "mp3.zip"; deleteTempFile() removes that zip again.
		if (options.zip) {
			fileType += ".zip";
			File zip = new File(file.getParentFile(), file.getName() + ".zip");
			FileUtil.zip(file, zip);
			file = zip;
		}

		// The length is narrowed to int, so offsets and the Length header are all computed in int.
		fileLength = (int) file.length();
		// A progress of 0 is sent before any chunk is attempted.
		sendMessage(983813891, 0);

		long time = System.currentTimeMillis();
		ByteBuffer chunkBuffer = ByteBuffer.allocate(CHUNK_SIZE);
		// For example, 122880 bytes gives count 2 and surplus 20480, so the offsets are 0, 51200
		// and 102400.
		int count = fileLength / CHUNK_SIZE;
		int surplus = fileLength % CHUNK_SIZE;

		List<Integer> chunksOffset = buildChunkOffsets(count, surplus);

		try {
			int chunkFailed = 0;
			// The loop stops when closed, when options.timeout milliseconds have passed since the
			// start, when every chunk is sent, or after 10 failures in a row; a failed chunk stays
			// at the head and is retried.
			while (running && (System.currentTimeMillis() - time < options.timeout) && chunksOffset.size() > 0
					&& chunkFailed < 10) {

				if (readChunk(chunkBuffer, chunksOffset.get(0))) {
					chunkFailed = 0;
					chunksOffset.remove(0);
					int progress;
					if (chunksOffset.size() == 0) {
						progress = 100;
					} else {
						// Worked for 122880 bytes: after the first chunk, 3 - 2 = 1 chunk is
						// finished, and 1*51200*100/122880 rounds to 42; after the second the
						// result is 83, and the last chunk takes the empty-list branch and reports
						// 100.
						int finished = count + (surplus == 0 ? 0 : 1) - chunksOffset.size();
						progress = Math.round((finished * 1f * CHUNK_SIZE * 100) / fileLength);
					}

					sendMessage(983813891, progress);
				} else {
					chunkFailed++;
					try {
						// Two-second pause before the same chunk is retried; an interrupt only
						// ends the pause early.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		} finally {
			// An empty offset list means every chunk was accepted; a zero-length file has no
			// offsets and reaches this branch at once with path still null, so only owner is sent.
			if (chunksOffset.size() == 0) {
				sendMessage(1343891319, path);
			} else {
				// After close() no failure message is sent here, since close() has already sent
				// its own.
				if (running) {
					sendMessage(32432891, null);
				}
			}
			deleteTempFile();
		}
	}

	private static List<Integer> buildChunkOffsets(int count, int surplus) {
		List<Integer> chunksOffset = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			chunksOffset.add(i * CHUNK_SIZE);
		}

		if (surplus > 0) {
			chunksOffset.add(count * CHUNK_SIZE);
		}
		return chunksOffset;
	}

	private void deleteTempFile() {
		if (options.zip) {
			file.delete();
		}
	}

	private boolean readChunk(ByteBuffer chunkBuffer, int offset) {
		FileInputStream in = null;
		try {
			// The last chunk is shorter: offset 102400 of 122880 bytes gives 20480.
			int chunkLength = fileLength - offset > CHUNK_SIZE ? CHUNK_SIZE : fileLength - offset;
			chunkBuffer.clear();

			try {
				in = new FileInputStream(file);
				// The positional channel read fills the buffer from offset; a fresh stream is
				// opened for each chunk and closed before the network call.
				in.getChannel().read(chunkBuffer, offset);
			} finally {
				FileUtil.closeQuietly(in);
			}

			return uploadChunk(chunkBuffer, chunkLength, offset);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private boolean uploadChunk(ByteBuffer buffer, int length, int offset) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(uploadUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(5000);

			connection.setRequestProperty("Content-Type", "binary/octet-stream");
			// Byte range of this chunk as "start-end" with the end exclusive, for example
			// "51200-102400".
			connection.setRequestProperty("Snipt", offset + "-" + (offset + length));
			connection.setRequestProperty("Type", fileType);
			connection.setRequestProperty("Length", Integer.toString(fileLength));
			connection.setRequestProperty("Id", Integer.toString(uploadId));

			// Optional headers are sent only when set; a height or width of 0 is treated as
			// absent.
			if (options.miyaId != null) {
				connection.setRequestProperty("Miyaid", options.miyaId);
			}
			if (options.height != 0) {
				connection.setRequestProperty("Height", String.valueOf(options.height));
			}
			if (options.width != 0) {
				connection.setRequestProperty("Width", String.valueOf(options.width));
			}

			OutputStream os = connection.getOutputStream();
			// Only the first length bytes of the backing array are written, so stale bytes beyond
			// a short last chunk are never sent.
			os.write(buffer.array(), 0, length);
			os.flush();
			os.close();

			int response = connection.getResponseCode();
			// Any status other than 200 is logged and treated as a failure.
			if (response == HttpURLConnection.HTTP_OK) {
				return parseUploadResponse(connection.getInputStream());
			} else {
				Log.i("upload", "upload error : " + connection.getResponseCode());
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The connection is released on every path, including after a successful parse.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	private boolean parseUploadResponse(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];

		// A single read of at most 1024 bytes is taken as the whole response body.
		int count = in.read(buffer);
		if (count != -1) {
			String resultStr = new String(buffer, 0, count);
			try {
				// Session-timeout responses are passed to the Handler and count as a failed chunk.
				if (HttpUtil.isSessionTimeout(resultStr)) {
					sendMessage(1343891250, resultStr);
				} else {
					JSONObject result = new JSONObject(resultStr);
					// getString throws JSONException when "path" is missing; that is caught below,
					// and the method returns false.
					String path = result.getString("path");
					if (path != null) {
						this.path = path;
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public final void close() {
		// Clearing running ends the upload loop after its current chunk; the temporary zip is
		// deleted here as well as in run()'s finally block.
		running = false;
		sendMessage(59132891, null);
		deleteTempFile();
	}

	private void sendMessage(int what, Object obj) {
		if (handler != null) {
			Message message = new Message();
			message.what = what;
			// A message without a payload carries owner alone; with a payload, obj is an Object[]
			// of owner and the payload.
			if (obj == null) {
				message.obj = owner;
			} else {
				message.obj = new Object[] { owner, obj };
			}
			message.setTarget(handler);
			try {
				message.sendToTarget();
			} catch (Exception e) {
				close();
			}
		}
	}
}

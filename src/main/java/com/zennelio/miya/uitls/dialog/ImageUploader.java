/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection. The text parts from the map
 * are assembled first, and the bitmap is JPEG-compressed into memory. Both are then written,
 * followed by the closing boundary, and the answer body is read back as UTF-8. The finally block
 * disconnects the connection whether the method returns or an IOException propagates.
 */
package com.zennelio.miya.uitls.dialog;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Posts a bitmap as a multipart/form-data upload: one text part per parameter and the picture,
 * JPEG-encoded, in the part "file" under the given file name.
 */
public final class ImageUploader {

	private static final int TIMEOUT = 10000;

	private ImageUploader() {
	}

	/**
	 * Returns the body of the answer (JSON with "path"), or null for a status other than 200.
	 */
	public static String upload(String url, Map<String, String> params,
			Bitmap bitmap, String fileName) throws IOException {
		// A new random UUID per call is the part boundary. It is set in the Content-Type header
		// below and repeated before each part.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			StringBuilder text = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// A parameter whose value is null sends no part at all, not an empty one.
					if (entry.getValue() == null) {
						continue;
					}
					text.append("--").append(boundary).append("\r\n");
					text.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"\r\n");
					text.append("Content-Type: text/plain; charset=UTF-8\r\n");
					text.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
					text.append(entry.getValue()).append("\r\n");
				}
			}
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			// Quality 90 on the 0 to 100 scale. The whole JPEG is held in memory before any bytes
			// go to the connection.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image);

			DataOutputStream out = new DataOutputStream(
					connection.getOutputStream());
			out.write(text.toString().getBytes("UTF-8"));
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\""
					+ fileName + "\"\r\n" + "Content-Type: image/jpeg\r\n\r\n")
					.getBytes("UTF-8"));
			image.writeTo(out);
			// The leading CRLF ends the image data, and the boundary followed by "--" closes the
			// whole body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();

			// Any status other than 200 returns null without reading the body; the finally block
			// still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			// All bytes are collected before decoding. This keeps a multi-byte UTF-8 character
			// that is split across two 4096-byte reads intact.
			return body.toString("UTF-8").trim();
		} finally {
			connection.disconnect();
		}
	}
}

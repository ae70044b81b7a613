/*
 * Writes a bitmap to a file path at full quality (100), creating missing parent directories first
 * and picking the format from the path's ending.
 */
package com.zennelio.miya.uitls;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BitmapSaver {

	private BitmapSaver() {
	}

	/**
	 * Writes bitmap to path, as PNG when the path ends with ".png", else as JPEG.
	 */
	public static void save(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			// The ending is checked in lower case, so "a.PNG" is written as PNG; any other ending,
			// or none, gives JPEG.
			if (path.toLowerCase().endsWith(".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.flush();
		} finally {
			out.close();
		}
	}
}

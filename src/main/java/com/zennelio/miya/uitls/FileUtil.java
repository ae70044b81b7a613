package com.zennelio.miya.uitls;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers; texts are UTF-8.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * The text of file, or null when it cannot be read.
	 */
	public static String readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Writes text to file, replacing it; the parent directories are created.
	 */
	public static void writeFile(String text, File file) {
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}

	public static void copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File parent = to.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Deletes file, or a directory with all it holds.
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Writes a zip archive holding file to zipFile.
	 */
	public static void zip(File file, File zipFile) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(zipFile);
			zip(file, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Writes a zip archive holding file to out, which stays open.
	 */
	public static void zip(File file, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		InputStream in = new FileInputStream(file);
		try {
			zip.putNextEntry(new ZipEntry(file.getName()));
			copy(in, zip);
			zip.closeEntry();
			zip.finish();
		} finally {
			closeQuietly(in);
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}

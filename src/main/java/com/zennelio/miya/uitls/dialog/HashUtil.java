/*
 * Turns a byte array into a 32-character lower-case hex MD5 digest string. If MD5 is unavailable,
 * it returns the array's hash code as decimal text instead.
 */
package com.zennelio.miya.uitls.dialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

	private HashUtil() {
	}

	/**
	 * Lower-case hex MD5 of the bytes (32 characters), used as a cache file name.
	 */
	public static String hash(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xFF stops a negative byte from sign-extending: byte -1 gives "ff",
				// not "ffffffff". A value below 16, such as 0x0a, gives "a", which the next step
				// pads to "0a".
				String h = Integer.toHexString(0xFF & b);
				if (h.length() == 1) {
					hex.append('0');
				}
				hex.append(h);
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(java.util.Arrays.hashCode(data));
		}
	}
}

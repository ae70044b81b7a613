package com.zennelio.miya.uitls.time;

import java.util.Date;

public final class DateParseUtil {

	private DateParseUtil() {
	}

	/**
	 * Date of an epoch time given as text, in millis when millis is true, else in seconds.
	 */
	public static Date parse(String time, boolean millis) {
		long value = Long.parseLong(time.trim());
		return new Date(millis ? value : value * 1000);
	}
}

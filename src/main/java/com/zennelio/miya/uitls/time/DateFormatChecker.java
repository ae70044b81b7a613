package com.zennelio.miya.uitls.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public final class DateFormatChecker {

	private DateFormatChecker() {
	}

	/**
	 * Whether the whole of date is a real date in pattern, e.g. "2015-02-28" for "yyyy-MM-dd".
	 */
	public static boolean isValidDate(String date, String pattern) {
		if (date == null) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		return format.parse(date, position) != null && position.getIndex() == date.length();
	}
}

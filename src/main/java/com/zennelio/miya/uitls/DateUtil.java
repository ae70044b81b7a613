package com.zennelio.miya.uitls;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date texts, and checks of a due date or a birthday against today.
 */
public final class DateUtil {

	/**
	 * A pregnancy lasts 280 days (40 weeks) up to the due date.
	 */
	private static final int PREGNANCY_DAYS = 280;

	private static final long DAY = 24L * 60 * 60 * 1000;

	private DateUtil() {
	}

	/**
	 * "yyyy-MM-dd" of epoch millis.
	 */
	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	/**
	 * Time of a message or event from epoch millis: "HH:mm" today, "MM-dd" earlier this year,
	 * otherwise "yyyy-MM-dd".
	 */
	public static String formatTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		String pattern;
		if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd";
		} else if (now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern).format(time.getTime());
	}

	/**
	 * State text of a due date given in epoch seconds: "怀孕N周" before it, "宝宝今天出生" on it,
	 * "宝宝N天", "宝宝N个月" or "宝宝N岁M个月" after it.
	 */
	public static String formatTimestamp(long expectedSeconds) {
		long days = daysFromToday(new Date(expectedSeconds * 1000));
		if (days > 0) {
			long week = (PREGNANCY_DAYS - days) / 7 + 1;
			return "怀孕" + Math.max(1, week) + "周";
		}
		long age = -days;
		if (age == 0) {
			return "宝宝今天出生";
		}
		if (age < 30) {
			return "宝宝" + age + "天";
		}
		if (age < 365) {
			return "宝宝" + age / 30 + "个月";
		}
		return "宝宝" + age / 365 + "岁" + (age % 365) / 30 + "个月";
	}

	/**
	 * Whether date can be the due date of a current pregnancy: after today and at most 280 days
	 * ahead.
	 */
	public static boolean isPregnant(Date date) {
		long days = daysFromToday(date);
		return days > 0 && days <= PREGNANCY_DAYS;
	}

	/**
	 * Whether date can be a birthday: today or earlier.
	 */
	public static boolean isBorn(Date date) {
		return daysFromToday(date) <= 0;
	}

	/**
	 * Whole days from the start of today to the start of date's day.
	 */
	private static long daysFromToday(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		return Math.round((startOfDay(day) - startOfDay(Calendar.getInstance())) / (double) DAY);
	}

	private static long startOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}

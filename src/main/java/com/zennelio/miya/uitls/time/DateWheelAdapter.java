package com.zennelio.miya.uitls.time;

import android.app.Activity;

import java.util.Calendar;

/**
 * Years offered by the date wheels: from 60 years back to next year, so both birthdays and due
 * dates can be picked.
 */
public class DateWheelAdapter {

	private final Activity activity;

	public DateWheelAdapter(Activity activity) {
		this.activity = activity;
	}

	public int[] getItems() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int[] years = new int[62];
		for (int i = 0; i < years.length; i++) {
			years[i] = year - 60 + i;
		}
		return years;
	}
}

package com.zennelio.miya.uitls.time;

import android.view.View;
import android.widget.NumberPicker;

import com.zennelio.miya.activity.R;

import java.util.Calendar;

/**
 * Date picker made of the year, month and day wheels (NumberPicker) of a timepicker view.
 */
public class WheelMain {

	/**
	 * Years the year wheel offers (DateWheelAdapter.getItems()); when unset, the selected year
	 * is offered alone.
	 */
	public int[] adapter;

	private final NumberPicker yearWheel;
	private final NumberPicker monthWheel;
	private final NumberPicker dayWheel;

	public WheelMain(View view) {
		yearWheel = (NumberPicker) view.findViewById(R.id.year);
		monthWheel = (NumberPicker) view.findViewById(R.id.month);
		dayWheel = (NumberPicker) view.findViewById(R.id.day);
		NumberPicker.OnValueChangeListener dayRange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		yearWheel.setOnValueChangedListener(dayRange);
		monthWheel.setOnValueChangedListener(dayRange);
	}

	/**
	 * Shows the date; month is 0-based as in Calendar.
	 */
	public void setDate(int year, int month, int day) {
		int min = year;
		int max = year;
		if (adapter != null && adapter.length > 0) {
			min = Math.min(adapter[0], year);
			max = Math.max(adapter[adapter.length - 1], year);
		}
		yearWheel.setMinValue(min);
		yearWheel.setMaxValue(max);
		yearWheel.setValue(year);
		monthWheel.setMinValue(1);
		monthWheel.setMaxValue(12);
		monthWheel.setValue(month + 1);
		updateDays();
		dayWheel.setValue(day);
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(yearWheel.getValue(), monthWheel.getValue() - 1, 1);
		dayWheel.setMinValue(1);
		dayWheel.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The shown date as "yyyy-MM-dd".
	 */
	public String getSelectedDate() {
		return String.format("%04d-%02d-%02d", yearWheel.getValue(), monthWheel.getValue(), dayWheel.getValue());
	}
}

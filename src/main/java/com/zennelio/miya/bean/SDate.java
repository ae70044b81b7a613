package com.zennelio.miya.bean;

/**
 * Calendar cell of the sign-in page.
 */
public class SDate {

	public String date;

	public String time;

	public boolean sign;
}

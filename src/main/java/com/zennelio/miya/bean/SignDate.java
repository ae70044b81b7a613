package com.zennelio.miya.bean;

/**
 * Signed days (epoch millis) and the sign-in total.
 */
public class SignDate {

	public long[] days;

	public int total;
}

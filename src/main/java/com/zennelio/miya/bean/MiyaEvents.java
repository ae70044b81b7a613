package com.zennelio.miya.bean;

/**
 * Events of one day.
 */
public class MiyaEvents {

	public String day;

	public MiyaEvent[] dataList;
}

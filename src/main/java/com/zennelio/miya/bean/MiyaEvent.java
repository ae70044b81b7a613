/*
 * Serializable event holder whose natural order is ascending id, so a sorted list puts the lowest
 * id first.
 */
package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * Event or ad item; events sort by id, oldest first.
 */
public class MiyaEvent implements Serializable, Comparable<MiyaEvent> {

	private static final long serialVersionUID = 1L;

	public Integer id;

	public String title;

	public String desc;

	public String content;

	public String pic;

	public String pic1;

	public String url;

	public String type;

	public int state;

	public String time;

	public String activityTime;

	@Override
	public int compareTo(MiyaEvent other) {
		int a = id == null ? 0 : id.intValue();
		int b = other.id == null ? 0 : other.id.intValue();
		// A three-way comparison cannot overflow as a - b would, e.g. a = Integer.MIN_VALUE, b =
		// 1.
		return a < b ? -1 : (a == b ? 0 : 1);
	}
}

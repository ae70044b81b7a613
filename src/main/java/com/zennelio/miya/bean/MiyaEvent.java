package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * Event or ad item.
 */
public class MiyaEvent implements Serializable {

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
}

package com.zennelio.miya.bean;

/**
 * Mall order.
 */
public class Order {

	public String id;

	public String status;

	public String mibi;
	// epoch millis
	public String createTime;

	public Store[] items;
}

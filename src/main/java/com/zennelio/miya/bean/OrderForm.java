package com.zennelio.miya.bean;

/**
 * Reply of an order submit: status, reason and the order.
 */
public class OrderForm {

	public String status;

	public String reason;

	public Order order;
}

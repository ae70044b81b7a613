/*
 * Serializable delivery address: an id, receiver, phone, address text, identify string and an int
 * flag.
 */
package com.zennelio.miya.bean.shoppingBean;

import java.io.Serializable;

/**
 * Delivery address of a goods order.
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer id;

	public String receiver;

	public String phone;

	public String address;

	public String identify;

	public int flag;
}

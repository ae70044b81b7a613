/*
 * Mall delivery address kept in public fields, Serializable with a fixed serialVersionUID of 1.
 */
package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * Delivery address of the mall.
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer id;

	public String name;

	public String phone;

	public String address;

	public String city;

	public String identify;

	public int flag;
}

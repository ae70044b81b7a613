/*
 * Mall item holder whose props reuse storeitem.prop, the type that order lines send.
 */
package com.zennelio.miya.bean;

/**
 * Mall item.
 */
public class Store {

	public Integer id;

	public String name;

	public int mibi;

	public int number;

	public String pic;

	public storeitem.prop[] props;
}

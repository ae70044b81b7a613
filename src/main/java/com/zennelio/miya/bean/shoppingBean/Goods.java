package com.zennelio.miya.bean.shoppingBean;

import java.io.Serializable;

/**
 * One commodity of a goods order.
 */
public class Goods implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;

	public int count;

	public String price;
}

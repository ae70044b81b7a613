/*
 * Reply holder that pairs an int status with a GoodsOrderInfo.
 */
package com.zennelio.miya.bean.shoppingBean;

public class GoodsOrder {

	public int status;

	public GoodsOrderInfo result;
}

/*
 * Reply holder: an int status and a nested result with an order id and a reason.
 */
package com.zennelio.miya.bean.shoppingBean;

public class CreateOrder {

	public int status;

	public Result result;

	public static class Result {

		public String orderid;

		public String reason;
	}
}

package com.zennelio.miya.bean.shoppingBean;

public class PayOrder {

	public int status;

	public Result result;

	public static class Result {

		// charge JSON handed to the payment screen
		public String charge;

		public String reason;
	}
}

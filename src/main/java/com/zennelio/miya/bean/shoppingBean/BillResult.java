/*
 * Reply holder: an int status and a nested result carrying only a reason.
 */
package com.zennelio.miya.bean.shoppingBean;

public class BillResult {

	public int status;

	public Result result;

	public static class Result {

		public String reason;
	}
}

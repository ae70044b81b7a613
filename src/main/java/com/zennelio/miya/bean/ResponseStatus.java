package com.zennelio.miya.bean;

/**
 * Generic {status, reason} reply of diary, comment and order actions.
 */
public class ResponseStatus {

	String status;

	String reason;

	public String getStatus() {
		return status;
	}

	public String getReason() {
		return reason;
	}
}

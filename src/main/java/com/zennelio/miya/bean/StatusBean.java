/*
 * Status and reason are read only through getters and have no setters, while users is a public
 * array.
 */
package com.zennelio.miya.bean;

/**
 * Generic {status, reason} reply.
 */
public class StatusBean {

	String status;

	String reason;

	public String[] users;

	public String getStatus() {
		return status;
	}

	public String getReason() {
		return reason;
	}
}

/*
 * Holds a single status string and nothing else.
 */
package com.zennelio.miya.bean;

public class SignResult {

	public String status;
}

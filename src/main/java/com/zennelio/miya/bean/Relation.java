/*
 * Holds three strings: relative, group name and last login.
 */
package com.zennelio.miya.bean;

public class Relation {

	public String relative;

	public String groupname;

	public String lastLogin;
}

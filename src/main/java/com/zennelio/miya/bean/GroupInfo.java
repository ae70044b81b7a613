/*
 * Group category whose id and display name are public fields with getters; GroupTypeAdapter shows
 * the name.
 */
package com.zennelio.miya.bean;

/**
 * Group type (category).
 */
public class GroupInfo implements java.io.Serializable {

	public String gtypeid;

	public String gtypename;

	public String getGtypeid() {
		return gtypeid;
	}

	public String getGtypename() {
		return gtypename;
	}
}

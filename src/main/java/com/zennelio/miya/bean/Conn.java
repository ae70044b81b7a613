/*
 * Fields of a socket connect packet, written only through setters. action carries the project's
 * Property annotation with "#".
 */
package com.zennelio.miya.bean;

import com.zennelio.miya.uitls.pojo.Property;

/**
 * Socket connect packet.
 */
public class Conn {

	@Property("#")
	String action;
	String user;
	String id;
	String version;

	public void setAction(String action) {
		this.action = action;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}

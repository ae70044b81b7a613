/*
 * Fields of a socket authentication packet, written only through setters. action carries the
 * project's Property annotation with "#", and d holds the device id.
 */
package com.zennelio.miya.bean;

import com.zennelio.miya.uitls.pojo.Property;

/**
 * Socket auth packet.
 */
public class Auth {

	@Property("#")
	String action;
	String id;
	String pass;
	String ssl;
	// device id
	String d;
	boolean autoLogin;

	public void setAction(String action) {
		this.action = action;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setSsl(String ssl) {
		this.ssl = ssl;
	}

	public void setD(String d) {
		this.d = d;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
}

package com.zennelio.miya.bean;

/**
 * Reply of find1.htm: status and the user.
 */
public class Results {

	int status;

	Users user;

	public int getStatus() {
		return status;
	}

	public Users getUser() {
		return user;
	}
}

/*
 * Plain holder for one phone-book contact: display name, phone number, Miya id and a type code. It
 * has getters and setters only, with no checks on any value.
 */
package com.zennelio.miya.activity.commbook;

/**
 * Phone-book contact; type 1 = already a friend, 2 = registered but not a friend.
 */
public class Contact {

	private String name;
	private String phoneNumber;
	private String miyaid;
	private int type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getMiyaid() {
		return miyaid;
	}

	public void setMiyaid(String miyaid) {
		this.miyaid = miyaid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

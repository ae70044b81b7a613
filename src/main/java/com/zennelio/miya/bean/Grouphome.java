package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * Group list item (recommended, hot and city group lists).
 */
public class Grouphome implements Serializable {

	private static final long serialVersionUID = 1L;

	String groupids;
	String groupname;
	String pic;
	String signature;
	String members;
	String totalmembers;

	public String area;
	// 1 when the current user is in the group
	public int inGroup;

	public String getGroupids() {
		return groupids;
	}

	public String getGroupname() {
		return groupname;
	}

	public String getPic() {
		return pic;
	}

	public String getSignature() {
		return signature;
	}

	public String getMembers() {
		return members;
	}

	public String getTotalmembers() {
		return totalmembers;
	}
}

package com.zennelio.miya.bean;

/**
 * Real-name verification record.
 */
public class ApplayServiceBean {

	public String realname;

	public String idcard;
	// front and back picture urls, comma-joined
	public String idcardpic;

	public int checkstateVal;
}

/*
 * User list row whose fields are package-private behind accessors, with titles public. miyaid,
 * nickname, pic, checkflag and friend also have setters, so these can change on a row after it is
 * built; signature and week are read-only.
 */
package com.zennelio.miya.bean;

/**
 * User row of the add-friends, same-city and same-week lists.
 */
public class SelectUsers {

	String miyaid;
	String nickname;
	String pic;
	String signature;
	int week;
	/**
	 * False on a fresh row, so nothing starts checked until setCheckflag(true).
	 */
	boolean checkflag;
	boolean friend;

	public Title titles;

	public String getMiyaid() {
		return miyaid;
	}

	public void setMiyaid(String miyaid) {
		this.miyaid = miyaid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getSignature() {
		return signature;
	}

	public int getWeek() {
		return week;
	}

	public boolean isCheckflag() {
		return checkflag;
	}

	public void setCheckflag(boolean checkflag) {
		this.checkflag = checkflag;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}
}

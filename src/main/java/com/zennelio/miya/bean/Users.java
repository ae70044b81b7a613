/*
 * One profile type serves both as an in-memory object and, through the xUtils annotations, as a
 * row of table userinfo. Only the @Column fields are stored; every @Transient field (fans,
 * friends, session token, title, group types and lists, flags) exists only in memory and comes
 * back empty when the row is read again. Most stored fields are private with getters, and only
 * miyaid, nickname, password and pic have setters.
 */
package com.zennelio.miya.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user profile; the logged-in user is kept as the single row of table userinfo.
 */
@Table(name = "userinfo")
public class Users implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id(column = "id")
	private int id;

	@Column(column = "miyaid")
	private String miyaid;

	@Column(column = "nickname")
	private String nickname;

	@Column(column = "password")
	private String password;

	@Column(column = "phone")
	private String phone;

	@Column(column = "pic")
	private String pic;

	// epoch millis
	@Column(column = "registrationtime")
	private String registrationtime;

	@Column(column = "area")
	private String area;

	@Column(column = "signature")
	private String signature;

	@Column(column = "birthday")
	private String birthday;

	@Column(column = "sex")
	private String sex;

	@Column(column = "expected")
	private String expected;

	// comma-separated picture urls
	@Column(column = "photos")
	private String photos;

	// "1" normal
	@Column(column = "status")
	private String status;

	@Transient
	private String fans;

	@Transient
	private String friends;

	/**
	 * Not stored, so it is lost once the object is read back from userinfo.
	 */
	@Transient
	public String sessionToken;

	@Transient
	public Title titles;

	@Transient
	public String diary;

	@Transient
	public String birth;

	@Transient
	public boolean disabled;

	// bit 1: sameexpected groups, bit 2: samecity groups
	@Transient
	public int commendgroup;

	@Transient
	public NamedBean gtype1;

	@Transient
	public NamedBean gtype2;

	@Transient
	public ArrayList<Grouphome> samecity;

	@Transient
	public ArrayList<Grouphome> sameexpected;

	@Transient
	public ArrayList<Grouphome> babyx;

	@Transient
	public int useridentityId;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPhone() {
		return phone;
	}

	public String getArea() {
		return area;
	}

	public String getSignature() {
		return signature;
	}

	public String getExpected() {
		return expected;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getSex() {
		return sex;
	}

	public String getPhotos() {
		return photos;
	}

	public String getFans() {
		return fans;
	}

	public String getFriends() {
		return friends;
	}

	public String getRegistrationtime() {
		return registrationtime;
	}

	public String getStatus() {
		return status;
	}
}

/*
 * Serializable record shared by a member and a group. For a member it holds id, nickname,
 * signature, avatar, due date, pregnancy date and age. For a group it holds name, picture, type
 * and type name, area, creator, member strings, group ids and creation time. Every package-private
 * field has a plain getter and setter. The public fields diary, status, statusTitle and groupStat
 * have no accessors and are read directly. Every value is a string, counts included, except
 * status, which is an int.
 */
package com.zennelio.miya.bean;

import com.zennelio.miya.uitls.pojo.Property;

import java.io.Serializable;

public class GroupUsers implements Serializable {
	/**
	 * 成员实体Bean
	 */
	private static final long serialVersionUID = 1L;
	
	//用户标示
	String miyaid;
	String groupname;
	//用户的个性化签名
	String signature;
	//用户头像
	String photos;
    //群组头像
	String pic;
	//预产期 用户
	String expected;
	//群类型
	String gtype;
	//群类型
	String gtypename;
	/**
	 * The field carries the Property name ctime, not its own name, so renaming the field leaves
	 * ctime unchanged.
	 */
	@Property("ctime")
	String creattime;
	//所在区域
	String area;
	//群主
	String creater;
	//群成员
	String members;
	//群id
	String groupids;
	//半年圈群的总成员
	String totalmembers;
	//用户的昵称（用户名）
	String nickname;
	//孕 日期
	String gestationdate;
	//妈妈的年龄
	String age;
	
	/**
	 * Public with no accessor, like status, statusTitle and groupStat below.
	 */
	public String diary;
	//加入状态（1、审核通过 -1、拒绝 0 待审核）
	public int status;
	//加入状态title
	public String statusTitle;
	/*
	 * 群状态：0、删除 1、保存 2、发布 
	 */
	public String groupStat;
	
	public String getGtypename() {
		return gtypename;
	}
	public void setGtypename(String gtypename) {
		this.gtypename = gtypename;
	}
	
	public String getPhotos() {
		return photos;
	}
	public void setPhotos(String photos) {
		this.photos = photos;
	}
	public String getGroupids() {
		return groupids;
	}
	public void setGroupids(String groupids) {
		this.groupids = groupids;
	}
	/**
	 * Returns the value held under the ctime name.
	 */
	public String getCreattime() {
		return creattime;
	}
	public void setCreattime(String creattime) {
		this.creattime = creattime;
	}

	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getGestationdate() {
		return gestationdate;
	}
	public void setGestationdate(String gestationdate) {
		this.gestationdate = gestationdate;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getExpected() {
		return expected;
	}
	public void setExpected(String expected) {
		this.expected = expected;
	}
	public String getMiyaid() {
		return miyaid;
	}
	public void setMiyaid(String miyaid) {
		this.miyaid = miyaid;
	}
	public String getGroupname() {
		return groupname;
	}
	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getGtype() {
		return gtype;
	}
	public void setGtype(String gtype) {
		this.gtype = gtype;
	}
	public String getArea() {
		return area;
	}
	public void setArea(String area) {
		this.area = area;
	}
	public String getCreater() {
		return creater;
	}
	public void setCreater(String creater) {
		this.creater = creater;
	}
	public String getMembers() {
		return members;
	}
	public void setMembers(String members) {
		this.members = members;
	}
	/**
	 * Kept as a string, so callers must parse it before doing arithmetic.
	 */
	public String getTotalmembers() {
		return totalmembers;
	}
	public void setTotalmembers(String totalmembers) {
		this.totalmembers = totalmembers;
	}
	
}

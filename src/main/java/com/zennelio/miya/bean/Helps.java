/*
 * Serializable help-request record. It holds the asker's identity and avatar, the question and
 * whether it is public, the creation time, the diary it belongs to and the users who replied. It
 * also keeps two string fields built from those users.
 */
package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * 求助帮助实体
 */
public class Helps implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int id;
	
	public int diaryid;
	
	public String nickname;
	
	public String birth;  //年龄
	
	public String type;
	
	/**
	 * 妈妈圈主人的userpic
	 */
	public String userpic;
	
	/**
	 * 提问者的头像
	 */
	public String pic;
	
	
	public String miyaid;
	
	public String question;
	/**
	 * 提问是否公开
	 */
	public String publicFlag;
	
	public int flag;
	
	public String createTime;
	
	public String helpUsersStr;
	
	public String helpUsersStrEnd;
	
	/**
	 * 回复你的人们
	 */
	public Users[] helpusers;
	
	public String birthday;	//生日
}

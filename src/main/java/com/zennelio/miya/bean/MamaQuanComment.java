/*
 * Serializable comment on a post: commenter, text and the id and nickname of the reply target.
 * Time is kept both as a number and as a string.
 */
package com.zennelio.miya.bean;

import java.io.Serializable;

public class MamaQuanComment implements Serializable{
	
	/**
	 * 评论实体Bean
	 */
	private static final long serialVersionUID = 1L;
    //评论id
	public int id;
	public long createTime;
	//评论的具体内容
	public String content;
	//评论名字
	public String nickname;
	//被评论者id
	public String toId;
	// 被评论者昵称
	public String toNickname;
	public String pic;
	public boolean upComments;	
	public String miyaid;
	public String publishTime;
}

package com.zennelio.miya.bean;

import java.io.Serializable;

public class MamaQuanDetail implements Serializable {
	/**
	 * 妈妈圈实体Bean
	 */
	private static final long serialVersionUID = 1L;
	
	public String userpic;
	
	//用户的昵称（用户名）
	public String nickname;
	
	//帖子的id标示
	public int id;
	
	//帖子内容
	public String content;
	//推荐帖子
	public boolean range;
	public String groupId;
	//赞状态
	public boolean praised;
	//多图
	public String photos;
	//帖子创建的时间
	public long createTime;
	public String publishTime;
	//赞人数
	public int praiseNumber;
	//评论人数
	public int commentNumber;
	//评论人的array数组;
	public MamaQuanComment[] comments;
	/**
	 * GroupUsers, Title and ArgueUser must all be Serializable for this class to serialize.
	 */
	public GroupUsers createGroup;
	//人家的期产期
	public String birth;
	
	public Title titles;
	//分享的url
	public String url;
	//被评论的人
	public ArgueUser[] praises;
	//引用编号
	public Integer refId;
	//引用内容
	public ArgueUser ref;
	//引用个数
	public int refNumber;
	//用户标示
	public String miyaid;

}

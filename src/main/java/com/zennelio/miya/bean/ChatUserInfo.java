package com.zennelio.miya.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Cached nickname and avatar of a chat partner (type 0 = user, 1 = group); a row of chat_user_info.
 */
@Table(name = "chat_user_info")
public class ChatUserInfo {

	@Id(column = "id")
	public int id;

	@Column(column = "miyaid")
	public String miyaid;

	@Column(column = "nickName")
	public String nickName;

	@Column(column = "userPic")
	public String userPic;

	@Column(column = "remark")
	public String remark;

	@Column(column = "type")
	public int type;

	public ChatUserInfo() {
	}

	public ChatUserInfo(String nickName, String userPic) {
		this.nickName = nickName;
		this.userPic = userPic;
	}
}

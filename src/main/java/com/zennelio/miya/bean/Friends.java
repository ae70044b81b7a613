/*
 * Conversation-list or contact entry mapped by xUtils DbUtils to the friendsinfo table. Fields
 * with Column annotations are stored; the Transient ones (gid, userid, checkflag, friend, titles)
 * live only in memory. fromJson parses server JSON through JsonUtil and appends the results to a
 * caller's list rather than replacing it.
 */
package com.zennelio.miya.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Conversation-list or contact entry (user, group or event); a row of table friendsinfo.
 */
@Table(name = "friendsinfo")
public class Friends implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key column id, handled by DbUtils through the Id annotation.
	 */
	@Id(column = "id")
	public int id;

	@Column(column = "miyaid")
	public String miyaid;

	// owner of the row
	@Column(column = "usermiyaid")
	public String usermiyaid;

	@Column(column = "nickname")
	public String nickname;

	@Column(column = "phone")
	public String phone;

	@Column(column = "pic")
	public String pic;

	@Column(column = "flag")
	public String flag;

	@Column(column = "msgtype")
	public String msgtype;

	@Column(column = "msgtext")
	public String msgtext;

	@Column(column = "msgtime")
	public String msgtime;

	// unread count
	@Column(column = "count")
	public String count;

	@Column(column = "groupid")
	public String groupid;

	@Column(column = "action")
	public String action;

	/**
	 * The stored column name is spelled "sendfalg"; renaming it in the annotation would map the
	 * field to a different column.
	 */
	@Column(column = "sendfalg")
	public String sendfalg;

	/**
	 * Transient fields are never written to or read from the table.
	 */
	@Transient
	public String gid;

	@Transient
	public String userid;

	@Transient
	public boolean checkflag;

	@Transient
	public boolean friend;

	@Transient
	public Title titles;

	/**
	 * Adds the entries of json (an array or a single object) to out.
	 */
	public static void fromJson(String json, List<Friends> out, Class<Friends> cls) {
		// Null input adds nothing and leaves out unchanged.
		if (json == null) {
			return;
		}
		// Leading whitespace is ignored; a JSON array appends all parsed entries after any already
		// in out.
		if (json.trim().startsWith("[")) {
			out.addAll(JsonUtil.parseList(json, cls));
		} else {
			// Anything else is read as one object, and a null result is not added.
			Friends friends = JsonUtil.fromJson(json, cls);
			if (friends != null) {
				out.add(friends);
			}
		}
	}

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

	public void setAction(String action) {
		this.action = action;
	}

	public void setMsgtext(String msgtext) {
		this.msgtext = msgtext;
	}

	public void setMsgtime(String msgtime) {
		this.msgtime = msgtime;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public void setUsermiyaid(String usermiyaid) {
		this.usermiyaid = usermiyaid;
	}
}

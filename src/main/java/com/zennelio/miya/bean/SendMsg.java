package com.zennelio.miya.bean;

import android.text.TextUtils;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.Serializable;

/**
 * Chat message (msg for single chats, gmsg for groups); a row of table msg.
 */
@Table(name = "msg")
public class SendMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id(column = "id")
	public Integer id;

	@Column(column = "action")
	public String action;

	@Column(column = "fromid")
	public String fromid;

	@Column(column = "text")
	public String text;

	@Column(column = "msgid")
	public String msgid;

	@Column(column = "toid")
	public String toid;

	// 1 text, 2 voice, 3 picture, 4 report, 9 picture-and-text, 10 click message
	@Column(column = "type")
	public int type;

	@Column(column = "userid")
	public String userid;

	// epoch millis
	@Column(column = "time")
	public long time;

	@Column(column = "lv")
	public String lv;

	@Column(column = "sid")
	public String sid;

	@Column(column = "gid")
	public String gid;

	// 1 sending, 2 sent, 3 failed, 4 voice not yet played
	@Column(column = "sendflag")
	public String sendflag;

	@Column(column = "nickName")
	public String nickName;

	@Column(column = "userPic")
	public String userPic;

	@Column(column = "remark")
	public String remark;

	// voice length in seconds
	@Transient
	public int seconds;

	// time of the last send attempt
	@Transient
	public long sendTime;

	public String getAction() {
		return action;
	}

	public String getFromid() {
		return fromid;
	}

	public String getText() {
		return text;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	/**
	 * Short preview of a message of the given type, or null when the type shows nothing.
	 */
	public static String getShowContent(String type, String text) {
		if (TextUtils.isEmpty(type)) {
			return null;
		}
		switch (Integer.parseInt(type)) {
		case 1:
			return text;
		case 2:
			return "[语音]";
		case 3:
			return "[图片]";
		case 4:
			return "[用户举报消息]";
		case 9:
			DataStructure data = JsonUtil.fromJson(text, DataStructure.class);
			if (data == null) {
				return null;
			}
			return TextUtils.isEmpty(data.title) ? data.content : data.title;
		case 10:
			DataMsgClick click = JsonUtil.fromJson(text, DataMsgClick.class);
			if (click != null && click.type == 1) {
				return click.msgContent;
			}
			return null;
		default:
			return null;
		}
	}
}

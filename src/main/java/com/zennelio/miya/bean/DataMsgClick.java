/*
 * Serializable push-message record holding the message type, the target user id and the text, so
 * it can be passed between components.
 */
package com.zennelio.miya.bean;

import java.io.Serializable;

public class DataMsgClick implements Serializable{


	/**
	 * 推送消息的实体bean
	 * 使用serializable传值
	 */
	private static final long serialVersionUID = 1L;
	
	public int type;
	
	public String tarGetId;//miyaId

	public String msgContent;//消息文本
}

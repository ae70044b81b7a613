/*
 * Serializable record of the picture and ad fields the server returns at app start; type 1 shows
 * it, 0 hides it.
 */
package com.zennelio.miya.bean;

import java.io.Serializable;

public class DataStructure implements Serializable{

	/**
	 * 启动app后服务器返回的数据封装图片
	 */
	private static final long serialVersionUID = 1L;
	
	public String pic;
	//广告链接
	public String url;
	//广告说明
	public String content;
	//广告标题
	public String title;
	//是否显示condition 1显示0不显示
	public int type;
	
}

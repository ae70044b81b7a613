/*
 * Timeline entry with title, picture, notice, content and date, plus labels and enable flags for
 * the previous and next buttons.
 */
package com.zennelio.miya.bean;

/**
 * 时光轴实体bean
 */
public class Knowledge {
	
	//标题
	public String title;
	//标题图片
	public String pic;
	
	public String notify;
	
	public String content;
	
	//知识日期
	public String today;
	//今日宝贝、上个、下个 是否可选
	public String birth;
	public String pretext;
	public boolean pre;
	public String nexttext;
	public boolean next;
}

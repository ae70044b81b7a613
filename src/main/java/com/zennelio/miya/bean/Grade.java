/*
 * Plain record of a level, with its number, type and display name.
 */
package com.zennelio.miya.bean;

/**
 * 冒泡等级实体类
 */
public class Grade {
	
	//等级
	public Integer level;
	
	public String type;
	
	public String name;
}

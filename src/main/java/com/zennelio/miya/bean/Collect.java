/*
 * Plain holder for a collected item's id, picture, type, content, description and key.
 */
package com.zennelio.miya.bean;

public class Collect {
	
	public Integer id;
	
	public String pic;
	
	public String type;
	
	public String content;
	
	public String desc;
	
	public String key;
}

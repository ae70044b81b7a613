/*
 * Serializable product record with id, name, images, price in mibi, stock, sales and description.
 * It also holds an array of Props, each describing one attribute with its own type, group name,
 * price string, values, photos and single photo name.
 */
package com.zennelio.miya.bean;

import java.io.Serializable;

public class GoodsDetail implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public int id;

	public String name;

	//商品属性
	public Props[] props;

	public static class Props implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public String type;
		
		public String groupname;
		
		public String mibis;
		
		public int id;
		
		public String values;
		
		// 多张照片
		public String photos;
		// 一张照片
		public String name;
	}
	
	
	//商品图片
	public String pic;
	
	//商品多张图片
	public String photos;
	
	//觅币
	public int mibi;
	
	//库存
	public int inventory;
	
	//销量
	public int sales;
	
	//描述
	public String desc;
	
	
}

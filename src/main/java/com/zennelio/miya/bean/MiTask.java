package com.zennelio.miya.bean;

/**
 * Unlike most beans in this package, this one is not Serializable.
 */
public class MiTask {

	//当前完成数量
	public int value;
	
	//最高完成数量
	public int max;
	
	//是否完成  1完成
	public int done;
	
	public String key;
	
	//任务说明
	public String desc;
}

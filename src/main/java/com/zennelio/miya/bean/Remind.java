/*
 * Holds unread-reminder flags (sign, diary, treasure, chat) as nullable Integers and sends
 * "remind" or "atmestateok" broadcasts when they change. setValue, getValue and clearParam reach
 * the fields by name through reflection and quietly ignore unknown names. Only chat starts at 0;
 * the others start null. Clearing a flag other than sign or chat also tells the server it was
 * read. A "remind" broadcast follows once that request ends, whether it succeeds or fails.
 */
package com.zennelio.miya.bean;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.lang.reflect.Field;
import java.util.Map;

public class Remind {

	private Integer sign;		// 是否签到 1-已签到

	private Integer diary;	// 是否有日记

	private Integer treasure;	// 是否有宝贝

	private Integer chat = 0;		// 是否有会话
	
	public synchronized void setChat(int chat){
		this.chat = chat;
	}

	public synchronized void setTreasure(int treasure) {
		this.treasure = treasure;
	}
	public Integer getSign() {
		return sign;
	}

	public Integer getTreasure() { return treasure; }

	/**
	 * name must be an exact declared field name. If the lookup or set throws, the exception is
	 * swallowed and no broadcast is sent, because the broadcast comes after set inside the try.
	 */
	public void setValue(Context context, String name, Integer value) {
		try {
			Field field = Remind.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(this, value);
			context.sendBroadcast(new Intent("remind"));
		} catch (Exception e) {

		}
	}
	/*
	 * 发广播显示首页妈妈圈提醒图片
	 */
	public void afterLoad(Context context) {
		//发广播
		if(diary !=null){
			// Sent only while diary is non-null, with its value under the "diary" extra.
			Intent intent = new Intent("atmestateok");
			intent.putExtra("diary", diary);
			context.sendBroadcast(intent);
			Log.i("加载妈妈圈提醒图片----》", diary + "*****发广播******");
		}
		
	}

	/**
	 * Returns null both for an unknown name and for a flag that is unset, so callers cannot tell
	 * them apart.
	 */
	public Integer getValue(String name) {
		Integer value = null;
		try {
			Field field = Remind.class.getDeclaredField(name);
			field.setAccessible(true);
			value = (Integer)field.get(this);
		} catch (Exception e) {
		}
		return value;
	}
	
	public Integer getDiary() {
		return diary;
	}

	

	/**
	 * Clearing sign only broadcasts "remind". Clearing chat sends nothing. Any other name also
	 * triggers afterLoad and the server call. Clearing diary nulls it first, so afterLoad then
	 * sends no atmestateok broadcast.
	 */
	public void clearParam(final ApplicationUtil app, final String name) {
		try {
			Field field = this.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(this, null);
		} catch (Exception e) {
		}
		if ("sign".equals(name))
			app.sendBroadcast(new Intent("remind"));
		else if (!"chat".equals(name)) {
			afterLoad(app); // 发广播
			HttpUtil.doRequest("http://web.host.example/front/user/remindread.htm", new HttpUtil.CachedRequest(app, false) {
				@Override
				protected void processFailed(boolean isNetException) {
					app.sendBroadcast(new Intent("remind"));
				}

				@Override
				protected boolean processResult(String result) throws Exception {
					app.sendBroadcast(new Intent("remind"));
					return true;
				}

				@Override
				protected void initParams(Map<String, Object> params) {
					params.put("miyaid", app.getConfig().getUsername());
					params.put("type", name);
				}
			}, true);
		}
	}

	/**
	 * Copies only chat into the target; its other flags stay as they were.
	 */
	public void copy(Remind remind) {
		remind.chat = this.chat;
	}
}

package com.zennelio.miya.activity.mi;

import android.content.Context;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

	class MiTaskView$3 extends HttpUtil.CachedRequest {

		final MiTaskView miTaskView;
		final String val$key;
		final int val$pos;
		final String val$keyValue;
		final boolean val$flag;
		MiTaskView$3(MiTaskView view, Context context,String url, String key, int pos,String keyvalue, boolean flag) {
			super(context,url);
			miTaskView = view;
			val$key = key;
			val$pos = pos;
			val$keyValue =keyvalue;
			val$flag = flag;
		}
		
		@Override
		public Long getCacheTime() {
			// 1 × 60 × 60 × 1000 = 3,600,000 ms, so the rule response is cached for one hour.
			return 1 * 60 * 60 * 1000L;
		}
		
		@Override
		protected void processFailed(boolean isNetError) {
			// Any failure starts the task directly, skipping the rule screen.
			miTaskView.toDoTask(val$key, val$pos);
		}
			
		@Override
		protected boolean processResult(String content) throws Exception {
			miTaskView.handleResult(miTaskView.baseData,content, val$key, val$keyValue, "http://web.appserver.example/front/res.htm", val$pos, val$flag);
			return true;
		}
		@Override
		protected void initParams(Map<String, Object> map) {
			map.put("key", val$keyValue);
		}
	}

package com.zennelio.miya.activity.mi;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

	class MiTaskView$2 extends HttpUtil.CachedRequest {

		MiTaskView$2(MiTaskView view, Context context,final String url) {
			super(context,url);
			miTaskView = view;
		}
		final MiTaskView miTaskView;
			
		@Override
		protected boolean processResult(String content) throws Exception {
			miTaskView.disposed(content);
			return true;
		}
		@Override
		protected void processFailed(boolean isNetError) {
			if (isNetError)
				toastNoNet();
		}
		
		@Override
		protected void initParams(Map<String, Object> map) {
			map.put("miyaid", miTaskView.miyaid);
			Log.i("----米任务----->", "http://web.appserver.example/front/user/getgold.htm"+map.toString());
		
		}

	}

/*
 * Request hooks for JinJieLoader.loadJinJie. It sends step and miyaid, parses a non-empty reply
 * into a JinJieBean stored on the loader, and posts that bean as 10016111. A failure posts 214329
 * with a null obj.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.bean.JinJieBean;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class JinJieTask extends HttpUtil.CachedRequest {
	final JinJieLoader owner;
	final int step;
	final String miyaId;

	JinJieTask(JinJieLoader paramJinJieLoader, Context paramContext, String paramString, int paramInt, String paramString2) {
		super(paramContext, paramString);
		owner = paramJinJieLoader;
		step = paramInt;
		miyaId = paramString2;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		// A null or empty reply posts nothing and still returns true, so the handler gets neither
		// the success nor the failure message.
		if (paramString == null || "".equals(paramString)) {
		} else {
			owner.jinJie = JsonUtil.fromJson(paramString, JinJieBean.class);
			owner.sendMessage(10016111, owner.jinJie);
		}
		return true;
		
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		owner.sendMessage(214329, null);
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		// step is boxed to Integer because the parameter map holds Object values.
		paramMap.put("step", Integer.valueOf(step));
		paramMap.put("miyaid", miyaId);
		Log.i("进阶答题----URL", "http://service.example/front/knowledge/jinjie2.htm" + paramMap.toString());
	}
}

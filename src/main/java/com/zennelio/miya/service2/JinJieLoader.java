/*
 * Requests one step of data for a miyaid and keeps the last parsed JinJieBean in jinJie.
 * JinJieTask fills that field and then calls sendMessage.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennelio.miya.bean.JinJieBean;
import com.zennelio.miya.uitls.httputil.HttpUtil;

public final class JinJieLoader {
	public JinJieBean jinJie;
	public Handler handler;
	Context context;

	public JinJieLoader(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	public final void loadJinJie(int step, String miyaid, String uri) {
		// uri only shapes the constructor string: miyaid "42", uri "a" and step 3 give "42-a-3".
		// The request parameters are just step and miyaid.
		HttpUtil.doRequest("http://service.example/front/knowledge/jinjie2.htm", new JinJieTask(this, context, miyaid + "-" + uri + "-" + step, step, miyaid), false);
	}

	public final void sendMessage(int what, Object obj) {
		Message msg = handler.obtainMessage(what);
		msg.obj = obj;
		// Any exception thrown while posting is swallowed, so a failed post leaves no trace.
		try {
			handler.sendMessage(msg);
		} catch (Exception e) {
			
		}
	}

}

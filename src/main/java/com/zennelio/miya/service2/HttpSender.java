/*
 * Posts a string map to a caller-supplied URI through StatusTask. sendMessage then delivers the
 * parsed StatusBean as 10018, or 2100 on failure, to the handler.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;

public final class HttpSender {
	public Context context;
	/**
	 * handler has package access only, and StatusTask reaches it through sendMessage.
	 */
	Handler handler;

	public HttpSender(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public final void post(String uri, HashMap<String, String> params) {
		HttpUtil.doRequest(uri, new StatusTask(this, context, params), false);
	}

	public final void sendMessage(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
}

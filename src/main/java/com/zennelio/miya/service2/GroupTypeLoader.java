/*
 * Starts the group type request and relays its outcome. GroupListTask calls sendMessage, which
 * wraps what and obj in a pooled Message and posts it to the handler given at construction.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennelio.miya.uitls.httputil.HttpUtil;

public final class GroupTypeLoader {
	public Context context;
	public Handler handler;

	public GroupTypeLoader(Handler paramHandler, Context paramContext) {
		context = paramContext;
		handler = paramHandler;
	}

	public final void loadGroupTypes() {
		HttpUtil.doRequest("http://service.example/front/group/types.htm",
				new GroupListTask(this, context, "grouptype"), false);
	}

	public final void sendMessage(int paramInt, Object paramObject) {
		// Message.obtain() has no target; handler.sendMessage is what binds the message to this
		// handler.
		Message localMessage = Message.obtain();
		localMessage.obj = paramObject;
		localMessage.what = paramInt;
		handler.sendMessage(localMessage);
	}
}

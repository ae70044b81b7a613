/*
 * Request hooks for GroupTypeLoader.loadGroupTypes. It always sends sort=1, parses the reply as a
 * list of GroupInfo, and posts that list as 10081 to the loader's handler. A failure posts 2100
 * with null.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.bean.GroupInfo;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

final class GroupListTask extends HttpUtil.CachedRequest {
	final GroupTypeLoader owner;

	GroupListTask(GroupTypeLoader paramGroupTypeLoader, Context paramContext, String paramString) {
		// Instead of the false flag the map-carrying tasks pass, this task passes the fixed string
		// "grouptype" to the CachedRequest constructor.
		super(paramContext, paramString);
		owner = paramGroupTypeLoader;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		ArrayList<GroupInfo> localArrayList = JsonUtil.parseList(paramString, GroupInfo.class);
		Log.i("findAllGroupClass===", localArrayList.size() + "");
		owner.sendMessage(10081, localArrayList);
		return true;
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		owner.sendMessage(2100, null);
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		// No caller parameters exist for this request; sort is the only entry.
		paramMap.put("sort", Integer.valueOf(1));
	}
}

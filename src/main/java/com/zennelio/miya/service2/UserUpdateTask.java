/*
 * Request hooks for UserUpdater.updateUser. It sends the caller's map plus sort=1 and
 * joined=false. From the reply it reads the user field as a string and decodes it with Gson into
 * Users. A decoded user is posted as 10055, and a null decode posts 2100, the same code
 * processFailed posts.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class UserUpdateTask extends HttpUtil.CachedRequest
{
    final UserUpdater owner;
    final HashMap params;

    UserUpdateTask(UserUpdater paramUserUpdater, Context paramContext, HashMap paramHashMap)
    {
        super(paramContext, false);
        this.owner = paramUserUpdater;
        this.params = paramHashMap;
    }

    @Override
    protected final boolean processResult(String paramString)
            throws Exception
    {
        // A reply that is not a JSON object, or that has no user key, throws JSONException out of
        // processResult before any message is sent.
        JSONObject json = new JSONObject(paramString);
        // The TypeToken subclass is what carries Users as the target type for Gson.
        Type usersType = new UsersTypeToken(this).getType();
        Users user = new Gson().fromJson(json.getString("user"), usersType);
        if (user != null)
        {
            this.owner.sendMessage(10055, user);
            return true;
        }
        // Even this failure branch returns true; only the message code differs from the success
        // branch.
        this.owner.sendMessage(2100, null);
        return true;
    }


    @Override
    protected final void processFailed(boolean paramBoolean)
    {
        this.owner.sendMessage(2100, null);
    }

    @Override
    protected final void initParams(Map<String, Object> paramMap)
    {
        // Caller entries go in first, so the sort and joined values below overwrite any keys of
        // the same name. A null map throws NullPointerException here.
        paramMap.putAll(this.params);
        paramMap.put("sort", Integer.valueOf(1));
        paramMap.put("joined", Boolean.valueOf(false));
        Log.i("xiugaiURL", "http://service.example/front/user/update1.htm" + paramMap.toString());
    }
}

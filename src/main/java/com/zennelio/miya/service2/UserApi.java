/*
 * Entry point for user and relation requests that share one handler. Each public method starts a
 * HttpUtil request with its matching task, and the tasks report back through sendMessage or the
 * public handler. loadUserInfo fills user and posts 10080, and loadDynamic fills relative and
 * posts 10083. follow, deleteRelation and loadBlacklist relay a status string as 10081, 10082 and
 * 10084. All five tasks post 2100 when the request fails.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.upload.UserHelper;

import java.util.HashMap;

public final class UserApi {
    /**
     * user starts as an empty Users rather than null, and UserInfoTask replaces it on each parsed
     * info reply.
     */
    public Users user;
    /**
     * relative is set only by DynamicTask.
     */
    public String relative;
    public Handler handler;
    private Context context;
    public UserHelper helper;

    public UserApi(Context context, Handler handler) {
        this.user = new Users();
        this.handler = handler;
        this.context = context;
        this.helper = new UserHelper();
    }

    public final void loadUserInfo(HashMap<String, String> params) {
        // params must not be null, or this line throws. The miyaid value plus "_" goes to the task
        // constructor, so "42" becomes "42_", and a missing miyaid gives "null_".
        HttpUtil.doRequest("http://service.example/front/user/info.htm", new UserInfoTask(this, this.context, params.get("miyaid") + "_", params), false);
    }

    /**
     * The task classes call this helper from their callbacks, except UserInfoTask's success path,
     * which posts on handler itself.
     */
    public final void sendMessage(int what, Object obj) {
        Message localMessage = this.handler.obtainMessage(what, obj);
        localMessage.obj = obj;
        this.handler.sendMessage(localMessage);
    }

    public final void follow(HashMap<String, Object> params) {
        HttpUtil.doRequest("http://service.example/front/relation/follow.htm", new FollowTask(this, this.context,
                params), false);
    }

    public final void deleteRelation(HashMap<String, Object> params) {
        HttpUtil.doRequest("http://service.example/front/relation/delrelation.htm", new DeleteRelationTask(this,
                this.context, params), false);
    }

    public final void loadDynamic(HashMap<String, Object> params) {
        HttpUtil.doRequest("http://service.example/front/user/dyn.htm", new DynamicTask(this, this.context, params),
                false);
    }

    public final void loadBlacklist(HashMap<String, Object> params) {
        HttpUtil.doRequest("http://service.example/front/relation/blacklist.htm", new BlacklistTask(this,
                this.context, params), false);
    }

}

package com.zennelio.miya.activity;

import android.content.Context;
import android.os.Bundle;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * A request whose outcome arrives in dataProcess as a Bundle: "info" holds the body ("" on
 * failure), "noNet" is 0 on success, 2 when there was no network and 1 on any other failure.
 */
public abstract class DoAfterJoinThread extends HttpUtil.CachedRequest {
    private String idName;
    private String id;

    public DoAfterJoinThread(Context context, boolean get) {
        super(context, get);
    }

    /**
     * Asks about the user miyaid; the answer is cached under it.
     */
    public DoAfterJoinThread(Context context, String miyaid) {
        this(context, "miyaid", miyaid);
    }

    /**
     * Sends id as the parameter idName; the answer is cached under id.
     */
    public DoAfterJoinThread(Context context, String idName, String id) {
        super(context, id);
        this.idName = idName;
        this.id = id;
    }

    public abstract void dataProcess(Bundle data);

    @Override
    protected void initParams(Map<String, Object> params) {
        if (idName != null) {
            params.put(idName, id);
        }
    }

    @Override
    protected boolean processResult(String result) throws Exception {
        deliver(result, 0);
        return true;
    }

    @Override
    protected void processFailed(boolean noNetwork) {
        deliver("", noNetwork ? 2 : 1);
    }

    private void deliver(String info, int noNet) {
        Bundle data = new Bundle();
        data.putString("info", info);
        data.putInt("noNet", noNet);
        dataProcess(data);
    }
}

/*
 * Reports the user's last login to the server and keeps the ten-minute window used to decide
 * whether to report again. sendLastLogin posts the miyaid given to the constructor. When the
 * server answers with status "1", it stamps ApplicationUtil.startTime with the current time.
 * isSendFlag compares that shared stamp against the clock.
 */
package com.zennelio.miya.activity;

import android.app.Activity;

import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

/**
 * 统计手机的最后登录时间
 *
 */
public class SendLastLogin {

    private Activity mActivity = null;

    String miyaid;

    public SendLastLogin(Activity activity, String miyaid) {
        mActivity = activity;
        this.miyaid = miyaid;
    }

    /**
     * 发送最后登录时间
     */
    public void sendLastLogin() {
        // 上报用户最后登录时间
        HttpUtil.doRequest("http://web.app.example/front/user/up/reflashlgtm.htm", new CachedRequest(mActivity.getApplicationContext(), false) {
            @Override
            protected boolean processResult(String content) throws Exception {
                StatusBean eval = JsonUtil.fromJson(content, StatusBean.class);
                if ("1".equals(eval.getStatus())) {
                    // Only a status of "1" moves the stamp, so a rejected report leaves isSendFlag
                    // as it was.
                    ApplicationUtil.startTime = System.currentTimeMillis();
                }
                return true;
            }

            @Override
            protected void processFailed(boolean connectFail) {
                if (connectFail) {
                    toastNoNet();
                }
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                // The miyaid is the one captured by the constructor, not a value read at request
                // time.
                params.put("miyaid", miyaid);
            }
        }, false);
    }

    /***
     * isSendFlag:(判断是否发送最后一次登录). <br/>
     */
    public boolean isSendFlag() {
        // 600000
        long lastTime = ApplicationUtil.startTime;
        // 如果两次间隔产生10分钟以上就发送登陆信息
        long timeJG = System.currentTimeMillis() - lastTime;
        // The window is 10 * 60 * 1000 = 600000 ms. For example, a stamp taken 9 minutes ago gives
        // 540000, which returns false; at 10 minutes it gives 600000, which returns true.
        if (timeJG >= 10 * 60 * 1000) {
            return true;
        } else {
            return false;
        }
    }
}

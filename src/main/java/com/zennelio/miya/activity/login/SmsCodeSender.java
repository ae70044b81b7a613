package com.zennelio.miya.activity.login;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * The "get code" button of the phone screens: asks the server to send an SMS code and counts 60 s
 * down on the button before it can be tapped again; a refused or failed request frees it at once.
 */
public final class SmsCodeSender {
    private static final String CODE_URL = "http://web.service.example/front/user/regcode.htm";

    private final Context context;
    private final TextView button;
    private CountDownTimer timer;

    public SmsCodeSender(Context context, TextView button) {
        this.context = context;
        this.button = button;
    }

    /** type is sent when not null ("find": the phone must already be registered). */
    public void send(final String phone, final String type) {
        button.setClickable(false);
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setText(millisUntilFinished / 1000 + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                button.setText("重新获取");
                button.setClickable(true);
            }
        }.start();
        HttpUtil.doRequest(CODE_URL, new HttpUtil.CachedRequest(context, false) {
            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("phone", phone);
                if (type != null) {
                    params.put("type", type);
                }
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                StatusBean bean = new Gson().fromJson(result, StatusBean.class);
                if (bean == null || "0".equals(bean.getStatus())) {
                    String text = bean == null ? "获取验证码失败" : bean.getReason();
                    if (!TextUtils.isEmpty(text)) {
                        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                    }
                    stop();
                }
                return false;
            }

            @Override
            protected void processFailed(boolean fromCache) {
                toastNoNet();
                stop();
            }
        }, false);
    }

    /** Ends the count-down and frees the button. */
    public void stop() {
        cancel();
        button.setText("获取验证码");
        button.setClickable(true);
    }

    /** Ends the count-down only, as a screen that closes does. */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }
}

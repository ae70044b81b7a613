/*
 * Resets a forgotten password in two steps that share the phone field. The code link asks
 * SmsCodeSender to send a code for that phone with the purpose "find". The OK button checks the
 * phone, code and new password, then posts all three to the find-password service. A status of "1"
 * shows a notice and closes the screen. The OK button is disabled while the request runs and
 * enabled again on either outcome.
 */
package com.zennelio.miya.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennelio.miya.activity.login.SmsCodeSender;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * Forgotten password: an SMS code sent to the account's phone, then a new password.
 */
public class Findpassword extends CommonActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private TextView getCode;
    private Button ok;
    /**
     * Bound to the getCode view in onCreate and cancelled in onDestroy, so its work does not
     * outlive the screen.
     */
    private SmsCodeSender codeSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassword);
        phoneEdit = (EditText) findViewById(R.id.findps_phone);
        codeEdit = (EditText) findViewById(R.id.findps_phone_code);
        passwordEdit = (EditText) findViewById(R.id.findps_password);
        getCode = (TextView) findViewById(R.id.findps_recode);
        ok = (Button) findViewById(R.id.findps_ok);
        codeSender = new SmsCodeSender(this, getCode);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        getCode.setOnClickListener(this);
        ok.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read and trimmed on every click, including back, though only the code link and OK button
        // use it.
        final String phone = phoneEdit.getText().toString().trim();
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.findps_recode:
            // Length is the only check: any 11 characters pass, while "138 0000 0000" is 13 long
            // and is rejected.
            if (phone.length() != 11) {
                toastText("请输入正确的手机号");
            } else {
                codeSender.send(phone, "find");
            }
            break;
        case R.id.findps_ok:
            String code = codeEdit.getText().toString().trim();
            String pwd = passwordEdit.getText().toString().trim();
            // The checks run in order, and only the first one that fails is shown.
            if (phone.length() != 11) {
                toastText("请输入正确的手机号");
            } else if (TextUtils.isEmpty(code)) {
                toastText("请输入验证码");
            } else if (pwd.length() < 6) {
                toastText("密码至少6位");
            } else {
                resetPassword(phone, code, pwd);
            }
            break;
        default:
            break;
        }
    }

    private void resetPassword(final String phone, final String code, final String pwd) {
        // Stops a second tap from sending the request twice; processResult and processFailed both
        // enable it again.
        ok.setClickable(false);
        HttpUtil.doRequest("http://web.service.example/front/user/findpwd.htm",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("phone", phone);
                        params.put("code", code);
                        params.put("password", pwd);
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        ok.setClickable(true);
                        // Gson returns null for an empty body, and that case shows 重置失败.
                        StatusBean bean = new Gson().fromJson(result, StatusBean.class);
                        if (bean != null && "1".equals(bean.getStatus())) {
                            toastText("密码已重置，请重新登录");
                            back(null);
                        } else {
                            // toastText ignores null or empty text, so a failure with no reason
                            // shows nothing.
                            toastText(bean == null ? "重置失败" : bean.getReason());
                        }
                        return false;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        // Enabled again so the user can retry after a failed request.
                        ok.setClickable(true);
                        toastNoNet();
                    }
                }, false);
    }

    @Override
    protected void onDestroy() {
        codeSender.cancel();
        super.onDestroy();
    }
}

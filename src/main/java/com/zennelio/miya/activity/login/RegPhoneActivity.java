/*
 * Verifies a phone number with an SMS code and then uses it in one of two ways. SmsCodeSender asks
 * for the code and runs the count-down on the button, and the next button posts phone and code to
 * CHECK_URL. On status 1, onPhoneChecked opens SeetingPwd with the phone and the third-party login
 * ids when no user was passed. Otherwise it sends miyaid and phone through UserUpdater, whose
 * reply reaches handler. The handler updates the local user row and returns the phone to the
 * caller.
 */
package com.zennelio.miya.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.SeetingPwd;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service2.UserUpdater;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a phone number, checked with an SMS code. After a third-party login (extras loginId,
 * loginType) the verified phone goes on to registration (SeetingPwd); for a logged-in user
 * (extra user) it is saved to the account.
 */
public class RegPhoneActivity extends CommonActivity implements View.OnClickListener {

    private static final String CHECK_URL = "http://web.service.example/front/user/findcode.htm";

    /**
     * Set from the extra user; whether it is null decides which path onPhoneChecked takes.
     */
    protected Users user;
    private String loginId;
    private String loginType;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView getCode;
    private Button next;
    private SmsCodeSender codeSender;
    /**
     * Last phone read from the field, trimmed; the handler returns this value as the result extra
     * phone.
     */
    private String phone;

    /**
     * Receives UserUpdater's reply. A message with what 10055 carries the updated Users in obj and
     * counts as success; any other message is a failure. next is enabled again in both cases.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            next.setClickable(true);
            if (msg.what == 10055) {
                Users updated = (Users) msg.obj;
                getMyApplication().getDBManager(UserDBManager.class).updateUsers(updated);
                toastText("手机号已绑定");
                // RESULT_OK with the phone lets a screen that started this one for a result show
                // the new number.
                setResult(RESULT_OK, new Intent().putExtra("phone", phone));
                back(null);
            } else {
                toastText("绑定失败，请稍后再试");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        user = (Users) getIntent().getSerializableExtra("user");
        loginId = getIntent().getStringExtra("loginId");
        loginType = getIntent().getStringExtra("loginType");
        phoneEdit = (EditText) findViewById(R.id.regist_print_phonemun_id);
        codeEdit = (EditText) findViewById(R.id.edit_phone_num_id);
        getCode = (TextView) findViewById(R.id.regist_hqyzm_id);
        // The sender owns the count-down timer on getCode, which onDestroy cancels.
        codeSender = new SmsCodeSender(this, getCode);
        next = (Button) findViewById(R.id.login_but_id);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        codeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        getCode.setOnClickListener(this);
        next.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
    }

    protected int getLayoutId() {
        return R.layout.reg_phone;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.regist_hqyzm_id:
            phone = phoneEdit.getText().toString().trim();
            // Only the length is checked: the trimmed text must have exactly 11 characters, so
            // entries of 10 or 12 are refused.
            if (phone.length() != 11) {
                toastText("请输入正确的手机号");
            } else {
                // A null type means the code request carries no type parameter.
                codeSender.send(phone, null);
            }
            break;
        case R.id.login_but_id:
            // The phone is read again on this tap, so the number checked is the one in the field
            // now, not necessarily the one the code was sent to.
            phone = phoneEdit.getText().toString().trim();
            String code = codeEdit.getText().toString().trim();
            if (phone.length() != 11) {
                toastText("请输入正确的手机号");
            } else if (TextUtils.isEmpty(code)) {
                toastText("请输入验证码");
            } else {
                checkCode(code);
            }
            break;
        default:
            break;
        }
    }

    private void checkCode(final String code) {
        next.setClickable(false);
        // The phone is copied into a final local, so the request and onPhoneChecked both use the
        // number that was sent.
        final String checked = phone;
        HttpUtil.doRequest(CHECK_URL, new HttpUtil.CachedRequest(this, false) {
            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("phone", checked);
                params.put("code", code);
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                StatusBean bean = new Gson().fromJson(result, StatusBean.class);
                // Only status 1 counts as verified; on success next stays disabled while the next
                // step runs.
                if (bean != null && "1".equals(bean.getStatus())) {
                    onPhoneChecked(checked);
                } else {
                    next.setClickable(true);
                    // A reply that parses to null shows a default message; otherwise the server's
                    // reason is shown.
                    toastText(bean == null ? "验证码错误" : bean.getReason());
                }
                return false;
            }

            @Override
            protected void processFailed(boolean fromCache) {
                next.setClickable(true);
                toastNoNet();
            }
        }, false);
    }

    private void onPhoneChecked(String checked) {
        if (user == null) {
            // Registration of a third-party account continues with the verified phone.
            Intent intent = new Intent(this, SeetingPwd.class);
            intent.putExtra("phone", checked);
            intent.putExtra("userloginId", loginId);
            intent.putExtra("userloginType", loginType);
            // getClass gives the running class's name, so a subclass passes its own name as the
            // target.
            intent.putExtra("targetClassName", getClass().getName());
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("miyaid", user.getMiyaid());
            params.put("phone", checked);
            // The result comes back later through handler, not here.
            new UserUpdater(this, handler).updateUser(params);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the count-down so its ticks no longer touch the button of a closed screen.
        codeSender.cancel();
        super.onDestroy();
    }
}

/*
 * Runs a two-step phone sign-up: the user asks for an SMS code for a number, then sends the number
 * with the code to be checked, and on success moves on to the password-setting screen. Taps go
 * through MyOnClickListener, which drops rapid repeats and validates input before calling getcode
 * or yanzhengcode. Both show the shared loading dialog and call Sendcode with flag 1 or 2. Its
 * callback parses the reply into a StatusBean and posts it to handler as message 1005 or 1006,
 * where the dialog is dismissed and the result shown or acted on. TimeCount locks the get-code
 * label for 60 seconds.
 */
package com.zennelio.miya.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.PhoneUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.NetworkUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * ClassName: RegisterActivity 
 * @Description: 注册页面
 */
public class RegisterActivity extends CommonActivity {
	// 获取验证码控件
	TextView yanzhengma, cancel;
	// 下一布控件
	Button registnext;
	// 把数据传递到设置密码的intent
	Intent intent;
	// 判断手机是否通过验证
	private boolean isphone;
	// 验证码控件
	private EditText getCode;
	// 手机号控件
	private EditText phonenum;
	/**
	 * Request parameters, rebuilt for each request so they carry the current field text.
	 */
	HashMap<String, String> map = null;
	public String code;
	// 获取验证码计时器类
	TimeCount time;
	// 获取输入的手机号
	public String phone;
	/**
	 * One loading dialog shared by both requests, dismissed in handler or in processFailed.
	 */
	public Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainregist);
		// Binds @OnClick methods such as backMain to their views, so it must run after
		// setContentView has created them.
		ViewUtils.inject(this);
		initview();
	}

	@Override
	protected void onDestroy() {
		// Stops onTick and onFinish from touching views after the activity is gone; the timer
		// exists only once a code has been requested.
		if (time != null)
			time.cancel();
		super.onDestroy();
	}

	// 初始化控件
	public void initview() {
		registnext = (Button) findViewById(R.id.login_but_id);
		yanzhengma = (TextView) findViewById(R.id.regist_hqyzm_id);
		registnext.setOnClickListener(new MyOnClickListener());
		yanzhengma.setOnClickListener(new MyOnClickListener());
		phonenum = (EditText) findViewById(R.id.regist_print_phonemun_id);
		getCode = (EditText) findViewById(R.id.edit_phone_num_id);
		phonenum.setInputType(InputType.TYPE_CLASS_PHONE);
		getCode.setInputType(InputType.TYPE_CLASS_PHONE);
		// Created once here; getcode and yanzhengcode call dialog.isShowing() without a null
		// check.
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(),
				RegisterActivity.this);
		cancel = (TextView) findViewById(R.id.cancel_id);
		cancel.setOnClickListener(new MyOnClickListener());
	}

	// 获取验证码
	void getcode() {
		// 请发送验证码到该手机
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// An exception while showing the dialog is printed and ignored, so the request is
			// still sent.
			try {
				if (!dialog.isShowing())
					dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The countdown starts before the reply arrives; processFailed and handler case 1005
			// cancel it when the request fails.
			time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
			time.start();
			phone = phonenum.getText().toString();
			map = new HashMap<String, String>();
			map.put("phone", phone);
			// The next button stays disabled while the request is pending; processResult and
			// processFailed both enable it again.
			registnext.setClickable(false);
			// 数字代表验证过程：获取验证码时为1，校验验证码时为2
			Sendcode(1, "http://web.service.example/front/user/regcode.htm", map);
		} else {
			Toast.makeText(getApplicationContext(), "您的网络未连接", Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 校验验证码
	void yanzhengcode() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			try {
				if (!dialog.isShowing())
					dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The phone is read again here, so the number checked and later passed to SeetingPwd
			// is whatever the field holds now.
			phone = phonenum.getText().toString();
			code = getCode.getText().toString();
			map = new HashMap<String, String>();
			map.put("code", code);
			map.put("phone", phone);
			Sendcode(2, "http://web.service.example/front/user/findcode.htm", map);
		} else {
			Toast.makeText(getApplicationContext(), "您的网络未连接", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * flag picks the message posted on success: 1 gives 1005, 2 gives 1006. The parsed result is
	 * not acted on here; handler does the view work.
	 */
	private void Sendcode(final int flag, String url,
			final HashMap<String, String> params) {
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(this, false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				// Enabled before parsing, so the button comes back even if fromJson throws.
				registnext.setClickable(true);
				StatusBean statusBean = JsonUtil.fromJson(result, StatusBean.class);
				Message message = null;
				message = handler.obtainMessage();
				if (flag == 1) {
					message.what = 1005;
				} else if (flag == 2) {
					message.what = 1006;
				}
				message.obj = statusBean;
				handler.sendMessage(message);

				return true;
			}

			@Override
			protected void processFailed(boolean forceStop) {
				// For a code request the countdown is also stopped and the label reset so the user
				// can ask again at once; a failed check only restores the button and dialog.
				registnext.setClickable(true);
				try {
					if ((dialog != null) && dialog.isShowing())
						dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (flag == 1 && time != null) {
					time.cancel();
					yanzhengma.setText("获取验证码");
					yanzhengma.setClickable(true);
				}
			}

			@Override
			protected void initParams(Map<String, Object> target) {
				// Copies every entry of params into target; null params leaves target unchanged.
				if (params != null) {
					for (String key : params.keySet()) {
						target.put(key, params.get(key));
					}
				}
			}

		}, false);
	}

	@OnClick(R.id.back_settingpwd_id)
	public void backMain(View view) {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Case 1005 reacts only to status "0", showing the reason and unlocking the label; any other
	 * status leaves the countdown running. Case 1006 needs status "1" to go on; anything else just
	 * shows the reason.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1005:
				try {
					if ((dialog != null) && dialog.isShowing())
						dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 获取验证码后，立刻返回的标识码。
				StatusBean bean = (StatusBean) msg.obj;
				// time is non-null here because getcode created it before sending.
				if ("0".equals(bean.getStatus())) {
					// 直接显示错误信息
					Toast.makeText(getApplicationContext(), bean.getReason(),
							Toast.LENGTH_SHORT).show();
					// 取消倒计时，重新获取验证码
					time.cancel();
					yanzhengma.setText("获取验证码");
					yanzhengma.setClickable(true);
				}
				break;
			case 1006:
				try {
					if (dialog.isShowing())
						dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 验证码验证通过,跳转到设置密码界面的标识码
				StatusBean bean1 = (StatusBean) msg.obj;
				if ("1".equals(bean1.getStatus())) {
					// 跳转到下一个设置密码的界面
					intent = new Intent(getApplicationContext(),
							SeetingPwd.class);
					intent.putExtra("phone", phone);
					// SeetingPwd receives the phone number and this class's name as extras.
					intent.putExtra("targetClassName", RegisterActivity.class
							.getName());
					startActivity(intent);
					// Finishing removes this screen, so going back from the password screen does
					// not return here.
					finish();
				} else {
					// 提示输入正确的验证码
					Toast.makeText(getApplicationContext(), bean1.getReason(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	// 倒计时类
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			yanzhengma.setText("重新获取");
			yanzhengma.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			yanzhengma.setClickable(false);
			// Whole seconds left, e.g. 45300 ms shows 45.
			yanzhengma.setText(millisUntilFinished / 1000 + "秒后重新获取");
		}
	}

	public class MyOnClickListener implements View.OnClickListener {

		/**
		 * Time of the last accepted tap for the get-code and next buttons; a tap within 1000 ms of
		 * it is ignored, e.g. accepted at 5000, dropped at 5600, accepted at 6100.
		 */
		private long currentTime1 = 0;
		private long currentTime = 0;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel_id:
				finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_right_out);
				break;
			case R.id.back_settingpwd_id:
				AlertDialog a = new AlertDialog.Builder(RegisterActivity.this)
						.create();
				a.setTitle("还回登陆页面从新登陆");
				a.setButton("确定", listener); // 设置按钮
				a.setButton2("取消", listener);
				a.show();
				break;
			case R.id.regist_hqyzm_id:
				if ((System.currentTimeMillis() - currentTime1) > 1000) {
					currentTime1 = System.currentTimeMillis();
					String number = phonenum.getText().toString();
					isphone = PhoneUtil.isPhone(number);
					// Empty input is reported first; otherwise the number must match: an optional
					// leading 0, one of the listed three-digit prefixes, then exactly 8 digits, so
					// 11 digits without the 0.
					if(number.length() == 0){
						Toast.makeText(getApplicationContext(), "您的手机号不能为空",
								Toast.LENGTH_SHORT).show();
					}else if (!Pattern
							.matches(
									"^0{0,1}(13[0-9]|14[567]|15[0-3]|15[5-9]|18[0-9]"
											+ "|17[0678])[0-9]{8}$", number)) {
						Toast.makeText(getApplicationContext(), "您的手机号不正确",
								Toast.LENGTH_SHORT).show();
					} else {
						getcode();
					}
				}
				break;
			case R.id.login_but_id:
				if ((System.currentTimeMillis() - currentTime) > 1000) {
					currentTime = System.currentTimeMillis();
					String number = phonenum.getText().toString();
					String codenum = getCode.getText().toString();
					// 判断手机号输入的格式是否正确
					isphone = PhoneUtil.isPhone(number);
					// 判断验证码是否为空,手机号是否存在

					if (codenum.length() == 0 || number.length() == 0) {
						Toast.makeText(getApplicationContext(), "您的手机号或验证码不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (isphone != true) {
						Toast.makeText(getApplicationContext(), "您的手机号不正确",
								Toast.LENGTH_SHORT).show();
					} else if (codenum.length() == 0) {
						Toast.makeText(getApplicationContext(), "您的验证码不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (number.length() == 0) {
						Toast.makeText(getApplicationContext(), "您的手机号不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						yanzhengcode();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The handler does nothing, so either button only closes the dialog.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};
}

/*
 * A feedback screen: the button checks the typed text, disables itself and posts the text with the
 * user's miyaid. The response handler re-enables the button, shows a success or failure toast and
 * leaves the screen on success.
 */
package com.zennelio.miya.activity.todayview;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

public class YiJianBack extends CommonActivity {

	private ImageView back;

	private EditText content;

	Button butok;

	UserDBManager mUserDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yijianback);
		findView();
	}

	/**
	 * 查找View
	 */
	private void findView() {

		back = (ImageView) findViewById(R.id.image_id);

		content = (EditText) findViewById(R.id.back_content_id);

		butok = (Button) findViewById(R.id.but_ok_id);
		butok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getDate();
			}
		});
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back(null);
			}
		});
	}

	final void getDate() {
		// mUserDB has to be set here before postData, because initParams reads it.
		mUserDB = getMyApplication().getDBManager(UserDBManager.class);
		String contents = content.getText().toString();
		// The placeholder text and empty input are rejected with a toast, and the button stays
		// enabled.
		if (contents.equals("请输入您的建议") || "".equals(contents) || contents == null) {
			Toast.makeText(YiJianBack.this, "请输入您的意见", Toast.LENGTH_LONG)
					.show();
			return;
		}
		// The button stays disabled until the request ends, so repeated taps cannot send the text
		// twice; both processResult and processFailed re-enable it.
		butok.setClickable(false);
		postData(contents);
	}

	/**
	 * 意见反馈数据提交接口
	 * 
	 * @param contents
	 */
	private void postData(final String contents) {
		HttpUtil.doRequest(
				"http://web.app-backend.example/front/suggestion/save.htm",
				new HttpUtil.CachedRequest(this, false) {

					@Override
					protected boolean processResult(String result)
							throws Exception {
						StatusBean data = JsonUtil.fromJson(result,
								StatusBean.class);
						// 设置按钮可以单击
						butok.setClickable(true);
						// Only a status of "1" counts as sent; the method returns true either way.
						if ("1".equals(data.getStatus())) {
							Toast.makeText(YiJianBack.this, "发送成功",
									Toast.LENGTH_LONG).show();
							back(null);
						} else {
							Toast.makeText(YiJianBack.this, "发送失败",
									Toast.LENGTH_LONG).show();
						}
						return true;
					}

					@Override
					protected void processFailed(boolean status) {
						butok.setClickable(true);
						// The no-network toast appears only when status is true.
						if (status) {
							super.toastNoNet();
						}
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", mUserDB
								.getUser().getMiyaid());
						params.put("suggestion", contents);
					}
				}, false);
	}

}

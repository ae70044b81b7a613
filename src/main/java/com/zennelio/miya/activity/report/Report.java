/*
 * Asks the user to confirm a report in a BaseDialog and sends the report to the server only when
 * they confirm. reportUser builds the dialog, picks its prompt text from the report type and shows
 * it. The dialog's confirm callback issues the request: initParams fills the form fields, and
 * processResult parses the reply into a ResponseStatus and shows it as a toast. The constructor's
 * context serves the request and the toast, and the activity hosts the dialog.
 */
package com.zennelio.miya.activity.report;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

public class Report {
	Context context;
	Activity activity;

	public Report(Context context, Activity activity) {
		super();
		this.context = context;
		this.activity = activity;
	}

	/**
	 * 举报用户或信息
	 * 
	 * @param miyaId
	 *            用户id
	 * @param type
	 *            举报类型：0用户，1聊天信息，2群组，3信息
	 * @param id
	 *            被举报对象的id
	 * @param t
	 *            为null时不上传
	 * @param msg
	 *            为null时不上传
	 * @param diary
	 *            为null时不上传
	 * @param subType 为-1时不上传
	 */
	public void reportUser(final String miyaId, final int type,final String id,final Integer t,
			final String msg,final Integer diary,final int subType) {

		// The dismiss and cancel callbacks are empty, so only confirm leads to a request.
		BaseDialog baseDialog = new BaseDialog(activity) {

			@Override
			public void setdismiss() {

			}

			@Override
			public void setconfirm() {
				// 确认回调
				HttpUtil.doRequest("http://web.app.example/front/user/report.htm",
						new HttpUtil.CachedRequest(Report.this.context, false) {

							@Override
							protected boolean processResult(String result)
									throws Exception {
								// The raw reply is logged, parsed as a ResponseStatus, and its
								// reason is toasted; true is returned after the toast is shown.
								Log.i("举报返回---->", result);
								ResponseStatus status = JsonUtil.fromJson(result, ResponseStatus.class);
								// The toast shows the server's reason text.
								Toast.makeText(Report.this.context, status.getReason(), Toast.LENGTH_SHORT).show();
								return true;
							}

							@Override
							protected void processFailed(boolean status) {

							}

							@Override
							protected void initParams(Map<String, Object> params) {
								// miyaid, type and id are always sent; t, diary and msg are sent
								// only when non-null, and subType only when it is not -1. For
								// example, reportUser(u, 1, m, null, "spam", null, -1) sends
								// miyaid, type=1, id and msg only.
								params.put("miyaid", miyaId);
								params.put("type", type);
								params.put("id", id);
								if(t!=null)
									params.put("t", t);
								if(diary!=null)
									params.put("diary", diary);
								if(msg!=null)
									params.put("msg", msg);
								if(subType!=-1)
								params.put("subType", subType);
								Log.i("举报---》","http://web.app.example/front/user/report.htm"+ params.toString());
							}

						}, false);

			}

			@Override
			public void setcancle() {

			}
		};
		baseDialog.setTitle("举报信息");
		// A type outside 0 to 3 leaves the dialog with its title and no content text, but
		// confirming still sends the request.
		switch (type) {
		case 0:
			baseDialog.setContent("您确认要举报该用户吗？");
			break;
		case 1:
			baseDialog.setContent("您确认要举报这条聊天信息吗？");
			break;
		case 2:
			baseDialog.setContent("您确认要举报该群组吗？");
			break;
		case 3:
			baseDialog.setContent("您确认要举报这条信息吗？");
			break;
		default:
			break;
		}
		baseDialog.showDialog();

	}
}

/*
 * Before opening the group-creation screen, asks the server whether the user identified by miyaid
 * may create a group. A status of "1" opens CreateGroupActivity with whatever optional values the
 * caller passed. Status "2" shows a tip dialog with the server's reason, and "0" shows the reason
 * as a toast.
 */
package com.zennelio.miya.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.NamedBean;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

public class CreateGroupValidate {
    Activity mActivity = null;

    public CreateGroupValidate(Activity activity, String miyaid) {
        this.mActivity = activity;
        this.miyaid = miyaid;
    }

    String miyaid;

    /**
     * Only the miyaid is sent to the server; the other arguments are kept for building the Intent
     * once the check passes.
     */
    public void validate(final boolean ignore, final String groupName, final NamedBean gtype,
                         final String groupType, final String targetClassName) {

        HttpUtil.doRequest("http://web.groupapp.example/front/group/createvalidate.htm", new HttpUtil.CachedRequest(mActivity.getApplicationContext(), false) {

            @Override
            protected boolean processResult(String info) throws Exception {
                StatusBean statusBean = JsonUtil.fromJson(info, StatusBean.class);
                if (statusBean != null && "1".equals(statusBean.getStatus())) {
                    Intent intent = new Intent(mActivity, CreateGroupActivity.class);
                    intent.putExtra("targetClassName", targetClassName);
                    // Each optional value is added only when present, so CreateGroupActivity sees
                    // a missing extra rather than an empty or false one.
                    if (!TextUtils.isEmpty(groupType)) {
                        intent.putExtra("groupType", groupType);
                    }
                    if (ignore) {
                        intent.putExtra("ignore", ignore);
                    }
                    if (!TextUtils.isEmpty(groupName)) {
                        intent.putExtra("name", groupName);
                    }
                    if (gtype != null) {
                        intent.putExtra("gtype", gtype);
                    }
                    ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                } else if ("2".equals(statusBean.getStatus())) {
                    DialogUtil.showTip(mActivity, OpenQun.class.getName(), statusBean.getReason());
                } else if ("0".equals(statusBean.getStatus())) {
                    Toast.makeText(mActivity.getApplicationContext(), statusBean.getReason(), Toast.LENGTH_LONG).show();
                }
                // The response counts as handled whatever the status, including one not listed
                // above.
                return true;
            }

            @Override
            protected void processFailed(boolean isFromCache) {
                // A no-network toast appears only when the failure comes with isFromCache set;
                // other failures stay silent.
                if (isFromCache) {
                    toastNoNet();
                }
            }


            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
            }
        }, false);

    }
}

/*
 * Shows one field of a group, chosen by the title extra. The field is editable only when the
 * logged-in username equals the group's creator and the title is not 群位置. Saving sends every group
 * field again, with only the edited one replaced, through GroupUpdater. The answer comes back to
 * the handler, where status "1" broadcasts "updategroup" with the group ids and closes the screen.
 */
package com.zennelio.miya.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.service2.GroupUpdater;

import java.util.HashMap;

/**
 * One field of a group (extra title: 群名称 / 群介绍 / 群位置; extra groupusers). The creator may
 * change the name and the introduction; the location is shown only.
 */
public class FixDecrible extends CommonActivity implements View.OnClickListener {

    private GroupUsers groupUsers;
    private String title;
    private EditText editText;
    private Button save;

    /**
     * Bound to the looper of the thread that creates the activity, so the UI can be touched here.
     * Every message enables save again. Only what 2025 with a StatusBean is read as an answer; any
     * other message counts as a failure.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            save.setClickable(true);
            if (msg.what == 2025 && msg.obj != null) {
                StatusBean bean = (StatusBean) msg.obj;
                if ("1".equals(bean.getStatus())) {
                    sendBroadcast(new Intent("updategroup").putExtra("Groupsid",
                            groupUsers.getGroupids()));
                    // An empty reason falls back to 修改成功.
                    toastText(TextUtils.isEmpty(bean.getReason()) ? "修改成功" : bean.getReason());
                    back(null);
                } else {
                    toastText(bean.getReason());
                }
            } else {
                toastText("修改失败，请稍后再试");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fix_message);
        groupUsers = (GroupUsers) getIntent().getSerializableExtra("groupusers");
        title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.title_text)).setText(title);
        editText = (EditText) findViewById(R.id.edit_text);
        save = (Button) findViewById(R.id.save);
        save.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
        // A null groupUsers shows "". Any title other than the name or the introduction shows the
        // area.
        editText.setText(currentValue());
        // A null groupUsers is never editable, so the save button stays hidden and save() is never
        // reached without a group.
        boolean editable = !"群位置".equals(title) && groupUsers != null
                && TextUtils.equals(groupUsers.getCreater(),
                        getMyApplication().getConfig().getUsername());
        editText.setEnabled(editable);
        save.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    private String currentValue() {
        if (groupUsers == null) {
            return "";
        } else if ("群名称".equals(title)) {
            return groupUsers.getGroupname();
        } else if ("群介绍".equals(title)) {
            return groupUsers.getSignature();
        }
        return groupUsers.getArea();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.save:
            save();
            break;
        default:
            break;
        }
    }

    private void save() {
        String value = editText.getText().toString().trim();
        // Starts from the current values so the request changes only one field; any title other
        // than 群名称 writes the introduction.
        String groupname = groupUsers.getGroupname();
        String signature = groupUsers.getSignature();
        if ("群名称".equals(title)) {
            // The trimmed length must be 2 to 20: "A" is refused, 20 characters pass. The
            // introduction has no limit.
            if (value.length() < 2 || value.length() > 20) {
                toastText("群名称为2-20个字");
                return;
            }
            groupname = value;
        } else {
            signature = value;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("gtype", groupUsers.getGtype());
        map.put("groupname", groupname);
        map.put("signature", signature);
        map.put("groupids", groupUsers.getGroupids());
        // The creator's id is sent, and it matches the current user because of the check in
        // onCreate.
        map.put("miyaid", groupUsers.getCreater());
        // An empty pic or photos is sent as the text "null", not left out.
        map.put("pic", TextUtils.isEmpty(groupUsers.getPic()) ? "null" : groupUsers.getPic());
        map.put("photos", TextUtils.isEmpty(groupUsers.getPhotos()) ? "null" : groupUsers.getPhotos());
        // Stays disabled until the handler receives a message.
        save.setClickable(false);
        new GroupUpdater(handler, this).updateGroup(map);
    }
}

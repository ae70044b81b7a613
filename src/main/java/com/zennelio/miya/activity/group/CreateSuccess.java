/*
 * Confirmation screen shown after a group is created. It shows the group's name, signature and
 * type from the serialized "groupUsers" Intent extra. From here the user can open the group's
 * profile, invite friends, or close the screen.
 */
package com.zennelio.miya.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.AddGroupUsers;
import com.zennelio.miya.bean.GroupUsers;

public class CreateSuccess extends CommonActivity {
    TextView nickname;
    TextView leixing;
    TextView jieshao;
    Intent intent;
    public GroupUsers groupUsers;
    RelativeLayout perfectZiliao;
    RelativeLayout yaoqing;
    ImageView back;
    private Button btnok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, which is
        // why it comes before the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏

        // setData dereferences this value, so the screen needs a non-null "groupUsers" extra to
        // open without failing.
        groupUsers = (GroupUsers) getIntent().getSerializableExtra("groupUsers");
        setContentView(R.layout.cjcg_success);
        findView();
        setData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化
     */
    public void findView() {
        nickname = (TextView) findViewById(R.id.group_xg1_id);
        leixing = (TextView) findViewById(R.id.group_xg2_id);
        jieshao = (TextView) findViewById(R.id.group_xg3_id);
        back = (ImageView) findViewById(R.id.image_id);
        back.setOnClickListener(new MyOnClickListener());
        // 好友邀请
        yaoqing = (RelativeLayout) findViewById(R.id.invite_goodfriend_id);
        yaoqing.setOnClickListener(new MyOnClickListener());
        // 完善资料
        perfectZiliao = (RelativeLayout) findViewById(R.id.prfact_ziliao_id);
        perfectZiliao.setOnClickListener(new MyOnClickListener());

        // 确定
        btnok = (Button) findViewById(R.id.create_ok_id);
        btnok.setOnClickListener(new MyOnClickListener());
    }


    /**
     * Must run after findView, since it writes into the TextViews that findView looks up.
     */
    public void setData() {
        nickname.setText(groupUsers.getGroupname());
        jieshao.setText(groupUsers.getSignature());
        leixing.setText(groupUsers.getGtypename());
    }

    /**
     * One handler serves all four clickable views and picks the action by view id.
     */
    public class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.prfact_ziliao_id:
                    intent = new Intent(getApplicationContext(), OpenQun.class);
                    intent.putExtra("targetClassName", CreateSuccess.class.getName());
                    // The target screens use different extra keys for the same id: OpenQun reads
                    // "Groupsid" while AddGroupUsers reads "groupid".
                    intent.putExtra("Groupsid", groupUsers.getGroupids());

                    startActivity(intent);
                    CreateSuccess.this.overridePendingTransition(
                            R.anim.push_right_in, R.anim.push_left_out);
                    break;
                case R.id.invite_goodfriend_id:
                    intent = new Intent(getApplicationContext(),
                            AddGroupUsers.class);
                    // "targetClassName" names this screen as the caller, matching how the other
                    // screens pass it.
                    intent.putExtra("groupid", groupUsers.getGroupids());
                    intent.putExtra("targetClassName", CreateSuccess.class.getName());
                    startActivity(intent);
                    CreateSuccess.this.overridePendingTransition(
                            R.anim.push_right_in, R.anim.push_left_out);
                    break;
                case R.id.create_ok_id:
                // Both the OK button and the back image close the screen, sliding in the opposite
                // direction from the forward transitions.
                case R.id.image_id:
                    CreateSuccess.this.finish();
                    CreateSuccess.this.overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_right_out);
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Lists the groups a user created, followed by the groups they joined, fetched from the server by
 * miyaid. A tap does one of three things, chosen by the launch extras. onCreate reads the extras,
 * attaches GroupAdapter to the list and calls load. load's processResult refills the shared groups
 * list, then refreshes the adapter and the no-group label. onItemClick reads that same list by
 * position, so its order must match what the adapter shows.
 */
package com.zennelio.miya.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The groups a user created and joined (extra miyaid, default the current user). A tap opens the
 * group; with extra msg it returns the group as the chat to forward msg to; with extra flag 1 it
 * returns the chosen group's groupid and groupname.
 */
public class MyGroupAtivity extends CommonActivity implements AdapterView.OnItemClickListener {

    /**
     * Both GroupAdapter and onItemClick index into this list by row position; it is only refilled
     * in processResult.
     */
    private final ArrayList<GroupUsers> groups = new ArrayList<GroupUsers>();
    private final GroupAdapter adapter = new GroupAdapter();
    private String miyaid;
    /**
     * Non-null only when the activity is launched to forward a message; onItemClick checks it
     * before flag.
     */
    private SendMsg msg;
    /**
     * Defaults to 0 when the extra is missing, which means a tap opens the group; 1 means the
     * group is returned to the caller.
     */
    private int flag;
    private TextView noGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mygroup_layout);
        miyaid = getIntent().getStringExtra("miyaid");
        // A missing or empty miyaid falls back to the logged-in user's name.
        if (TextUtils.isEmpty(miyaid)) {
            miyaid = getMyApplication().getConfig().getUsername();
        }
        msg = (SendMsg) getIntent().getSerializableExtra("msg");
        flag = getIntent().getIntExtra("flag", 0);
        // The title changes only when someone else's groups are shown; for the current user the
        // layout's own title stays.
        if (!miyaid.equals(getMyApplication().getConfig().getUsername())) {
            ((TextView) findViewById(R.id.title_text)).setText("TA的群组");
        }
        noGroup = (TextView) findViewById(R.id.no_group);
        // Hidden until a result arrives, so the empty label doesn't show before the request has
        // finished.
        noGroup.setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.group_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });
        load();
    }

    private void load() {
        HttpUtil.doRequest("http://api.appserver.example/front/group/mygroups.htm",
                new HttpUtil.CachedRequest(this, "front/group/mygroups.htm" + miyaid) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("miyaid", miyaid);
                    }

                    @Override
                    protected boolean processResult(String json) throws Exception {
                        JSONObject object = new JSONObject(json);
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<List<GroupUsers>>() {
                        }.getType();
                        // optString with "[]" turns a missing myc or myadd key into an empty array
                        // instead of an exception; the null checks below cover Gson returning
                        // null.
                        List<GroupUsers> created = gson.fromJson(object.optString("myc", "[]"), type);
                        List<GroupUsers> joined = gson.fromJson(object.optString("myadd", "[]"), type);
                        // Clearing first makes each result replace the list rather than add to it;
                        // created groups go in first, then joined ones.
                        groups.clear();
                        if (created != null) {
                            groups.addAll(created);
                        }
                        if (joined != null) {
                            groups.addAll(joined);
                        }
                        adapter.notifyDataSetChanged();
                        // Example: both arrays empty leaves groups empty, so the no-group label
                        // becomes visible.
                        noGroup.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
                        return true;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        // A failure only shows the no-network toast; the list keeps whatever it
                        // held before.
                        toastNoNet();
                    }
                }, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupUsers group = groups.get(position);
        // The forward case is tested first, so a caller that passes both msg and flag 1 gets the
        // forward result.
        if (msg != null) {
            // Builds a chat entry for the group (count 0, flag yes, action gmsg) and returns it
            // together with the message to forward.
            Friends friend = new Friends();
            friend.groupid = group.getGroupids();
            friend.count = "0";
            friend.nickname = group.getGroupname();
            friend.flag = "yes";
            friend.action = "gmsg";
            friend.pic = group.getPic();
            Intent data = new Intent();
            data.putExtra("friend", friend);
            data.putExtra("msg", msg);
            setResult(RESULT_OK, data);
            back(null);
        } else if (flag == 1) {
            Intent data = new Intent();
            data.putExtra("groupid", group.getGroupids());
            data.putExtra("groupname", group.getGroupname());
            setResult(RESULT_OK, data);
            back(null);
        } else {
            // Default case: opens the group's page and passes this class's name as
            // targetClassName.
            Intent intent = new Intent(this, OpenQun.class);
            intent.putExtra("flag", "qunzu");
            intent.putExtra("Groupsid", group.getGroupids());
            intent.putExtra("targetClassName", MyGroupAtivity.class.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
    }

    private final class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.my_group_item, parent, false);
            }
            GroupUsers group = groups.get(position);
            ((TextView) convertView.findViewById(R.id.group_name)).setText(group.getGroupname());
            ((TextView) convertView.findViewById(R.id.signature)).setText(group.getSignature());
            ImageView pic = (ImageView) convertView.findViewById(R.id.group_img);
            // Cleared first because a recycled row would otherwise keep the previous group's
            // picture when this group has none.
            pic.setImageDrawable(null);
            // An empty pic or the literal text "null" leaves the image blank.
            if (!TextUtils.isEmpty(group.getPic()) && !"null".equals(group.getPic())) {
                getMyApplication().getImageLoader().displayImage(group.getPic(), pic);
            }
            return convertView;
        }
    }
}

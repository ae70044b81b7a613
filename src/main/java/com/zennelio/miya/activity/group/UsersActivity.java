/*
 * Lists a group's members with the creator first. The members come from the cuser and guserlist
 * extras when guserlist is given, and from the server otherwise. Both paths end in setMembers,
 * which rebuilds the shared members list that MemberAdapter draws and onItemClick reads by
 * position. whereflag decides what a tap does: return the member as the new owner (1), return them
 * as the one to @ (2), or open their home page.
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
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The members of a group (extra groupid; extras cuser and guserlist when the caller has them).
 * whereflag 1 picks the new owner (returns tomiyaid), whereflag 2 picks someone to @ in the chat
 * (returns nickname and miyaid); otherwise a tap opens the member's home page.
 */
public class UsersActivity extends CommonActivity implements AdapterView.OnItemClickListener {

    private final ArrayList<Users> members = new ArrayList<Users>();
    private final MemberAdapter adapter = new MemberAdapter();
    /**
     * Used only by load, as the request parameter and as the cache key.
     */
    private String groupid;
    /**
     * 0 when the extra is missing; any non-zero value also removes the current user from the list.
     */
    private int whereflag;
    /**
     * The logged-in user's name; it is used to drop oneself in pick modes and to choose between
     * the my and other home page.
     */
    private String me;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_users_activity);
        // Callers read the result intent without checking it for null.
        setResult(RESULT_CANCELED, new Intent());
        groupid = getIntent().getStringExtra("groupid");
        whereflag = getIntent().getIntExtra("whereflag", 0);
        me = getMyApplication().getConfig().getUsername();
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });
        Users cuser = (Users) getIntent().getSerializableExtra("cuser");
        ArrayList<Users> guserlist = (ArrayList<Users>) getIntent().getSerializableExtra("guserlist");
        // A passed guserlist skips the request entirely; cuser on its own does not.
        if (guserlist != null) {
            setMembers(cuser, guserlist);
        } else {
            load();
        }
    }

    /**
     * Puts the creator first, then each list member whose miyaid differs from the creator's, so a
     * creator who is also in the list appears once. Example: creator A and list [A, B, C] give [A,
     * B, C]; with whereflag 2 and me = B the result is [A, C].
     */
    private void setMembers(Users creator, List<Users> list) {
        members.clear();
        if (creator != null) {
            members.add(creator);
        }
        for (Users u : list) {
            if (creator == null || !TextUtils.equals(u.getMiyaid(), creator.getMiyaid())) {
                members.add(u);
            }
        }
        if (whereflag != 0) {
            // Nobody picks himself as the new owner or as the one to @.
            for (int i = members.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(members.get(i).getMiyaid(), me)) {
                    members.remove(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void load() {
        HttpUtil.doRequest("http://web.example/front/group/info.htm",
                new HttpUtil.CachedRequest(this, groupid) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("groupids", groupid);
                        params.put("miyaid", me);
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        JSONObject js = new JSONObject(result);
                        Gson gson = new Gson();
                        // A response without cuser gives no creator, so only the groupusers
                        // entries are listed.
                        Users creator = js.has("cuser")
                                ? gson.fromJson(js.getString("cuser"), Users.class) : null;
                        List<Users> list = gson.fromJson(js.optString("groupusers", "[]"),
                                new TypeToken<List<Users>>() {
                                }.getType());
                        // A null list becomes an empty one, because setMembers iterates over it.
                        setMembers(creator, list == null ? new ArrayList<Users>() : list);
                        return true;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        toastNoNet();
                    }
                }, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Users user = members.get(position);
        if (whereflag == 1) {
            Intent data = new Intent();
            data.putExtra("tomiyaid", user.getMiyaid());
            setResult(RESULT_OK, data);
            back(null);
        } else if (whereflag == 2) {
            Intent data = new Intent();
            data.putExtra("nickname", user.getNickname());
            data.putExtra("miyaid", user.getMiyaid());
            setResult(RESULT_OK, data);
            back(null);
        } else {
            Intent intent = new Intent(this, Discover_MyHome.class);
            // Passes "my" when the tapped member is the current user and "other" for everyone
            // else.
            intent.putExtra("flag", TextUtils.equals(me, user.getMiyaid()) ? "my" : "other");
            intent.putExtra("miyaId", user.getMiyaid());
            intent.putExtra("targetClassName", UsersActivity.class.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
    }

    private final class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.group_users_item, parent, false);
            }
            Users user = members.get(position);
            ((TextView) convertView.findViewById(R.id.nick_name)).setText(user.getNickname());
            ImageView pic = (ImageView) convertView.findViewById(R.id.user_pic);
            // Cleared first so a recycled row doesn't keep another member's picture.
            pic.setImageDrawable(null);
            // An empty pic or the literal text "null" leaves the avatar blank.
            if (!TextUtils.isEmpty(user.getPic()) && !"null".equals(user.getPic())) {
                getMyApplication().getImageLoader().displayImage(user.getPic(), pic);
            }
            return convertView;
        }
    }
}

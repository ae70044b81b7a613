/*
 * Fetches a list of users as JSON from the URL in the fragment's "url" argument and shows it. The
 * request sends the signed-in user's id. The response maps section keys to lists of users; it is
 * flattened in ascending key order into the friends list that the adapter reads. Tapping a row
 * opens Discover_MyHome for that user. onCreateView must set up the adapter, the empty-notice view
 * and miyaid before calling load, because the request callbacks use all three.
 */
package com.zennelio.miya.activity.my;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.adapter.FriendsAdapter;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The friends tab of MyFriendsActivity: the index-letter map of users from the "url" argument,
 * in letter order. A tap opens the user's home page.
 */
public class MyFriendsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The adapter holds this same list instance, so it is only cleared and refilled, never
     * replaced; a new list would leave the adapter drawing the old one.
     */
    private final ArrayList<Friends> friends = new ArrayList<Friends>();
    private FriendsAdapter adapter;
    private ListView listView;
    private TextView noFriend;
    private String miyaid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.miyafriends, container, false);
        listView = (ListView) view.findViewById(R.id.fl_lv_listfriend);
        noFriend = (TextView) view.findViewById(R.id.tv_no_friend);
        // Stays hidden until a response has been processed, and is shown only if that response
        // leaves the list empty.
        noFriend.setVisibility(View.GONE);
        Activity activity = getActivity();
        adapter = new FriendsAdapter(activity, friends, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Read before load runs, because both the request object and initParams use it.
        miyaid = ((ApplicationUtil) activity.getApplication()).getConfig().getUsername();
        // Without arguments or without a "url" entry, load returns at once, so the list stays
        // empty and the empty notice stays hidden.
        load(getArguments() == null ? null : getArguments().getString("url"));
        return view;
    }

    private void load(String url) {
        if (url == null) {
            return;
        }
        HttpUtil.doRequest(url, new HttpUtil.CachedRequest(getActivity(), miyaid) {
            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                // A body that does not parse throws out of processResult; if Gson yields null, the
                // loop is skipped and the list ends up empty.
                Map<String, List<Friends>> map = new Gson().fromJson(result,
                        new TypeToken<Map<String, List<Friends>>>() {
                        }.getType());
                friends.clear();
                if (map != null) {
                    // The TreeMap copy sorts sections by String order, while users keep the
                    // server's order inside each section. For example, keys "B", "A" and "#" come
                    // out as "#", "A", "B", because '#' has a lower char code than 'A'.
                    for (List<Friends> section : new TreeMap<String, List<Friends>>(map).values()) {
                        friends.addAll(section);
                    }
                }
                // The response can arrive after the fragment was removed. The list is still
                // refilled, but the views are touched only while the fragment is added.
                if (isAdded()) {
                    adapter.notifyDataSetChanged();
                    noFriend.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
                }
                return true;
            }

            @Override
            protected void processFailed(boolean fromCache) {
                // Only failures flagged fromCache raise the no-network toast; all others are
                // silent.
                if (fromCache) {
                    toastNoNet();
                }
            }
        }, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list are ignored, so get cannot throw here.
        if (position < friends.size()) {
            Intent intent = new Intent(getActivity(), Discover_MyHome.class);
            intent.putExtra("targetClassName", MyFriendsActivity.class.getName());
            // The target reads the key "miyaId" with a capital I, unlike the "miyaid" request
            // parameter.
            intent.putExtra("miyaId", friends.get(position).getMiyaid());
            intent.putExtra("flag", "other");
            startActivity(intent);
            // Must come right after startActivity so that the slide animation applies to this
            // launch.
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
    }
}

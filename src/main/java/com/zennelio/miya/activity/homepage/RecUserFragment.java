/*
 * Shows recommended users in a list. onCreate builds the adapter over the shared users list and
 * starts the request; onCreateView attaches that adapter to the darenlist view. The response body
 * is itself a JSON array, which processResult parses and puts in place of the current users.
 */
package com.zennelio.miya.activity.homepage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.adapter.RecommendUsersAdapter;
import com.zennelio.miya.bean.RecommendUsers;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tab "达人" of HomeActivtiy1: the recommended (most followed) users.
 */
public class RecUserFragment extends Fragment {

    private final ArrayList<RecommendUsers> users = new ArrayList<RecommendUsers>();
    private RecommendUsersAdapter adapter;
    private String miyaid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // The cast requires the host activity's application to be an ApplicationUtil.
        miyaid = ((ApplicationUtil) activity.getApplication()).getConfig().getUsername();
        // The adapter and the load are created in onCreate, before any view exists, so a rebuilt
        // view in onCreateView reuses the same adapter and data.
        adapter = new RecommendUsersAdapter(activity, users);
        load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recommenduser, container, false);
        ListView listView = (ListView) view.findViewById(R.id.darenlist);
        listView.setAdapter(adapter);
        return view;
    }

    private void load() {
        HttpUtil.doRequest("http://api.example/front/recommend/userlist.htm",
                new HttpUtil.CachedRequest(getActivity(), "recusers_" + miyaid) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("miyaid", miyaid);
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        // The whole response is parsed as a bare array, with no wrapping object.
                        List<RecommendUsers> list = new Gson().fromJson(result,
                                new TypeToken<List<RecommendUsers>>() {
                                }.getType());
                        // Each result replaces the list instead of adding to it.
                        users.clear();
                        if (list != null) {
                            users.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        return true;
                    }

                    // Failures are ignored: no message appears and the list keeps what it showed.
                    @Override
                    protected void processFailed(boolean fromCache) {
                    }
                }, false);
    }
}

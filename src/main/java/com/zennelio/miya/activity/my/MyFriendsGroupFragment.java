/*
 * Shows the friend and fan counts of a user and opens the matching list screen. onCreateView binds
 * both count views and both row layouts, then fetches user info for the signed-in user. The
 * response's friends and fans values go straight into the two count views. Both rows open
 * MyfansActivity; only the url, title and "fans" extras differ.
 */
package com.zennelio.miya.activity.my;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * The second tab of MyFriendsActivity: the user's relations by kind (friends, fans) with their
 * counts; each opens its list in MyfansActivity.
 */
public class MyFriendsGroupFragment extends Fragment implements View.OnClickListener {

    private TextView friendsNum;
    private TextView fansNum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_friends_group_layout, container, false);
        friendsNum = (TextView) view.findViewById(R.id.friends_num);
        fansNum = (TextView) view.findViewById(R.id.fans_num);
        view.findViewById(R.id.my_friend_layout).setOnClickListener(this);
        view.findViewById(R.id.my_fans_layout).setOnClickListener(this);
        // The counts are fetched again each time the view is created.
        queryUserInfo(((ApplicationUtil) getActivity().getApplication()).getConfig().getUsername());
        return view;
    }

    /**
     * Reloads the counts of the given user.
     */
    public void queryUserInfo(final String username) {
        // A detached fragment has no activity to build the request with, so nothing is fetched.
        if (getActivity() == null) {
            return;
        }
        HttpUtil.doRequest("http://web.app.example/front/user/info.htm",
                new HttpUtil.CachedRequest(getActivity(), false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        // The id sent is the method's argument, which need not be the signed-in
                        // user.
                        params.put("miyaid", username);
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        Users users = new Gson().fromJson(result, Users.class);
                        // The count views exist only after onCreateView, so an earlier call parses
                        // the response but changes nothing. Both views are set together, so
                        // checking one covers both.
                        if (users != null && friendsNum != null) {
                            friendsNum.setText(users.getFriends());
                            fansNum.setText(users.getFans());
                        }
                        return true;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                    }
                }, true);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), MyfansActivity.class);
        intent.putExtra("targetClassName", MyFriendsActivity.class.getName());
        // Any other view, which here is the friends row, takes the friends branch, and "fans" is
        // then not put at all.
        if (v.getId() == R.id.my_fans_layout) {
            intent.putExtra("url", "https://web.app.example/front/commbook/fans.htm");
            intent.putExtra("title", "我的粉丝");
            intent.putExtra("fans", true);
        } else {
            intent.putExtra("url", "https://web.app.example/front/commbook/myfriends.htm");
            intent.putExtra("title", "我的好友");
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
}

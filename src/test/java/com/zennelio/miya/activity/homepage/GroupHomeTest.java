package com.zennelio.miya.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;

import stubserver.Store;

@RunWith(AppTestRunner.class)
public class GroupHomeTest {
    @Test
    public void browseGroupHome() throws Exception {
        Store.User owner = Session.register("GhOwner", "secret1");
        Session.post("/front/group/create.htm", "miyaid", owner.miyaid, "groupname", "西湖妈妈", "signature", "hi",
                "gtype", "2", "area", "杭州", "lon", "120.16", "lat", "30.28");
        BDLocation loc = new BDLocation();
        loc.setCity("杭州市");
        loc.setLatitude(30.27);
        loc.setLongitude(120.15);
        loc.setAddrStr("杭州市西湖区");
        LocationClient.setTestLocation(loc);
        Store.User u = Session.register("GhUser", "secret1");
        Session.logIn(u, "secret1");
        Activity home = Robolectric.buildActivity(HomeActivtiy1.class).setup().get();
        System.out.println("HOME " + home);
        final GridView grid = (GridView) home.findViewById(R.id.grouptype_gridview);
        Screens.waitFor(() -> grid.getCount() > 0);
        System.out.println(Screens.visibleTexts(home));
        final ListView list = (ListView) home.findViewById(R.id.recommend_listview);
        Screens.waitFor(() -> list.getCount() > 2);
        System.out.println(Screens.visibleTexts(home));
        System.out.println("rows " + list.getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Screens.follow(home);
    }
}

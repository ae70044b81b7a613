/*
 * Checks the group home tab and the group type catalogue under Robolectric. Each test first
 * creates a group through the server as a fresh owner, then logs in another fresh user and opens
 * the screen. It follows taps into group lists or a group's page. home() sets a fixed test
 * location in the groups' city before building the activity, and noFix clears it after each test.
 * row() finds list rows by building each adapter view and gathering the text of every TextView
 * inside it, so tests can match a row by what it shows.
 */
package com.zennelio.miya.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.CityLifeGroupListActivity;
import com.zennelio.miya.activity.group.ExpectedGroupListActivity;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.activity.group.QunZuFenlei;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Store;

/** The group home tab and the group type catalogue. */
@RunWith(AppTestRunner.class)
public class GroupHomeTest {
    /**
     * Registers a new owner and creates the group in 宁波 at coordinates near the test location;
     * gtype chooses the type list it should appear in.
     */
    private static String group(String ownerNick, String name, String gtype) throws Exception {
        Store.User owner = Session.register(ownerNick, "secret1");
        String body = Session.post("/front/group/create.htm", "miyaid", owner.miyaid, "groupname", name,
                "signature", "intro", "gtype", gtype, "area", "宁波", "lon", "121.55", "lat", "29.87");
        // The returned id is the groupids field of the response's group object.
        return new JSONObject(body).getJSONObject("group").getString("groupids");
    }

    /** Logs a new user in and opens the group tab, the phone being in the given city. */
    private static Activity home(String nick) throws Exception {
        BDLocation loc = new BDLocation();
        loc.setCity("宁波市");
        loc.setLatitude(29.86);
        loc.setLongitude(121.54);
        loc.setAddrStr("宁波市海曙区");
        // Set before the activity is built, so that its location lookup gets this fix; city and
        // coordinates match the groups made by group().
        LocationClient.setTestLocation(loc);
        Session.logIn(Session.register(nick, "secret1"), "secret1");
        return Robolectric.buildActivity(HomeActivtiy1.class).setup().get();
    }

    @After
    public void noFix() {
        // The test location is set through a static call, so clearing it keeps one test's fix from
        // reaching the next.
        LocationClient.setTestLocation(null);
    }

    private static void tap(AdapterView<?> view, int position) {
        // Fires the item click with a freshly built view, using the position as both position and
        // id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    private static String texts(View v) {
        // A TextView yields its text plus a newline; a ViewGroup yields the joined text of its
        // children, depth first; any other view yields an empty string.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The position of the list row that shows the text (header rows included), or -1. */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built with no convert view and null views are skipped; the first matching
            // position wins.
            View v = list.getAdapter().getView(i, null, list);
            if (v != null && texts(v).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void groupHomeShowsTypesAndSameCityGroups() throws Exception {
        String gid = group("HomeOwner", "宁波妈妈群", "2");
        Activity home = home("HomeUser");
        ListView list = (ListView) home.findViewById(R.id.recommend_listview);
        // Must be above 0 because row 0 is the header with the search bar, so group rows come
        // after it.
        assertTrue(Screens.waitFor(() -> row(list, "宁波妈妈群") > 0));
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.grouptype_gridview);
        // The type grid holds five entries.
        assertEquals(5, grid.getAdapter().getCount());
        tap(list, row(list, "宁波妈妈群"));
        Activity qun = Screens.follow(home);
        assertTrue(qun instanceof OpenQun);
        // The group page receives the created id in the Groupsid extra.
        assertEquals(gid, qun.getIntent().getStringExtra("Groupsid"));
    }

    @Test
    public void gridOpensHotAndTypeLists() throws Exception {
        group("GridOwner", "育儿经验交流群", "5");
        Activity home = home("GridUser");
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.grouptype_gridview);
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 5));
        // Cell 0 opens the hot list; cell 4 then opens the list where the type 5 group must
        // appear.
        tap(grid, 0);
        Activity hot = Screens.follow(home);
        assertTrue(hot instanceof ExpectedGroupListActivity);
        ListView hotRows = (ListView) hot.findViewById(R.id.search_group_list);
        assertTrue(Screens.waitFor(() -> hotRows.getAdapter().getCount() > 0));
        Thread.sleep(1100);
        tap(grid, 4);
        Activity type = Screens.follow(home);
        assertTrue(type instanceof CityLifeGroupListActivity);
        ListView rows = (ListView) type.findViewById(R.id.group_listview);
        assertTrue(Screens.waitFor(() -> row(rows, "育儿经验交流群") > 0));
    }

    @Test
    public void searchBarFindsNearbyGroupsByKeyword() throws Exception {
        group("FindOwner", "宁波搜索小组", "2");
        Activity home = home("FindUser");
        ListView list = (ListView) home.findViewById(R.id.recommend_listview);
        // The result is not asserted; the wait only gives the rows time to load.
        Screens.waitFor(() -> row(list, "宁波搜索小组") > 0);
        // The search bar lives in the list's first row, so it is reached through a freshly built
        // row view.
        list.getAdapter().getView(0, null, list).findViewById(R.id.search_layout).performClick();
        Activity search = Screens.follow(home);
        ((EditText) search.findViewById(R.id.edit_kegword)).setText("搜索小组");
        search.findViewById(R.id.bt_search).performClick();
        // The result list may not exist until the search has finished, hence the null check inside
        // the wait.
        assertTrue(Screens.waitFor(() -> search.findViewById(R.id.search_group_list) != null
                && row((ListView) search.findViewById(R.id.search_group_list), "宁波搜索小组") >= 0));
        ListView found = (ListView) search.findViewById(R.id.search_group_list);
        tap(found, row(found, "宁波搜索小组"));
        assertTrue(Screens.follow(search) instanceof OpenQun);
    }

    @Test
    public void typeCatalogueOpensTheGroupsOfAType() throws Exception {
        group("CatOwner", "兴趣爱好手工群", "6");
        Session.logIn(Session.register("CatUser", "secret1"), "secret1");
        Activity types = Robolectric.buildActivity(GroupTypeActivity.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) types.findViewById(R.id.grouptype_gridview);
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 5));
        // Cell 3 opens the list that should hold the type 6 group.
        tap(grid, 3);
        Activity list = Screens.follow(types);
        assertTrue(list instanceof QunZuFenlei);
        ListView rows = (ListView) list.findViewById(R.id.group_listview);
        assertTrue(Screens.waitFor(() -> row(rows, "兴趣爱好手工群") >= 0));
    }
}

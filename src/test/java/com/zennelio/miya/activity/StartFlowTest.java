/*
 * Checks the launch path. The launcher screen leads through two started screens to the guide on a
 * first run. The guide's last page leads to the register and login screen, and a second launch in
 * the same test skips the guide.
 */
package com.zennelio.miya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The start: the guide on the first run, the landing screen on later runs. */
@RunWith(AppTestRunner.class)
public class StartFlowTest {
    private static Activity start() throws Exception {
        Activity launcher = Robolectric.buildActivity(StartActivity2.class).setup().get();
        // Follows two hops: the screen the launcher starts, then the one that screen starts.
        return Screens.follow(Screens.follow(launcher));
    }

    @Test
    public void firstRunShowsTheGuideThenTheLandingScreen() throws Exception {
        Activity guide = start();
        assertEquals(StartActivity.class, guide.getClass());

        ViewPager pager = (ViewPager) guide.findViewById(R.id.contentPager);
        // Jumps to the last page; with four pages, getCount() - 1 gives index 3.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Screens.waitFor(() -> true);
        // the guide's pictures are ImageViews; its last page is the one to tap
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (!(pager.getChildAt(i) instanceof ImageView)) {
                pager.getChildAt(i).performClick();
            }
        }
        assertEquals(RegistLoginActivity.class, Screens.follow(guide).getClass());

        // The first run is now recorded, so this second start lands on the register and login
        // screen directly.
        assertTrue(start() instanceof RegistLoginActivity);
    }
}

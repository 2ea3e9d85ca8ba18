/*
 * Walks every screen and checks that a failed banner load leaves its ad container hidden.
 */
package com.selroza.fivecarddialeretisalat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen puts a banner in its container, and hides the container when the load fails. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {

    @Test
    public void everyScreenHidesItsBannerWhenTheLoadFails() {
        Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertHiddenAfterFailedLoad(about.getWindow().getDecorView());
        HomeActivity home = startHome();
        // The settings and favourites pages are checked straight after start; call and history are
        // checked only after tab 0 is shown.
        assertHiddenAfterFailedLoad(HomeActivity.settingsFragment.getView());
        assertHiddenAfterFailedLoad(HomeActivity.favouritesFragment.getView());
        showTab(home, 0);
        assertHiddenAfterFailedLoad(HomeActivity.callFragment.getView());
        assertHiddenAfterFailedLoad(HomeActivity.historyFragment.getView());
    }

    private static void assertHiddenAfterFailedLoad(View screen) {
        // Each screen must hold adContainerView, and its first child must be the AdView.
        ViewGroup container = screen.findViewById(R.id.adContainerView);
        assertEquals(View.GONE, container.getVisibility());
        // Forced visible, so the later GONE proves the failure handling hid it again.
        container.setVisibility(View.VISIBLE);
        ((AdView) container.getChildAt(0)).loadAd(new AdRequest.Builder().build());
        // Runs the queued load callbacks on the main looper.
        idle();
        assertEquals(View.GONE, container.getVisibility());
    }
}

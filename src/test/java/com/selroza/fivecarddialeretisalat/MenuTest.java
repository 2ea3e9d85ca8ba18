/*
 * Robolectric tests of the toolbar menu. Each test clicks an item with clickMenuItem and reads the
 * Intent the activity started with getNextStartedActivity. Which Intent rate and contact send
 * depends on what the package manager resolves: handle() registers an activity for one exact
 * Intent. With checkActivities(true), a started Intent that has no registered activity fails, so
 * the test can step from a state where only the web link resolves to one where market and mail
 * also do.
 */
package com.selroza.fivecarddialeretisalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The toolbar menu: clear history, share, rate, contact and about. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    @Test
    public void clearHistoryEmptiesTheHistoryAndItsList() {
        prefs().edit().putString("HistoryString", "[{\"first\":\"Ann\",\"second\":\"0091123456\",\"third\":\"20260101_101010\"}]").commit();
        HomeActivity home = startHome();
        showTab(home, 1);
        ListView list = HomeActivity.historyFragment.getView().findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertNotNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_clearHistory));

        shadowOf(home).clickMenuItem(R.id.action_clearHistory);
        idle();
        // Clearing removes the key altogether instead of writing an empty list.
        assertNull(prefs().getString("HistoryString", null));
        // The list already on screen is emptied in place, without reopening the tab.
        assertEquals(0, list.getCount());
    }

    @Test
    public void shareRateAndContactStartTheirIntents() {
        HomeActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.menu_item_share);
        // Share is clicked before activity checks are switched on, so the chooser is recorded even
        // though no handler is registered for it.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + home.getPackageName()));

        // The link is built from the package name so it matches whatever application id the test
        // build runs under.
        String web = "http://play.google.com/store/apps/details?id=" + home.getPackageName();
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(home).clickMenuItem(R.id.action_rate);
        // Only the web store link resolves so far, so rate falls back to it.
        assertEquals(web, shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.action_contact);
        // No mail handler is registered yet, so contact starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + home.getPackageName())));
        handle(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        shadowOf(home).clickMenuItem(R.id.action_rate);
        // Once the market link resolves, rate prefers it over the web one.
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.action_contact);
        Intent mailIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mailIntent.getAction());
        assertEquals("mailto:", mailIntent.getDataString());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        HomeActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals(AboutUsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Makes the package manager resolve exactly this Intent to an activity in another package. The
     * tests only check which Intent is started, so that activity is never launched.
     */
    private static void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}

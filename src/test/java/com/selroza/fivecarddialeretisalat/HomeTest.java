/*
 * Robolectric tests of Home's tab bar: its four titled tabs with icons, and the tab it opens on
 * with and without a saved card. A third test checks that the toolbar's clear-history item still
 * empties the History page that the fragment manager rebuilds after the activity is recreated.
 */
package com.selroza.fivecarddialeretisalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.selroza.fivecarddialeretisalat.favourites.HistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void fourTabsWithIconsAndSettingsSelectedWithoutCard() {
        HomeActivity home = startHome();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Call", "History", "Favourites", "Settings"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // With no card saved, Home starts on the last tab, Settings.
        assertEquals(3, tabs.getSelectedTabPosition());
    }

    @Test
    public void withACardTheCallTabStaysSelected() {
        saveCard("Du", "80043556", "1", "1234", "91");
        TabLayout tabs = startHome().findViewById(R.id.tabs);
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    /** After a recreation, such as a rotation, clearing the history empties the restored History page. */
    @Test
    public void afterRecreationClearHistoryEmptiesTheRestoredHistoryList() {
        saveCard("Du", "80043556", "1", "1234", "91");
        // One entry, in the JSON form Gson gives a StringTriple.
        prefs().edit().putString("HistoryString", "[{\"first\":\"Ann\",\"second\":\"1\",\"third\":\"20260101_101010\"}]").commit();
        // recreate() tears the activity down and rebuilds it with its fragments restored.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
        idle();
        ListView list = null;
        // The page is looked up among the restored fragments rather than through
        // HomeActivity.historyFragment, so the list checked is the one on screen. If no
        // HistoryFragment is found, list stays null and the next line throws.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page instanceof HistoryFragment) list = page.requireView().findViewById(R.id.listView);
        }
        assertEquals(1, list.getCount());
        shadowOf(home).clickMenuItem(R.id.action_clearHistory);
        idle();
        assertEquals(0, list.getCount());
    }
}

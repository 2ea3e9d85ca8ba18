package com.selroza.fivecarddialeretisalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        assertEquals(3, tabs.getSelectedTabPosition());
    }

    @Test
    public void withACardTheCallTabStaysSelected() {
        saveCard("Du", "80043556", "1", "1234", "91");
        TabLayout tabs = startHome().findViewById(R.id.tabs);
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}

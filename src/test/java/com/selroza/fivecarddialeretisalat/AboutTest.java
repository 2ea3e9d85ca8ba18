/*
 * Checks the about screen's version label, its social page button and its up navigation.
 */
package com.selroza.fivecarddialeretisalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTest {

    @Test
    public void showsTheVersionOpensFacebookAndGoesBack() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version 2.8", ((TextView) about.findViewById(R.id.version)).getText().toString());

        // With no app installed for the page, the button opens a web link.
        about.findViewById(R.id.btnFacebook).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing that package in the shadow package manager makes the same button open the
        // app's own page URI instead.
        shadowOf(about.getPackageManager()).installPackage(facebook);
        about.findViewById(R.id.btnFacebook).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("fb://page/"));

        // Up navigation must finish the activity.
        about.onSupportNavigateUp();
        assertTrue(about.isFinishing());
    }
}

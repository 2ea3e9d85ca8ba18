/*
 * Robolectric test of SplashActivity without AppTest's helpers. On a first launch it shows its
 * layout, then after about a second starts Home and finishes. Launched again in the same process,
 * it sets no layout and forwards to Home at once.
 */
package com.selroza.fivecarddialeretisalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The app's start: the launcher shows its splash once per process, then Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensHomeAfterASecondThenLaterLaunchesGoStraightHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.bgLayout));
        // The main looper is advanced in two steps: nothing is started at 900 ms and Home is
        // started by 1100 ms, so the delay lies between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Home is actually started from that Intent before the second launch.
        Robolectric.buildActivity(HomeActivity.class, home).setup();

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(again.findViewById(R.id.bgLayout));
        Intent straight = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), straight.getComponent().getClassName());
        // assertEquals on the whole flags value means REORDER_TO_FRONT is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, straight.getFlags());
        assertTrue(again.isFinishing());
    }
}

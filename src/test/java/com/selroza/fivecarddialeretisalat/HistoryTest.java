/*
 * Robolectric tests of the History tab. Each test seeds the call history, opens Home on tab 1 and
 * drives its ListView through AppTest's touch, dialog and toast helpers. The history is written
 * before Home starts, as a Gson array of StringTriple (name, number, yyyyMMdd_HHmmss stamp) under
 * "HistoryString". The tests then check the row texts, the Intent the activity starts, and the
 * array that stored() reads back.
 */
package com.selroza.fivecarddialeretisalat;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.*;

import com.google.gson.Gson;
import com.selroza.fivecarddialeretisalat.data.StringTriple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

    /**
     * Stamps the call at 14:05 on the day daysAgo before today, so daysAgo 1 gives yesterday's
     * date followed by "_140500"; the row test reads that fixed time back as "02:05 PM".
     */
    private static StringTriple call(String name, String number, int daysAgo) {
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        return new StringTriple(name, number, LocalDate.now().minusDays(daysAgo).atTime(14, 5).format(stamp));
    }

    private static void store(StringTriple... calls) {
        prefs().edit().putString("HistoryString", new Gson().toJson(calls)).commit();
    }

    /**
     * Gives "name number|" for each entry in stored order and leaves out the stamps, so the result
     * does not depend on the clock. The key must hold a history: with none, fromJson returns null
     * and the loop throws.
     */
    private static String stored() {
        StringBuilder all = new StringBuilder();
        for (StringTriple c : new Gson().fromJson(prefs().getString("HistoryString", null), StringTriple[].class)) {
            all.append(c.first).append(' ').append(c.second).append('|');
        }
        return all.toString();
    }

    private static ListView open(HomeActivity home) {
        showTab(home, 1);
        return HomeActivity.historyFragment.requireView().findViewById(R.id.listView);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Rows in stored order: name, number, and today's time, "Yesterday", a weekday or "". */
    @Test
    @Config(qualifiers = "h640dp")
    public void rowsShowNameNumberAndCallTime() {
        // The fourth stamp is not in yyyyMMdd_HHmmss form. The h640dp height qualifier gives the
        // list room to lay out all four rows, which text() needs because getChildAt only reaches
        // rows that are laid out.
        store(call("Ann", "1", 0), call("Bob", "2", 1), call("Cy", "3", 3), new StringTriple("Di", "4", "2024-01-01"));
        ListView list = open(startHome());
        String weekday = LocalDate.now().minusDays(3).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        // A call from today shows its time on a 12-hour clock, so 14:05 gives "02:05 PM". One day
        // back gives "Yesterday", three days back gives the weekday, and the stamp that cannot be
        // parsed gives nothing.
        String[][] rows = {{"Ann", "1", "02:05 PM"}, {"Bob", "2", "Yesterday"}, {"Cy", "3", weekday}, {"Di", "4", ""}};
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i][0], text(list, i, R.id.tv_name));
            assertEquals(rows[i][1], text(list, i, R.id.tv_num));
            assertEquals(rows[i][2], text(list, i, R.id.tv_date));
        }
    }

    /** A tap confirms, calls with the card's dial string and records the call in front. */
    @Test
    public void tapConfirmsThenCallsAgainAndRecordsTheCallInFront() {
        saveCard("Etisalat", "800505", "2", "1234", "91");
        grant(Manifest.permission.CALL_PHONE);
        store(call("Ann", "0091111", 1), call("Bob", "0092222", 2));
        HomeActivity home = startHome();
        ListView list = open(home);
        touchRow(list, 1, 0, 300, 300);
        assertEquals("Confirm Number", ((TextView) lastDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("0092222", dialogMessage(lastDialog()));
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, sent.getAction());
        // The expected data is the provider code, the language code, the card number ending in #,
        // two commas, then the dialled number ending in #. Uri.encode escapes the commas and #
        // signs to match the Intent's data.
        assertEquals("tel:" + Uri.encode("800505,2,1234#,,0092222#"), sent.getDataString());
        // The new call is put in front and Bob's old entry stays, so one number can be listed
        // twice.
        assertEquals("Bob 0092222|Ann 0091111|Bob 0092222|", stored());
        assertEquals("Bob", text(list, 0, R.id.tv_name));
        assertTrue(text(list, 0, R.id.tv_date).matches("\\d\\d:\\d\\d [AP]M"));
    }

    /** A call with 50 stored keeps 50: the oldest goes. */
    @Test
    public void aCallWithFiftyStoredDropsTheOldest() {
        saveCard("Du", "80043556", "1", "1234", "91");
        grant(Manifest.permission.CALL_PHONE);
        StringTriple[] full = new StringTriple[50];
        for (int i = 0; i < 50; i++) full[i] = call("N" + i, "00" + i, 2);
        store(full);
        touchRow(open(startHome()), 0, 0, 300, 300);
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        String history = stored();
        // split drops the empty piece after the last '|', so 50 entries give 50 parts.
        assertEquals(50, history.split("\\|").length);
        // Calling N0 again puts a copy in front and pushes N49 off the end, so the list starts N0,
        // N0, N1 and ends at N48.
        assertTrue(history.startsWith("N0 000|N0 000|N1 001|") && history.endsWith("|N48 0048|"));
    }

    /** The swipe menu's delete item and a long press's Delete remove an entry. */
    @Test
    public void swipeDeleteOrLongPressDeleteRemovesTheEntry() {
        store(call("Ann", "1", 0), call("Bob", "2", 0), call("Cy", "3", 0));
        ListView list = open(startHome());
        // A drag on row 1 from x 300 leftwards to 150 opens its swipe menu. The tap that follows
        // at x 300 hits the delete item, so Bob goes and Cy moves up to row 1.
        touchRow(list, 1, 0, 300, 260, 220, 180, 150, 150);
        touchRow(list, 1, 0, 300, 300);
        assertEquals("Cy", text(list, 1, R.id.tv_name));
        // A hold time of 1000 instead of 0 turns this touch into a long press on Ann's row, and
        // its dialog shows her number.
        touchRow(list, 0, 1000, 300, 300);
        assertEquals("1", dialogMessage(lastDialog()));
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        assertEquals("Cy", text(list, 0, R.id.tv_name));
        assertEquals("Cy 3|", stored());
    }

    /** No call without card, on a phone that cannot call, or with CALL_PHONE refused. */
    @Test
    public void noCallWithoutCardPhoneOrPermission() {
        store(call("Ann", "1", 0));
        touchRow(open(startHome()), 0, 0, 300, 300);
        assertEquals("Please add your card details in settings", lastToast());
        assertNull(lastDialog());
        saveCard("Du", "80043556", "1", "1234", "91");
        HomeActivity home = startHome();
        TelephonyManager phone = home.getSystemService(TelephonyManager.class);
        // This shadows Home's own TelephonyManager, so a phone type of none makes the confirmed
        // call end in a toast.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ListView list = open(home);
        touchRow(list, 0, 0, 300, 300);
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        assertEquals("Your device not supporting calls", lastToast());
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        touchRow(list, 0, 0, 300, 300);
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        // CALL_PHONE is never granted in this test, so the call requests it; answerPermission
        // denies the request and returns the permissions that were asked for.
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, answerPermission(home, PERMISSION_DENIED));
        assertEquals("Please Give Permission to Card Dialer for making call", lastToast());
        assertEquals("Ann 1|", stored());
    }
}

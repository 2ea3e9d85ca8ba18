/*
 * Exercises the favourites tab: adding picked contacts, tapping a row to call, and removing rows
 * by swipe menu, long press and the row's button. Favourites are seeded and read back as a JSON
 * array of StringPair under FavouriteString, and rows are touched through AppTest.touchRow on the
 * list view. The fake contacts provider supplies each picked contact.
 */
package com.selroza.fivecarddialeretisalat;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.selroza.fivecarddialeretisalat.data.StringPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends AppTest {

    private static void store(StringPair... favourites) {
        // Written before startHome so the tab loads them, in list order.
        prefs().edit().putString("FavouriteString", new Gson().toJson(favourites)).commit();
    }

    private static String stored() {
        // Flattens the stored array to "name number|" per entry, so order and content compare as
        // one string.
        StringBuilder all = new StringBuilder();
        for (StringPair f : new Gson().fromJson(prefs().getString("FavouriteString", null), StringPair[].class)) {
            all.append(f.first).append(' ').append(f.second).append('|');
        }
        return all.toString();
    }

    private static View page() {
        // requireView fails if the page has no view yet.
        return HomeActivity.favouritesFragment.requireView();
    }

    private static ListView open(HomeActivity home) {
        showTab(home, 2);
        return page().findViewById(R.id.listView);
    }

    private static String name(ListView list, int row) {
        // row is a child index, so it matches the position only while the list is scrolled to the
        // top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_name)).getText().toString();
    }

    private static Intent clickContacts(HomeActivity home) {
        page().findViewById(R.id.btnContact).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static void pick(HomeActivity home, Intent picker, Object... contact) {
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Contacts.row = contact;
        // The URI id mirrors the contact's id column, though the fake provider ignores it.
        Uri uri = Uri.parse("content://com.android.contacts/data/" + contact[0]);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A picked contact goes in front as digits; the same name and number again adds nothing. */
    @Test
    public void aPickedContactIsAddedInFrontAsDigitsOnlyOnce() {
        // Registered before the app starts so its contact lookups reach the fake.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        grant(Manifest.permission.READ_CONTACTS);
        store(new StringPair("Old", "1"));
        HomeActivity home = startHome();
        ListView list = open(home);
        // The has-number flag is "1" and the number is formatted; only digits are kept, giving
        // 971501234567.
        pick(home, clickContacts(home), 7, "Ann", "1", "+971 (50) 123-4567");
        // The same name and number again must leave the stored list unchanged.
        pick(home, clickContacts(home), 7, "Ann", "1", "+971 (50) 123-4567");
        assertEquals("Ann 971501234567|Old 1|", stored());
        // The same number under another name is still added, so duplicates are matched on both
        // fields.
        pick(home, clickContacts(home), 8, "Bo", "1", "971501234567");
        assertEquals("Bo 971501234567|Ann 971501234567|Old 1|", stored());
        assertEquals("Bo", name(list, 0));
    }

    /** A tap confirms 00 + country code + last ten digits, calls and records the tapped name. */
    @Test
    public void tapConfirmsTheInternationalNumberThenCalls() {
        saveCard("Etisalat", "800505", "1", "1234", "91");
        grant(Manifest.permission.CALL_PHONE);
        store(new StringPair("Ann", "971501234567"), new StringPair("Bob", "2"), new StringPair("Cy", "3"));
        HomeActivity home = startHome();
        // DOWN and UP at x 100 with no pause is a plain tap on the first row.
        touchRow(open(home), 0, 0, 100, 100);
        // 971501234567 keeps its last ten digits, 1501234567, with 00 and code 91 in front.
        assertEquals("00911501234567", dialogMessage(lastDialog()));
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, sent.getAction());
        // Same layout as the call tab: code, language, card, '#', two commas, number, '#'.
        assertEquals("tel:" + Uri.encode("800505,1,1234#,,00911501234567#"), sent.getDataString());
        String history = prefs().getString("HistoryString", "");
        assertTrue(history.startsWith("[{\"first\":\"Ann\",\"second\":\"00911501234567\""));
    }

    /** Swipe on any row, long press or the row's button removes a favourite. */
    @Test
    public void swipeLongPressOrTheRowButtonRemoves() {
        store(new StringPair("A", "1"), new StringPair("B", "2"), new StringPair("C", "3"), new StringPair("D", "4"));
        ListView list = open(startHome());
        // Drags row 0 left by 150 pixels over several moves, then releases.
        touchRow(list, 0, 0, 300, 260, 220, 180, 150, 150);
        // A tap at x 300 on the same row; afterwards row 0 shows B, with no dialog answered.
        touchRow(list, 0, 0, 300, 300);
        assertEquals("B", name(list, 0));
        // Holding DOWN for 1000 ms makes a long press, and the dialog shows B's number 2.
        touchRow(list, 0, 1000, 100, 100);
        assertEquals("2", dialogMessage(lastDialog()));
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        // Child 1 is now the last row, D; its button asks before removing.
        list.getChildAt(1).findViewById(R.id.buttonFav).performClick();
        assertEquals("Remove from favourites?", shadowOf((AlertDialog) lastDialog()).getTitle().toString());
        assertEquals("4", dialogMessage(lastDialog()));
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        assertEquals("C", name(list, 0));
        assertEquals("C 3|", stored());
    }

    /** Without a card a tap asks for one; after saving one in Settings a tap dials with it. */
    @Test
    public void afterCardDetailsAreSavedInSettingsATapDialsWithThem() {
        grant(Manifest.permission.CALL_PHONE);
        store(new StringPair("Ann", "971501234567"));
        HomeActivity home = startHome();
        ListView list = open(home);
        // With no card saved, the tap only toasts and opens no dialog.
        touchRow(list, 0, 0, 100, 100);
        assertEquals("Please add your card details in settings", lastToast());
        assertNull(lastDialog());
        showTab(home, 3);
        // Fills the settings form and submits it, then confirms the save dialog.
        View form = HomeActivity.settingsFragment.requireView();
        ((EditText) form.findViewById(R.id.cardnumber_field)).setText("5678");
        ((Spinner) form.findViewById(R.id.spinner_provider)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner_country)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner_langugae_du)).setSelection(3);
        form.findViewById(R.id.btnSubmit).performClick();
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        // Back on favourites, the same list view now dials with the saved card.
        showTab(home, 2);
        touchRow(list, 0, 0, 100, 100);
        // The country chosen in settings gives code 92 in front of the last ten digits.
        assertEquals("00921501234567", dialogMessage(lastDialog()));
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        String dialled = shadowOf(home).getNextStartedActivity().getDataString();
        // Decoded, this is the second provider's layout with language 3 and card 5678 from the
        // form.
        assertEquals("tel:" + Uri.encode("80043556,,3,5678#,00921501234567#"), dialled);
    }

    /** The contact button asks for READ_CONTACTS first; a contact without number adds nothing. */
    @Test
    public void contactButtonAsksForContactsPermissionAndSkipsContactsWithoutNumber() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        store(new StringPair("Ann", "1"));
        HomeActivity home = startHome();
        open(home);
        page().findViewById(R.id.btnContact).performClick();
        // The request names only READ_CONTACTS, and a denial only toasts.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, answerPermission(home, PERMISSION_DENIED));
        assertEquals("Please Give Permission to Card Dialer for Accessing Your Contacts", lastToast());
        page().findViewById(R.id.btnContact).performClick();
        answerPermission(home, PERMISSION_GRANTED);
        // A has-number flag of "0" and no number: the pick adds nothing.
        pick(home, shadowOf(home).getNextStartedActivity(), 8, "Bob", "0", null);
        assertEquals("Ann 1|", stored());
    }
}

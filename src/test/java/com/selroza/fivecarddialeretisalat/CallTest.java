/*
 * Drives the call tab end to end: card details in preferences, the number field and confirmation
 * dialog, the dial intent, the stored last number and history, and the contact picker and
 * permission prompts. Each test seeds preferences and permissions before startHome so the tab
 * reads them when it is created.
 */
package com.selroza.fivecarddialeretisalat;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.selroza.fivecarddialeretisalat.data.StringTriple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppTest {

    private static EditText field(View tab) {
        return tab.findViewById(R.id.number_field);
    }

    private static void click(View tab, int id) {
        tab.findViewById(id).performClick();
        idle();
    }

    private static void confirmCall(View tab) {
        // A call first shows a confirmation dialog, and BUTTON_POSITIVE accepts it.
        click(tab, R.id.btnCall);
        clickDialog(lastDialog(), BUTTON_POSITIVE);
    }

    private static StringTriple[] history() {
        // History is a JSON array of StringTriple under HistoryString.
        return new Gson().fromJson(prefs().getString("HistoryString", null), StringTriple[].class);
    }

    /** The field starts at "00"+code; a confirmed call dials the encoded Etisalat string and records number and history, newest first. */
    @Test
    public void confirmedCallDialsEtisalatStringAndRecordsIt() {
        // The stored country code 91 gives the starting field text 0091.
        saveCard("Etisalat", "800505", "2", "1234567", "91");
        // One older entry, so the test can check that new calls go in front.
        prefs().edit().putString("HistoryString", "[{\"first\":\"Old\",\"second\":\"0091111\",\"third\":\"20240101_000000\"}]").commit();
        grant(CALL_PHONE);
        HomeActivity home = startHome();
        View tab = showTab(home, 0);
        assertEquals("0091", field(tab).getText().toString());
        field(tab).setText("00919876543210");
        click(tab, R.id.btnCall);
        // The dialog shows the number as typed.
        assertEquals("00919876543210", dialogMessage(lastDialog()));
        clickDialog(lastDialog(), BUTTON_POSITIVE);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Percent-encoded tel data; decoded, it is code, language, card, '#', two commas, the
        // number and '#', each part taken from saveCard.
        assertEquals("tel:800505%2C2%2C1234567%23%2C%2C00919876543210%23", call.getDataString());
        assertEquals("00919876543210", prefs().getString("lastCalledNumber", null));
        StringTriple[] history = history();
        assertEquals(2, history.length);
        assertEquals("00919876543210", history[0].second);
        // The call time is stored as eight digits, an underscore and six digits.
        assertTrue(history[0].third.matches("\\d{8}_\\d{6}"));
        assertEquals("Old", history[1].first);
    }

    /** No card, a four-character number, or a device without a phone each get their toast and no call. */
    @Test
    public void callRefusedWithoutCardShortNumberOrPhone() {
        View tab = showTab(startHome(), 0);
        field(tab).setText("00919876543210");
        click(tab, R.id.btnCall);
        // No card is saved yet, so the call is refused with a toast.
        assertEquals("Please add your card details in settings", lastToast());
        saveCard("Etisalat", "800505", "2", "1234567", "91");
        // A fresh HomeActivity picks up the card saved just above.
        HomeActivity home = startHome();
        tab = showTab(home, 0);
        // Only 00 and the code: four characters are refused before any confirmation dialog.
        field(tab).setText("0091");
        click(tab, R.id.btnCall);
        assertEquals("Please enter valid phone number to call", lastToast());
        assertNull(lastDialog());
        // With no phone radio, the refusal comes only after the dialog is confirmed.
        shadowOf(home.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        field(tab).setText("00919876543210");
        confirmCall(tab);
        assertEquals("Your device not supporting calls", lastToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Without CALL_PHONE the call asks first and places the encoded Du call once granted. */
    @Test
    public void callAsksForPhonePermissionAndDialsDuOnceGranted() {
        // The second provider's card, whose dial string uses a different comma layout.
        saveCard("Du", "80043556", "1", "4321", "92");
        HomeActivity home = startHome();
        View tab = showTab(home, 0);
        field(tab).setText("00923001234567");
        confirmCall(tab);
        // Granted on the shadow as well, so the app's own permission check passes when the result
        // arrives.
        grant(CALL_PHONE);
        assertEquals(CALL_PHONE, answerPermission(home, PERMISSION_GRANTED)[0]);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Decoded, this is code, two commas, language, card, '#', one comma, the number and '#'.
        assertEquals("tel:80043556%2C%2C1%2C4321%23%2C00923001234567%23", call.getDataString());
    }

    /** After READ_CONTACTS is granted the picker opens; the picked number fills the field and its name goes into the next call's history. */
    @Test
    public void pickedContactFillsFieldAndNamesTheNextCall() {
        saveCard("Etisalat", "800505", "2", "1234567", "91");
        grant(CALL_PHONE);
        // The columns are id, name, has-number flag and number; the fake provider returns this row
        // for any query.
        Contacts.row = new Object[]{5, "Ravi Kumar", 1, "+91 98765-43210"};
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View tab = showTab(home, 0);
        // Without READ_CONTACTS, the button requests it before opening the picker.
        click(tab, R.id.btnContact);
        grant(READ_CONTACTS);
        assertEquals(READ_CONTACTS, answerPermission(home, PERMISSION_GRANTED)[0]);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.getType());
        // Mirrors the activity going to the background while the picker is up, then coming back
        // for the result.
        controller.pause().stop().restart();
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
        controller.resume();
        idle();
        // +91 98765-43210 keeps its digits 919876543210; the last ten, 9876543210, get 00 and the
        // saved code 91 in front.
        assertEquals("00919876543210", field(tab).getText().toString());
        confirmCall(tab);
        // The picked name is stored with the next confirmed call.
        assertEquals("Ravi Kumar", history()[0].first);
        assertEquals("00919876543210", history()[0].second);
    }

    /** A contacts denial toasts; with READ_CONTACTS already granted the button opens the picker at once. */
    @Test
    public void contactsDenialToastsAndGrantedPermissionOpensPickerDirectly() {
        HomeActivity home = startHome();
        View tab = showTab(home, 0);
        click(tab, R.id.btnContact);
        assertEquals(READ_CONTACTS, answerPermission(home, PERMISSION_DENIED)[0]);
        assertEquals("Please Give Permission to Card Dialer for Accessing Your Contacts", lastToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Once granted, a click goes straight to the picker with no new request.
        grant(READ_CONTACTS);
        click(tab, R.id.btnContact);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.getType());
    }
}

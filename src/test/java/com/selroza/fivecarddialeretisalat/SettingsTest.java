/*
 * Robolectric tests of the Settings tab (index 3), where a card number, provider, destination
 * country and language are entered and submitted. The helpers look up views on the tab. Spinner
 * selections reach their listeners through the main looper, so pick idles before the next step,
 * and save idles as well so that anything the submit posts has run. A saved card is checked by
 * starting a fresh Home and opening the tab again.
 */
package com.selroza.fivecarddialeretisalat;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    private static void type(View tab, int id, String text) {
        ((EditText) tab.findViewById(id)).setText(text);
    }

    private static void pick(View tab, int id, int position) {
        ((Spinner) tab.findViewById(id)).setSelection(position);
        idle();
    }

    private static void save(View tab) {
        tab.findViewById(R.id.btnSubmit).performClick();
        idle();
    }

    private static String text(View tab, int id) {
        return ((EditText) tab.findViewById(id)).getText().toString();
    }

    private static int position(View tab, int id) {
        return ((Spinner) tab.findViewById(id)).getSelectedItemPosition();
    }

    private static int shown(View tab, int id) {
        return tab.findViewById(id).getVisibility();
    }

    /** An Etisalat card is stored with the offset country code, confirmed, OK clears the last number, and it shows again. */
    @Test
    public void savedCardIsStoredConfirmedAndShownAgainOnReopen() {
        // A last-called number is stored first so the test can see the confirmation's OK remove
        // it.
        prefs().edit().putString("lastCalledNumber", "00911234567").commit();
        View tab = showTab(startHome(), 3);
        type(tab, R.id.cardnumber_field, "5551234");
        // Position 0 of each spinner means nothing is chosen. Provider position 1 is stored as
        // "Etisalat" with the code "800505".
        pick(tab, R.id.spinner_provider, 1);
        // Country position 3 is stored as the code "880", not as its position.
        pick(tab, R.id.spinner_country, 3);
        // The language is stored as its position: Etisalat position 2 gives languageCode "2", just
        // as Du position 3 gives "3" in the last test.
        pick(tab, R.id.spinner_langugae_etisalat, 2);
        save(tab);
        assertEquals("Etisalat", prefs().getString("ProviderKey", null));
        assertEquals("800505", prefs().getString("ProviderKeyCode", null));
        assertEquals("2", prefs().getString("languageCode", null));
        assertEquals("5551234", prefs().getString("cardNumber", null));
        assertEquals("880", prefs().getString("countryCode", null));
        Dialog saved = lastDialog();
        assertEquals("Your Card Details Saved Successfully", dialogMessage(saved));
        clickDialog(saved, BUTTON_POSITIVE);
        assertNull(prefs().getString("lastCalledNumber", null));

        // A fresh Home reads the stored keys back into the form, and a listed country keeps the
        // Other code field hidden.
        View again = showTab(startHome(), 3);
        assertEquals("5551234", text(again, R.id.cardnumber_field));
        assertEquals(1, position(again, R.id.spinner_provider));
        assertEquals(3, position(again, R.id.spinner_country));
        assertEquals(View.GONE, shown(again, R.id.otherCountry_container_view));
        assertEquals(2, position(again, R.id.spinner_langugae_etisalat));
    }

    /** Each missing field gets its own toast in order, "Other" shows its code field, and nothing is saved. */
    @Test
    public void eachMissingFieldGetsItsOwnToastInOrder() {
        View tab = showTab(startHome(), 3);
        // Each save fills in one more field and so reaches the next message, which gives the
        // order: card number, provider, country, Other code, language.
        save(tab);
        assertEquals("Please enter card number", lastToast());
        type(tab, R.id.cardnumber_field, "5551234");
        save(tab);
        assertEquals("Please select card provider", lastToast());
        pick(tab, R.id.spinner_provider, 1);
        save(tab);
        assertEquals("Please select destination country", lastToast());
        // Position 6 is the Other entry, and choosing it shows the code field at once.
        pick(tab, R.id.spinner_country, 6);
        assertEquals(View.VISIBLE, shown(tab, R.id.otherCountry_container_view));
        save(tab);
        assertEquals("Please enter valid country code", lastToast());
        type(tab, R.id.otherCountry_field, "977");
        save(tab);
        assertEquals("Please select language", lastToast());
        // Switching to provider 2 brings up the Du language spinner, which is still unselected, so
        // the language is asked for again.
        pick(tab, R.id.spinner_provider, 2);
        save(tab);
        assertEquals("Please select language", lastToast());
        pick(tab, R.id.spinner_country, 1);
        assertEquals(View.GONE, shown(tab, R.id.otherCountry_container_view));
        // No failing save wrote the provider or opened the saved dialog.
        assertNull(prefs().getString("ProviderKey", null));
        assertNull(lastDialog());
    }

    /** A Du card with an "Other" code is stored as typed and reopens as "Other" with that code and the Du language. */
    @Test
    public void duCardWithOtherCodeReopensAsOther() {
        View tab = showTab(startHome(), 3);
        type(tab, R.id.cardnumber_field, "777");
        // Provider position 2 is stored as "Du" with the code "80043556".
        pick(tab, R.id.spinner_provider, 2);
        pick(tab, R.id.spinner_country, 6);
        type(tab, R.id.otherCountry_field, "977");
        pick(tab, R.id.spinner_langugae_du, 3);
        save(tab);
        assertEquals("Du", prefs().getString("ProviderKey", null));
        assertEquals("80043556", prefs().getString("ProviderKeyCode", null));
        assertEquals("3", prefs().getString("languageCode", null));
        // An Other code is stored as typed, so "977" itself becomes the countryCode.
        assertEquals("977", prefs().getString("countryCode", null));

        View again = showTab(startHome(), 3);
        assertEquals(2, position(again, R.id.spinner_provider));
        assertEquals(6, position(again, R.id.spinner_country));
        assertEquals(View.VISIBLE, shown(again, R.id.otherCountry_container_view));
        assertEquals("977", text(again, R.id.otherCountry_field));
        // The provider decides which language spinner shows: Du's is shown and Etisalat's is
        // hidden.
        assertEquals(View.VISIBLE, shown(again, R.id.du_spinner_view));
        assertEquals(View.GONE, shown(again, R.id.etisalat_spinner_view));
        assertEquals(3, position(again, R.id.spinner_langugae_du));
    }
}

package com.selroza.fivecarddialeretisalat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** What the tests share: the app's preferences, starting Home, tabs, toasts and dialogs. */
public abstract class AppTest {

    protected static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
    }

    /** Stores card details as the Settings tab saves them. */
    protected static void saveCard(String provider, String code, String language, String card, String country) {
        prefs().edit().putString("ProviderKey", provider).putString("ProviderKeyCode", code)
                .putString("languageCode", language).putString("cardNumber", card)
                .putString("countryCode", country).commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    protected static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Shows the tab's page and returns the pager, whose current page holds the views. */
    protected static View showTab(HomeActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.container);
        pager.setCurrentItem(position, false);
        idle();
        return pager;
    }

    /** The text of the latest toast, plain or in the app's own toast_layout. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.textView)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of either AlertDialog. */
    protected static void clickDialog(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }
}

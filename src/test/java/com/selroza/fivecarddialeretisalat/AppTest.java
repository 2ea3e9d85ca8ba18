/*
 * Base for the Robolectric tests: it writes the app's preference file directly, starts
 * HomeActivity, switches tabs and reads toasts and dialogs, moving the main looper forward with
 * idle. A fake contacts provider returns one row chosen by the test, and touchRow sends raw
 * MotionEvent sequences for taps, long presses and swipes. answerPermission completes a pending
 * runtime permission request by feeding its result back to the activity.
 */
package com.selroza.fivecarddialeretisalat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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

    /** The contacts provider: answers every query with the one row set by the test. */
    public static class Contacts extends ContentProvider {
        /**
         * Shared across tests and must be set before the app queries; the values line up with the
         * four columns below.
         */
        static Object[] row;
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection, so every lookup sees this same row.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number", "data1"});
            cursor.addRow(row);
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    protected static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences("dialerPref", Context.MODE_PRIVATE);
    }

    /** Stores card details as the Settings tab saves them. */
    protected static void saveCard(String provider, String code, String language, String card, String country) {
        // commit writes synchronously, so the card is in place before the next activity starts.
        prefs().edit().putString("ProviderKey", provider).putString("ProviderKeyCode", code)
                .putString("languageCode", language).putString("cardNumber", card)
                .putString("countryCode", country).commit();
    }

    protected static void grant(String permission) {
        // Granted on the application shadow, so permission checks anywhere in the app succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    protected static void idle() {
        // Runs main-looper tasks due within the next second, letting posted and delayed work
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    protected static HomeActivity startHome() {
        // setup runs create, start and resume; idle then lets the fragments settle.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Shows the tab's page and returns the pager, whose current page holds the views. */
    protected static View showTab(HomeActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.container);
        // false skips the smooth scroll, so the new page is current at once.
        pager.setCurrentItem(position, false);
        idle();
        return pager;
    }

    /** The text of the latest toast, plain or in the app's own toast_layout. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A toast with a custom view carries its text in R.id.textView; plain toasts are read
        // through the shadow.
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
        // The framework and androidx AlertDialog are separate classes, each with its own
        // getButton.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Touches row i of the list: DOWN at xs[0] (then idles pauseMs), MOVE to each next x, UP at the last. */
    protected static void touchRow(ListView list, int i, long pauseMs, int... xs) {
        // i is an adapter position, turned into a child index by subtracting the first visible
        // position.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int k = 0; k < xs.length; k++) {
            // Two xs make a tap, and more add moves; a single x sends only DOWN.
            int action = k == 0 ? MotionEvent.ACTION_DOWN
                    : k == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs[k], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            // The pause after DOWN sets how long the press lasts, for example 1000 ms for a long
            // press; later steps wait 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(k == 0 ? pauseMs : 10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Answers the activity's pending one-permission request with grant; returns the permissions asked. */
    protected static String[] answerPermission(Activity activity, int grant) {
        // The request appears as a started activity carrying the permission names.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The results array holds one entry, so this answers exactly one permission.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
        idle();
        return names;
    }
}

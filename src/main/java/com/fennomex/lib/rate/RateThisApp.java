/*
 * Counts app starts and remembers the first start time in private shared preferences, then offers
 * a three-button rate dialog when the static snapshot taken by onStart meets the threshold. Call
 * onStart once per start before showRateDialogIfNeeded, because the check reads only the static
 * fields. The dialog's listeners write back to preferences: rating or declining sets the opt-out
 * flag, while Later or dismissing erases the date and count so the next onStart begins a fresh
 * period.
 */
package com.fennomex.lib.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

/**
 * Shows a rate prompt once the app has been started 10 times or 7 days have passed since the first
 * recorded start, unless the user has opted out. State lives in the "FennoMexRateThisApp"
 * preferences and is copied into the static fields only by onStart.
 */
public class RateThisApp {
    private static final String KEY_INSTALL_DATE = "FennoMex_rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "FennoMex_rta_launch_times";
    private static final String KEY_OPT_OUT = "FennoMex_rta_opt_out";
    private static final String PREF_NAME = "FennoMexRateThisApp";
    private static final String TAG = "RateThisApp";
    public static final boolean DEBUG = false;
    public static final int INSTALL_DAYS = 7;
    public static final int LAUNCH_TIMES = 10;
    /**
     * Snapshot of the stored values, refreshed only by onStart; the listeners change preferences
     * but not these fields, so a choice made in the dialog shows up here only after the next
     * onStart.
     */
    private static Date mInstallDate = new Date();
    private static int mLaunchTimes = 0;
    private static boolean mOptOut = false;

    /**
     * Used when the dialog is dismissed without a button, for example with Back; it acts like
     * Later and leaves the opt-out flag untouched.
     */
    static class CancelListener implements DialogInterface.OnCancelListener {
        final Activity activity;

        CancelListener(Activity activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            RateThisApp.clearSharedPreferences(this.activity);
        }
    }

    static class DeclineListener implements DialogInterface.OnClickListener {
        final Activity activity;

        DeclineListener(Activity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            RateThisApp.setOptOut(this.activity, true);
        }
    }

    /**
     * Clearing the date and count means the next onStart stores a new first-start time and
     * restarts counting at 1, so the prompt can return after another 10 starts or 7 days.
     */
    static class LaterListener implements DialogInterface.OnClickListener {
        final Activity activity;

        LaterListener(Activity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            RateThisApp.clearSharedPreferences(this.activity);
        }
    }

    static class RateListener implements DialogInterface.OnClickListener {
        final Activity activity;
        final int requestCode;

        RateListener(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }

        /**
         * Opens the store page for this package and opts out at once, without waiting for a
         * result; the requestCode comes back to the calling activity's onActivityResult.
         */
        public void onClick(DialogInterface dialog, int which) {
            String packageName = this.activity.getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            this.activity.startActivityForResult(rateIntent, this.requestCode);
            RateThisApp.setOptOut(this.activity, true);
        }
    }

    public static void onStart(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // A missing date reads as 0, so the first-start time is written once and kept on later
        // starts until clearSharedPreferences removes it.
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
            Date now = new Date();
            editor.putLong(KEY_INSTALL_DATE, now.getTime());
            log("First install: " + now.toString());
        }
        // Example: a stored count of 9 becomes 10, which makes shouldShowRateDialog return true
        // because LAUNCH_TIMES is 10.
        int launch_times = pref.getInt(KEY_LAUNCH_TIMES, 0) + 1;
        editor.putInt(KEY_LAUNCH_TIMES, launch_times);
        log("Launch times; " + launch_times);
        // commit writes synchronously, and the snapshot below is read from the same preferences
        // afterwards, so it includes this start.
        editor.commit();
        mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = pref.getBoolean(KEY_OPT_OUT, false);
        printStatus(activity);
    }

    public static void showRateDialogIfNeeded(Activity activity, int requestCode) {
        if (shouldShowRateDialog()) {
            showRateDialog(activity, requestCode);
        }
    }

    /**
     * Reads only the static fields, so it relies on onStart having run; before that the count is 0
     * and the install date is the class-load time. 604800000 ms is 7 days × 86,400,000 ms,
     * matching INSTALL_DAYS.
     */
    private static boolean shouldShowRateDialog() {
        if (mOptOut) {
            return false;
        }
        if (mLaunchTimes >= LAUNCH_TIMES) {
            return true;
        }
        if (new Date().getTime() - mInstallDate.getTime() >= 604800000) {
            return true;
        }
        return false;
    }

    public static void showRateDialog(Activity activity, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rta_dialog_title);
        builder.setMessage(R.string.rta_dialog_message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new RateListener(activity, requestCode));
        builder.setNeutralButton(R.string.rta_dialog_cancel, new LaterListener(activity));
        builder.setNegativeButton(R.string.rta_dialog_no, new DeclineListener(activity));
        builder.setOnCancelListener(new CancelListener(activity));
        builder.create().show();
    }

    /**
     * Leaves the opt-out key in place, so a user who declined stays opted out.
     */
    private static void clearSharedPreferences(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_LAUNCH_TIMES);
        editor.commit();
    }

    private static void setOptOut(Activity activity, boolean optOut) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.commit();
    }

    /**
     * Reads the stored values rather than the static snapshot.
     */
    private static void printStatus(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
        log("Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
        log("Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));
    }

    private static void log(String message) {
    }
}

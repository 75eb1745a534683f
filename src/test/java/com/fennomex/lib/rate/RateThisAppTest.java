/*
 * Tests RateThisApp through Robolectric dialogs and shared preferences. showRateDialog shows a
 * dialog with three buttons. Its positive button starts an ACTION_VIEW intent for the store page
 * carrying the app's package id and records an opt-out. The start counter from onStart makes
 * showRateDialogIfNeeded show nothing after nine starts and a dialog after the tenth. Pressing
 * "No, thanks" keeps the dialog away on later starts. Preferences persist within a test, so each
 * step builds on the counts and flags left by the one before.
 */
package com.fennomex.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateThisAppTest {

    /**
     * Shows the dialog straight away, without the start-count check, and returns the dialog
     * Robolectric saw last.
     */
    private AlertDialog show(Activity activity) {
        RateThisApp.showRateDialog(activity, 5);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateOpensStorePageAndOptsOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = show(activity);
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("If you enjoy"));
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No, thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store Uri ends in "?id=" plus this activity's package name.
        assertTrue(store.getData().toString().endsWith("?id=" + activity.getPackageName()));
        // The opt-out is stored as a boolean under this key in the "FennoMexRateThisApp"
        // preferences file.
        assertTrue(activity.getSharedPreferences("FennoMexRateThisApp", 0).getBoolean("FennoMex_rta_opt_out", false));
    }

    @Test
    public void showsAfterTenStartsUnlessDeclined() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears recorded dialogs, so a null latest dialog later means none was shown.
        ShadowAlertDialog.reset();
        // Nine starts, one short of the count at which the dialog appears.
        for (int i = 0; i < 9; i++) RateThisApp.onStart(activity);
        RateThisApp.showRateDialogIfNeeded(activity, 5);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The tenth start reaches the threshold.
        RateThisApp.onStart(activity);
        RateThisApp.showRateDialogIfNeeded(activity, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Forgets the declined dialog, so the next check sees only a new one.
        ShadowAlertDialog.reset();
        RateThisApp.onStart(activity);
        // One more start is past the threshold, yet nothing is shown after the decline.
        RateThisApp.showRateDialogIfNeeded(activity, 5);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Checks the capture start screen under Robolectric: the audio source radio buttons, the
 * expandable settings list, the record button, the options menu and the navigation drawer. Each
 * test launches the screen with launch, then drives it through small helpers that read its views
 * back as strings, answer its permission request and open a settings row. Choices are checked in
 * the default shared preferences, which persist across launches within one test, so a second
 * launch shows that the screen restores them. Results the screen would get from a picker or a
 * permission dialog are fed back by hand through receiveResult and onRequestPermissionsResult.
 */
package com.fennomex.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fennomex.capture.CaptureActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartCaptureActivityTest {
    /**
     * Shared by the helpers that read preferences and the tests that query MediaStore.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private StartCaptureActivity launch() {
        // A launcher intent, as when the app is opened from the home screen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartCaptureActivity.class);
        StartCaptureActivity activity = Robolectric.buildActivity(StartCaptureActivity.class, main).setup().get();
        // Idling runs anything the screen posted during setup before the test reads its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private SharedPreferences prefs() {
        // The screen stores source, tempo and raga here, and the tests read them back under the
        // screen's own keys.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    // Answers the activity's last permission request as a user taps Allow or Deny.
    private static void answer(Activity activity, boolean allow) {
        // Only the most recent request is answered, so the screen must already have asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            // Granting in the shadow app before the callback means any check the screen makes
            // while handling the result sees the permissions held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer; partial grants are not modelled.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivered straight to the activity with the request's own code, then the looper is idled
        // so any dialog or view change posted in response appears.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> sources(Activity activity) {
        RadioGroup group = activity.findViewById(R.id.audioSourceConfig);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            // A checked button gets a trailing *, so one list shows both the labels and the
            // selection.
            texts.add(button.getText() + (button.isChecked() ? "*" : ""));
        }
        return texts;
    }

    private static List<String> groups(Activity activity) {
        ExpandableListView list = activity.findViewById(R.id.startCaptureExpandLV);
        List<String> headers = new ArrayList<>();
        // Headers come from the adapter, so collapsed groups are included and each header carries
        // its current value, e.g. Tempo - 80.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            headers.add((String) list.getExpandableListAdapter().getGroup(i));
        }
        return headers;
    }

    // Expands a settings group and returns its one row as the screen shows it.
    private static View expand(Activity activity, int group) {
        ExpandableListView list = activity.findViewById(R.id.startCaptureExpandLV);
        // Expanding, then laying out at the list's current size, creates the child view;
        // getChildAt counts visible children, which matches the flat position only while the list
        // is scrolled to its top.
        list.expandGroup(group);
        ShadowLooper.idleMainLooper();
        list.layout(0, 0, list.getWidth(), list.getHeight());
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)));
    }

    private static boolean shown(Activity activity, int id) {
        // INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startScreenShowsSourcesSettingsRecordButtonAndMenu() {
        StartCaptureActivity activity = launch();
        // With no stored choice, Microphone is checked, the settings are the Western ones and only
        // the record area shows.
        assertEquals(Arrays.asList("Microphone*", "LocalFile"), sources(activity));
        assertEquals(Arrays.asList("Tempo - 80", "Time signature - 4/4", "Clef - Treble"), groups(activity));
        assertTrue(shown(activity, R.id.action_record) && shown(activity, R.id.action_record_label));
        assertFalse(shown(activity, R.id.audioFileLayout));
        // The toolbar is found by the appcompat action_bar id; its menu must list exactly these
        // four items in order.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        List<String> menu = new ArrayList<>();
        for (int i = 0; i < bar.getMenu().size(); i++) {
            menu.add(bar.getMenu().getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Settings", "Rate this app", "Contact", "About"), menu);
    }

    @Test
    public void choosingLocalFileShowsFileAreaAndIsRestoredOnNextStart() {
        StartCaptureActivity activity = launch();
        // Launch asks for permissions; allowing them lets the file area's choose button be
        // enabled.
        answer(activity, true);
        ((RadioGroup) activity.findViewById(R.id.audioSourceConfig)).getChildAt(1).performClick();
        assertTrue(shown(activity, R.id.audioFileLayout) && activity.findViewById(R.id.chooseMediaButton).isEnabled());
        assertFalse(shown(activity, R.id.action_record) || shown(activity, R.id.action_record_label));

        // A second launch in the same test reads the stored source and restores the file area.
        StartCaptureActivity next = launch();
        assertEquals(Arrays.asList("Microphone", "LocalFile*"), sources(next));
        assertTrue(shown(next, R.id.audioFileLayout));
        assertFalse(shown(next, R.id.action_record));

        ((RadioGroup) next.findViewById(R.id.audioSourceConfig)).getChildAt(0).performClick();
        assertTrue(shown(next, R.id.action_record) && shown(next, R.id.action_record_label));
        assertFalse(shown(next, R.id.audioFileLayout));
        // Switching back is stored under the source key as the button's label.
        assertEquals("Microphone", prefs().getString("FennoMexCaptureAudioSrc", null));
    }

    @Test
    public void carnaticRagaPickedThroughSearchIsStoredAndShown() throws Exception {
        // A Carnatic style stored before launch swaps the Western groups for raga, jati and tala.
        prefs().edit().putString("FennoMexTunerInstrumentMusicStyle", "CarnaticViolin").commit();
        StartCaptureActivity activity = launch();
        assertEquals(Arrays.asList("Tempo - 80", "Raga - Mayamalavagowla", "Jati - Chatusra (4)", "Tala - Adi"), groups(activity));
        // Tapping the raga row opens the list picker for a result.
        expand(activity, 1).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConfigItemListActivity.class.getName(), sent.intent.getComponent().getClassName());

        ConfigItemListActivity picker = Robolectric.buildActivity(ConfigItemListActivity.class, sent.intent).setup().get();
        SearchView search = picker.findViewById(R.id.config_item_list_search_filter);
        ListView list = picker.findViewById(R.id.configsListView);
        // Seven ragas unfiltered; a query matching none empties the list, and MOH matches the
        // single entry Mohanam, so matching ignores case.
        assertEquals(7, list.getAdapter().getCount());
        search.setQuery("zzz", false);
        // The filtered list may update after setQuery returns, hence the polling waits.
        waitFor(() -> list.getAdapter().getCount() == 0);
        search.setQuery("MOH", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Laying out the list creates its first row so it can be clicked.
        list.layout(0, 0, 720, 1000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        picker.finish();

        // The picker's result is handed back to the start screen by hand, with the picker's own
        // code and intent.
        shadowOf(activity).receiveResult(sent.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The chosen raga is stored as the number 4, and the expanded raga row shows its name.
        assertEquals(4, prefs().getInt("FennoMexCaptureCarnaticRaga", -1));
        View row = expand(activity, 1);
        assertEquals("Mohanam", ((TextView) row.findViewById(R.id.name)).getText().toString());
        ((ExpandableListView) activity.findViewById(R.id.startCaptureExpandLV)).collapseGroup(1);
        // Collapsing refreshes the group header, and a fresh launch reads the same header from
        // preferences.
        assertEquals("Raga - Mohanam", groups(activity).get(1));
        assertEquals("Raga - Mohanam", groups(launch()).get(1));
    }

    @Test
    public void tempoThirtyIsRefusedAndNinetyKept() {
        StartCaptureActivity activity = launch();
        EditText tempo = expand(activity, 0).findViewById(R.id.settingsTempo);
        // The field saves on each text change; 30 is refused, so the stored value stays absent or
        // 80, while 90 is kept at once.
        tempo.setText("30");
        assertEquals(80, prefs().getInt("FennoMexCaptureTempo", 80));
        tempo.setText("90");
        assertEquals(90, prefs().getInt("FennoMexCaptureTempo", 80));
        ((ExpandableListView) activity.findViewById(R.id.startCaptureExpandLV)).collapseGroup(0);
        // Collapsing the tempo group refreshes its header to the stored value.
        assertEquals("Tempo - 90", groups(activity).get(0));
    }

    @Test
    public void sampleSongsLandInMediaStoreAfterPermissionGrant() throws Exception {
        // The violin style is stored before launch; the toast checked later names its instrument.
        prefs().edit().putString("FennoMexTunerInstrumentMusicStyle", "WesternViolin").commit();
        StartCaptureActivity activity = launch();
        // Until the storage permission is granted, the file picker button stays disabled.
        assertFalse(activity.findViewById(R.id.chooseMediaButton).isEnabled());
        answer(activity, true);
        List<String> names = new ArrayList<>();
        // Sorted by display name, MediaStore holds exactly the two sample songs copied after the
        // grant.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DISPLAY_NAME}, null, null, MediaStore.Audio.Media.DISPLAY_NAME)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        assertEquals(Arrays.asList("a4-b4-cs5.wav", "c4-d4-e4-f4-g4.wav"), names);
        assertTrue(activity.findViewById(R.id.chooseMediaButton).isEnabled());
        // The latest toast's text sits in its custom view.
        String toast = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        assertTrue(toast, toast.contains("Instrument: Violin"));

        // Recreated from its saved state, as on rotation, the screen's picker still opens.
        StartCaptureActivity again = Robolectric.buildActivity(StartCaptureActivity.class).setup().recreate().get();
        again.findViewById(R.id.chooseMediaButton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(again).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void deniedPermissionsShowTheFailureDialog() {
        StartCaptureActivity activity = launch();
        // Denying the launch request shows a dialog with the file-reading message, and the picker
        // stays disabled.
        answer(activity, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissionDeniedForReadingFiles), shadowOf(dialog).getMessage().toString());
        assertEquals("Permission denied", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.findViewById(R.id.chooseMediaButton).isEnabled());

        // Record asks for permission again; denying it shows the recording message instead.
        activity.findViewById(R.id.action_record).performClick();
        answer(activity, false);
        assertEquals(app.getString(R.string.permissionDeniedForRecording),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Drains every started activity; none may name a component, so no explicit screen such as
        // the capture screen is opened after the denial.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }
    }

    @Test
    public void menuShowsAboutContactAndRate() {
        StartCaptureActivity activity = launch();
        // About shows its text as a dialog message.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(app.getString(R.string.about_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(activity).clickMenuItem(R.id.contactAdmin);
        // Contact wraps an ACTION_SEND mail in a chooser, addressed to exactly one recipient.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // Rate this app shows a dialog under that title.
        shadowOf(activity).clickMenuItem(R.id.rateThisApp);
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void drawerRowsOpenTunerOrItsStorePageAndEmail() {
        StartCaptureActivity activity = launch();
        // The drawer layout is the content view's first child; it is opened without animation and
        // the looper idled so its rows exist.
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        ListView rows = activity.findViewById(R.id.navDrawerList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Three rows: the tuner, sheet music and email.
        assertEquals(Arrays.asList("Tuner", "SheetMusic", "Send Email"), titles);

        // With no tuner app installed, the tuner row opens the tuner's store page.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("market://details?id=com.fennomex.tuner", shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering a launcher activity for the tuner package in the shadow package manager
        // makes the same row start that activity instead.
        ComponentName tuner = new ComponentName("com.fennomex.tuner", "com.fennomex.tuner.TunerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tuner);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tuner, launcher);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(tuner, shadowOf(activity).getNextStartedActivity().getComponent());

        // The email row opens a chooser.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

/*
 * Robolectric tests drive the settings screen the way a user does, by tapping radio buttons, the
 * reference-note spinner, checkboxes and advanced buttons. They then check the toast raised, which
 * views show, the stored preferences and the CaptureConfig singleton. The @Before method opens the
 * start screen, taps its Settings menu item and builds the settings activity from the exact intent
 * the start screen started. The helpers share the fields that method sets. backToStartScreen hands
 * a cancelled result back to the start screen, so later assertions see what it shows after
 * reacting to the closed settings.
 */
package com.fennomex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.fennomex.vengine.datatype.CaptureConfig;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CapturePreferenceActivityTest {
    private StartCaptureActivity start;
    /**
     * The start screen's pending request, kept so backToStartScreen can answer that same request.
     */
    private IntentForResult opened;
    private CapturePreferenceActivity settings;
    private SharedPreferences prefs;

    @Before
    public void openSettingsFromStartScreen() {
        start = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        shadowOf(start).clickMenuItem(R.id.menuSettings);
        opened = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(CapturePreferenceActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Built from the captured intent rather than a fresh one, so whatever extras the start
        // screen put on it reach the settings activity.
        settings = Robolectric.buildActivity(CapturePreferenceActivity.class, opened.intent).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Clears toasts from setup so the first toast check in a test sees only toasts that test
        // caused.
        ShadowToast.reset();
    }

    private void backToStartScreen() {
        settings.finish();
        // The result carries no data; idling afterwards lets any work the start screen posts while
        // handling it run before the caller asserts.
        shadowOf(start).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the radio button whose label equals text exactly, then idles so listeners and posted
     * saves finish; every child of the group is cast to RadioButton, and a label not offered fails
     * with its text in the message.
     */
    private void tap(int groupId, String text) {
        RadioGroup group = settings.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(text)) {
                button.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /**
     * Labels in child order, so an equals check on the result also fixes the order the options
     * appear in.
     */
    private List<String> texts(int groupId) {
        RadioGroup group = settings.findViewById(groupId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void assertSavedToast() {
        // Only the latest toast is compared, and the reset after it keeps this toast from
        // satisfying the next check.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private void assertNoToast() {
        // Counts every toast since the last reset, so it fails if any step after that reset showed
        // one.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Selects by position in the spinner's list; idling lets the selection listener run and save.
     */
    private void pickRefNote(int index) {
        ((Spinner) settings.findViewById(R.id.settingsMusicStyleRefNotesSpinner)).setSelection(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void violinCarnaticWithReferenceNoteIsSavedAndStartScreenOffersRagaJatiTala() {
        tap(R.id.instrumentConfig, "Violin");
        assertSavedToast();
        // After choosing Violin the style choices are these three in this order; with Western
        // selected the reference-note part stays hidden.
        assertEquals(List.of("Western", "Carnatic", "Hindustani"), texts(R.id.musicStyleConfig));
        assertEquals(View.GONE, settings.findViewById(R.id.refNoteConfigLayout).getVisibility());

        tap(R.id.musicStyleConfig, "Carnatic");
        assertSavedToast();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.refNoteConfigLayout).getVisibility());
        assertEquals("Sruti", text(R.id.refNoteHeader));
        assertEquals("Tune the Sa string to E and the Pa string to B", text(R.id.refNoteTooltip));

        // Per the assertions, position 2 stores D and names the D and A strings, while position 4
        // stores E, the note the tooltip named before any pick.
        pickRefNote(2);
        assertSavedToast();
        assertEquals("Tune the Sa string to D and the Pa string to A", text(R.id.refNoteTooltip));
        assertEquals("D", prefs.getString("FennoMexTunerReferenceNote", null));
        pickRefNote(4);
        assertSavedToast();
        // Instrument and style are stored together as one combined id.
        assertEquals("CarnaticViolin", prefs.getString("FennoMexTunerInstrumentMusicStyle", null));
        assertEquals("E", prefs.getString("FennoMexTunerReferenceNote", null));

        // No toast is checked while switching away and back; the test only needs to end on
        // Carnatic so the start screen shows its groups.
        tap(R.id.musicStyleConfig, "Western");
        assertEquals(View.GONE, settings.findViewById(R.id.refNoteConfigLayout).getVisibility());
        tap(R.id.musicStyleConfig, "Carnatic");

        backToStartScreen();
        ExpandableListAdapter groups = ((ExpandableListView) start.findViewById(R.id.startCaptureExpandLV))
                .getExpandableListAdapter();
        // Four groups under Carnatic violin: group 0 is not checked here, and groups 1 to 3 start
        // with the Raga, Jati and Tala prefixes.
        assertEquals(4, groups.getGroupCount());
        assertTrue(((String) groups.getGroup(1)).startsWith("Raga - "));
        assertTrue(((String) groups.getGroup(2)).startsWith("Jati - "));
        assertTrue(((String) groups.getGroup(3)).startsWith("Tala - "));
    }

    @Test
    public void userLevelAndGraphChangesAreSavedAndResetRestoresDefaults() {
        tap(R.id.userLevelRadioGroup, "Expert");
        assertSavedToast();
        // The choice reaches the shared CaptureConfig at once, not only the stored preferences.
        assertEquals(CaptureConfig.UserLevel.Expert, CaptureConfig.getInstance().getUserLevel());

        CheckBox graph = settings.findViewById(R.id.displayGraphCheckBox);
        assertTrue(graph.isChecked());
        graph.performClick();
        assertSavedToast();
        // Unchecking the graph box turns it off in the helper and disables both raw-graph options
        // that depend on it.
        assertFalse(settings.getSharedPreferencesHelper().getCaptureDisplayGraph());
        assertFalse(settings.findViewById(R.id.displayRawAudioGraphCheckBox).isEnabled());
        assertFalse(settings.findViewById(R.id.displayRawPitchGraphCheckBox).isEnabled());

        // The reset button lives in the collapsed advanced part, so the header is tapped first.
        settings.findViewById(R.id.advancedHeader).performClick();
        settings.findViewById(R.id.resetSettingsBtn).performClick();
        // Reset shows no toast, removes the user-level key instead of writing a value, and makes
        // the graph setting read true again.
        assertNoToast();
        assertFalse(prefs.contains("FennoMexCaptureUserLevel"));
        assertTrue(settings.getSharedPreferencesHelper().getCaptureDisplayGraph());

        backToStartScreen();
        // Checked only after the start screen has handled the returned result, where the singleton
        // reads Beginner.
        assertEquals(CaptureConfig.UserLevel.Beginner, CaptureConfig.getInstance().getUserLevel());
    }

    @Test
    public void advancedPartSavesRateAndLogDataAndStartsTheSuite() {
        View advanced = settings.findViewById(R.id.advancedSettingsCollapsibleLayout);
        // The advanced part starts collapsed; each header tap toggles it, as the last lines show.
        assertEquals(View.GONE, advanced.getVisibility());
        settings.findViewById(R.id.advancedHeader).performClick();
        assertEquals(View.VISIBLE, advanced.getVisibility());

        // Unlike the basic settings, the sample rate and log-data changes raise no toast, yet both
        // go to CaptureConfig and to the stored preferences.
        tap(R.id.sampleRateMicrophoneRadioGroup, "22050");
        assertNoToast();
        assertEquals(22050, CaptureConfig.getInstance().getSampleRate());
        ((CheckBox) settings.findViewById(R.id.displayLogDataCheckBox)).performClick();
        assertNoToast();
        assertTrue(CaptureConfig.getInstance().isEnableAnalysis());
        assertEquals(22050, prefs.getInt("FennoMexMicrophoneSampleRate", 0));
        assertTrue(prefs.getBoolean("FennoMexCaptureLogData", false));

        // Each button starts the suite activity for a result; the default passed to getBoolean is
        // the opposite of the expected value, so a missing extra fails instead of passing by
        // chance.
        boolean[] forTraining = {false, true};
        int[] buttons = {R.id.runCompatibilityBtn, R.id.runTrainingDataBtn};
        for (int i = 0; i < 2; i++) {
            settings.findViewById(buttons[i]).performClick();
            IntentForResult suite = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(CaptureTestSuiteActivity.class.getName(), suite.intent.getComponent().getClassName());
            assertEquals(forTraining[i], suite.intent.getExtras().getBoolean("forTraining", !forTraining[i]));
        }

        settings.findViewById(R.id.advancedHeader).performClick();
        assertEquals(View.GONE, advanced.getVisibility());
    }
}

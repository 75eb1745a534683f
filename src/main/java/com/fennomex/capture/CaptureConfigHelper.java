/*
 * Drives the capture settings screen on top of ConfigHelper: the constructor points the inherited
 * view-id fields at this layout's widgets and keeps the CaptureConfig returned by the activity's
 * getVConfig. initGenericConfigs fills the whole screen from the current instrument and music
 * style, while initCaptureConfigs only resolves the selected music style and builds no views. Each
 * checkbox and radio group set up here gets its stored value before its listener is attached, so
 * building the screen saves nothing. Later changes are written to the shared preferences helper,
 * and most settings show the saved message only when the new value differs from the stored one.
 */
package com.fennomex.capture;

import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fennomex.lib.android.activity.SharedPreferencesHelper;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.activity.TestSuiteHelper;
import com.fennomex.lib.android.util.ConfigHelper;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.handlers.MusicStyleHandler;

class CaptureConfigHelper extends ConfigHelper {
    private CaptureConfig captureConfig;

    CaptureConfigHelper(FennoMexBaseActivity context, SharedPreferencesHelper sharedPreferencesHelper) throws Exception {
        super(context, sharedPreferencesHelper);
        this.instrumentRadioGroupId = R.id.instrumentConfig;
        this.musicStyleRadioGroupId = R.id.musicStyleConfig;
        this.refNoteConfigLayoutId = R.id.refNoteConfigLayout;
        this.refNoteHeaderId = R.id.refNoteHeader;
        this.refNoteLabelId = R.id.refNoteLabel;
        this.refNoteTooltipId = R.id.refNoteTooltip;
        this.settingsMusicStyleRefNotesSpinnerId = R.id.settingsMusicStyleRefNotesSpinner;
        this.runCompatibilityBtnId = R.id.runCompatibilityBtn;
        this.runTrainingDataBtnId = R.id.runTrainingDataBtn;
        this.sampleRateMicrophoneRadioGroup = R.id.sampleRateMicrophoneRadioGroup;
        // The cast holds because CapturePreferenceActivity.getVConfig returns the CaptureConfig
        // singleton; an activity whose getVConfig returned another VConfig type would make this
        // constructor throw ClassCastException.
        this.captureConfig = (CaptureConfig) context.getVConfig();
    }

    /**
     * Builds every section of the screen from the instrument and music style that the
     * MusicStyleHandler singleton reports as current; the style chosen by displayMusicStyles is
     * stored in selectedMusicStyle before the ref notes are displayed.
     */
    void initGenericConfigs() throws Exception {
        InstrumentMusicStyle musicStyle = MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle();
        loadInstruments(musicStyle.getInstrument());
        this.selectedMusicStyle = displayMusicStyles(musicStyle);
        displayRefNotes();
        displayUserLevel();
        displayGraphSettings();
        displayAdvancedSettings();
    }

    /**
     * Sets selectedMusicStyle without touching any view; it searches the inherited
     * instrumentMusicStyles, so that list must already be filled for a match to be found.
     */
    void initCaptureConfigs() throws Exception {
        InstrumentMusicStyle musicStyle = MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle();
        this.selectedMusicStyle = getSelectedMusicStyle(musicStyle.getInstrument(), musicStyle.getMusicStyle());
    }

    /**
     * Scans every entry and keeps the last one that is enabled and matches both the instrument and
     * the style; with no match, selectedMusicStyle keeps its earlier value, which may be null.
     */
    private InstrumentMusicStyle getSelectedMusicStyle(VInstrument.Instrument instrument, MusicStyle.SupportedMusicStyle musicStyle) {
        for (InstrumentMusicStyle ims : this.instrumentMusicStyles) {
            if (ims.getInstrument() == instrument && ims.isEnabled() && ims.getMusicStyle() == musicStyle) {
                this.selectedMusicStyle = ims;
            }
        }
        return this.selectedMusicStyle;
    }

    private void displayUserLevel() {
        // The margins are in pixels.
        LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(4, 4, 4, 4);
        // A layout without this group skips the user-level section entirely.
        RadioGroup userLevelRadioGroup = this.context.findViewById(R.id.userLevelRadioGroup);
        if (userLevelRadioGroup == null) {
            return;
        }
        // One radio button per UserLevel constant, labelled with the constant's name; the listener
        // turns that label back into the enum with valueOf, which throws IllegalArgumentException
        // unless the text is exactly a constant name.
        for (int i = 0; i < CaptureConfig.UserLevel.values().length; i++) {
            CaptureConfig.UserLevel userLevel = CaptureConfig.UserLevel.values()[i];
            RadioButton radioButton = createRadioBtn();
            radioButton.setText(userLevel.name());
            if (this.captureConfig.getUserLevel() == userLevel) {
                radioButton.setChecked(true);
            }
            userLevelRadioGroup.addView(radioButton, layoutParams);
        }
        // Attached after the loop, so checking the stored level above does not fire a change and
        // save it again.
        userLevelRadioGroup.setOnCheckedChangeListener(new UserLevelChangedListener());
    }

    private void displayGraphSettings() {
        CheckBox cbDisplayGraph = this.context.findViewById(R.id.displayGraphCheckBox);
        final CheckBox cbDisplayRawAudioGraph = this.context.findViewById(R.id.displayRawAudioGraphCheckBox);
        final CheckBox cbDisplayRawPitchGraph = this.context.findViewById(R.id.displayRawPitchGraphCheckBox);
        // The two raw-graph boxes can be used only while the main display-graph preference is on;
        // disabling them leaves their checked state as it was.
        boolean displayGraphFlag = this.context.getSharedPreferencesHelper().getCaptureDisplayGraph();
        if (displayGraphFlag) {
            cbDisplayRawAudioGraph.setEnabled(true);
            cbDisplayRawPitchGraph.setEnabled(true);
        } else {
            cbDisplayRawAudioGraph.setEnabled(false);
            cbDisplayRawPitchGraph.setEnabled(false);
        }
        if (cbDisplayGraph != null) {
            cbDisplayGraph.setChecked(displayGraphFlag);
            cbDisplayGraph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean captureDisplayGraphFlag = context.getSharedPreferencesHelper().getCaptureDisplayGraph();
                    // Comparing with the stored flag skips the save and the saved message when the
                    // box is set to the value already persisted.
                    if (isChecked != captureDisplayGraphFlag) {
                        context.getSharedPreferencesHelper().setCaptureDisplayGraph(isChecked);
                        displayConfigSavedMessage(context);
                        if (isChecked) {
                            cbDisplayRawAudioGraph.setEnabled(true);
                            cbDisplayRawPitchGraph.setEnabled(true);
                            return;
                        }
                        cbDisplayRawAudioGraph.setEnabled(false);
                        cbDisplayRawPitchGraph.setEnabled(false);
                    }
                }
            });
        }
        boolean displayAudioGraphFlag = this.context.getSharedPreferencesHelper().getCaptureDisplayAudioGraph();
        cbDisplayRawAudioGraph.setChecked(displayAudioGraphFlag);
        cbDisplayRawAudioGraph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean captureDisplayAudioGraphFlag = context.getSharedPreferencesHelper().getCaptureDisplayAudioGraph();
                if (isChecked != captureDisplayAudioGraphFlag) {
                    context.getSharedPreferencesHelper().setCaptureDisplayAudioGraph(isChecked);
                    displayConfigSavedMessage(context);
                }
            }
        });
        cbDisplayRawPitchGraph.setChecked(this.context.getSharedPreferencesHelper().getCaptureDisplayRawPitchGraph());
        cbDisplayRawPitchGraph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean captureDisplayRawPitchGraphFlag = context.getSharedPreferencesHelper().getCaptureDisplayRawPitchGraph();
                if (isChecked != captureDisplayRawPitchGraphFlag) {
                    context.getSharedPreferencesHelper().setCaptureDisplayRawPitchGraph(isChecked);
                    displayConfigSavedMessage(context);
                }
            }
        });
    }

    private void displayAdvancedSettings() {
        displaySampleRateMicrophone();
        displayRunCompatibilityTests(CaptureTestSuiteActivity.class);
        displayRunTrainingData(CaptureTestSuiteActivity.class);
        // The stored log-data flag is also pushed to the CaptureConfig singleton here, so analysis
        // on the engine matches the checkbox before any click.
        boolean logData = this.context.getSharedPreferencesHelper().getLogData();
        CheckBox cbLogData = this.context.findViewById(R.id.displayLogDataCheckBox);
        if (cbLogData != null) {
            cbLogData.setChecked(logData);
            CaptureConfig.getInstance().setEnableAnalysis(logData);
            cbLogData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unlike the graph boxes, this saves on every change without comparing and
                    // shows no saved message.
                    context.getSharedPreferencesHelper().setLogData(isChecked);
                    CaptureConfig.getInstance().setEnableAnalysis(isChecked);
                }
            });
        }
        CheckBox cbRunMicrophoneTests = this.context.findViewById(R.id.runMicrophoneTestsCheckBox);
        if (cbRunMicrophoneTests != null) {
            // Backed only by the static TestSuiteHelper.enableMicrophoneTestSuite field, not by
            // the preferences, so the choice is kept only while that class stays loaded.
            cbRunMicrophoneTests.setChecked(TestSuiteHelper.enableMicrophoneTestSuite);
            cbRunMicrophoneTests.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TestSuiteHelper.enableMicrophoneTestSuite = isChecked;
                }
            });
        }
        displayResetSettings(R.id.resetSettingsBtn);
    }

    /**
     * Maps the checked button back to a UserLevel, applies it through setSensitivity, persists it
     * and logs it; checking the level already in the config does nothing.
     */
    private class UserLevelChangedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton radioButton = context.findViewById(checkedId);
            // findViewById returns null when checkedId is -1, which RadioGroup reports when its
            // check is cleared.
            if (radioButton == null) {
                return;
            }
            String userLevelName = radioButton.getText().toString();
            CaptureConfig.UserLevel userLevel = CaptureConfig.UserLevel.valueOf(userLevelName);
            if (userLevel != captureConfig.getUserLevel()) {
                captureConfig.setSensitivity(userLevel);
                context.getSharedPreferencesHelper().setCaptureUserLevel(userLevel);
                Log.i("ConfigHelper", "Selected UserLevel: " + userLevelName);
                displayConfigSavedMessage(context);
            }
        }
    }
}

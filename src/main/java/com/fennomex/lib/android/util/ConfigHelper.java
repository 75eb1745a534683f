/*
 * Builds and wires the controls of a settings screen: radio groups for instrument, music style and
 * microphone sample rate, a spinner of reference notes, and buttons that launch an activity or
 * clear preferences. Each display method finds its view through a protected id field and returns
 * without changes when the lookup gives null. Choices made by the user flow through the inner
 * listeners into SharedPreferencesHelper, and most of them also show a saved toast. The field
 * selectedMusicStyle is shared by displayMusicStyles, displayRefNotes and the listeners, so
 * displayMusicStyles must run before displayRefNotes can read it.
 */
package com.fennomex.lib.android.util;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fennomex.lib.android.R;
import com.fennomex.lib.android.activity.SharedPreferencesHelper;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigHelper {

    protected static final String TAG = "ConfigHelper";
    /**
     * Prefix added to every label in the reference note spinner.
     */
    private static final String TARGET_NOTE = "Reference Note - ";
    protected FennoMexBaseActivity context;
    /**
     * Every instrument music style, loaded once in the constructor; the builders and listeners
     * filter it by instrument and enabled flag.
     */
    protected InstrumentMusicStyle[] instrumentMusicStyles;
    /**
     * Current style. It stays null until displayMusicStyles checks a matching button, and the
     * listeners replace it.
     */
    protected InstrumentMusicStyle selectedMusicStyle;
    protected SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * The view id fields below all start at 0 and are meant to be assigned before the matching
     * display method runs.
     */
    protected int instrumentRadioGroupId = 0;
    protected int musicStyleRadioGroupId = 0;
    protected int refNoteConfigLayoutId = 0;
    protected int refNoteHeaderId = 0;
    protected int refNoteLabelId = 0;
    protected int refNoteTooltipId = 0;
    protected int settingsMusicStyleRefNotesSpinnerId = 0;
    protected int runCompatibilityBtnId = 0;
    protected int runTrainingDataBtnId = 0;
    protected int sampleRateMicrophoneRadioGroup = 0;
    /**
     * Next id given to a generated radio button. It only grows, so ids stay distinct across all
     * groups built by one helper, and the listener maps rely on that.
     */
    private int radioBtnId = 1000;

    public ConfigHelper(FennoMexBaseActivity context,
                        SharedPreferencesHelper sharedPreferencesHelper) throws Exception {
        this.context = context;
        this.sharedPreferencesHelper = sharedPreferencesHelper;

        // getInstance may throw, which is why the constructor declares Exception.
        this.instrumentMusicStyles = MusicStyleHandler.getInstance().getInstrumentMusicStyles();
    }

    /**
     * Adds one radio button per Instrument enum value to the instrument group and checks the one
     * equal to the argument.
     */
    protected void loadInstruments(VInstrument.Instrument instrument) {

        RadioGroup radioGroup = this.context.findViewById(this.instrumentRadioGroupId);
        if (radioGroup == null) {
            return;
        }
        RadioGroup.LayoutParams radioBtnSpec =
                new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);

        int margin = 4;
        radioBtnSpec.setMargins(margin, margin, margin, margin);

        // Detaching the listener keeps the setChecked call below from firing
        // InstrumentChangedListener and saving a change that the user did not make.
        radioGroup.setOnCheckedChangeListener(null);

        for (VInstrument.Instrument instr : VInstrument.Instrument.values()) {
            String instrumentName = instr.name();
            RadioButton radioBtn = createRadioBtn();
            // The button text is the enum name, which InstrumentChangedListener turns back into an
            // Instrument with valueOf, so the text must match the name exactly.
            radioBtn.setText(instrumentName);
            if (instr == instrument) {
                radioBtn.setChecked(true);
            }
            radioGroup.addView(radioBtn, radioBtnSpec);
        }

        radioGroup.setOnCheckedChangeListener(new InstrumentChangedListener());
    }

    /**
     * Rebuilds the style group with the enabled styles of the argument's instrument, checks the
     * argument, then refreshes the reference notes. It returns selectedMusicStyle, which keeps its
     * earlier value if the argument is not among the buttons, or null when the group is missing.
     */
    protected InstrumentMusicStyle displayMusicStyles(InstrumentMusicStyle instrumentMusicStyle) throws Exception {

        RadioGroup radioGroup = this.context.findViewById(this.musicStyleRadioGroupId);
        if (radioGroup == null) {
            return null;
        }

        radioGroup.removeAllViews();
        radioGroup.setOnCheckedChangeListener(null);

        RadioGroup.LayoutParams radioBtnSpec =
                new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);

        int margin = 4;
        radioBtnSpec.setMargins(margin, margin, margin, margin);

        MusicStyleChangedListener musicStyleChangedListener = new MusicStyleChangedListener();

        for (InstrumentMusicStyle instrMusicStyle : instrumentMusicStyles) {
            if (instrMusicStyle.getInstrument() != instrumentMusicStyle.getInstrument()
                    || !instrMusicStyle.isEnabled()) {
                continue;
            }

            RadioButton radioBtn = createRadioBtn();
            radioBtn.setText(instrMusicStyle.getName());
            // Ties the generated button id to its style so MusicStyleChangedListener can resolve
            // checkedId.
            musicStyleChangedListener.musicStyleButtonMap.put(radioBtn.getId(), instrMusicStyle);
            radioGroup.addView(radioBtn, radioBtnSpec);
            // Reference comparison, so the argument must be an element of instrumentMusicStyles
            // and not an equal copy.
            if (instrMusicStyle == instrumentMusicStyle) {
                radioBtn.setChecked(true);

                this.selectedMusicStyle = instrMusicStyle;
            }
        }

        radioGroup.setOnCheckedChangeListener(musicStyleChangedListener);

        this.displayRefNotes();

        return this.selectedMusicStyle;
    }

    /**
     * Persists the style and its default octave; both style paths call this after changing
     * selectedMusicStyle.
     */
    private void onMusicStyleChanged(InstrumentMusicStyle instrumentMusicStyle) {
        this.sharedPreferencesHelper.setInstrumentMusicStyle(instrumentMusicStyle);
        this.sharedPreferencesHelper.setDefaultOctave(instrumentMusicStyle.getDefaultOctave());

        Log.i(TAG, "Selected MusicStyle: " + instrumentMusicStyle.getId() + " refNote: " + instrumentMusicStyle.getRefNote());
    }

    /**
     * Shows the reference note section only when the selected style has a non-empty ref note and
     * allows it to be displayed. It sets the header and label text by style and fills the spinner
     * with one entry per western note, preselecting the current one.
     */
    protected void displayRefNotes() throws Exception {

        View refNoteConfigLayout = this.context.findViewById(this.refNoteConfigLayoutId);
        if (refNoteConfigLayout == null) {
            return;
        }

        // Requires selectedMusicStyle to be set.
        if (this.selectedMusicStyle.getRefNote() == null
                || this.selectedMusicStyle.getRefNote().length() == 0
                || !this.selectedMusicStyle.isDisplayRefNote()) {

            refNoteConfigLayout.setVisibility(View.GONE);
            return;
        }
        TextView refNoteHeader = this.context.findViewById(this.refNoteHeaderId);
        TextView refNoteLabel = this.context.findViewById(this.refNoteLabelId);

        if (refNoteLabel == null) {
            return;
        }

        // Carnatic and Hindustani share one pair of strings, and every other style uses the
        // western pair.
        switch (selectedMusicStyle.getMusicStyle()) {
            case Carnatic:
            case Hindustani:
                refNoteHeader.setText(R.string.refNoteConfigHeaderCarnatic);
                refNoteLabel.setText(R.string.refNoteConfigLabelCarnatic);
                break;
            default:
                refNoteHeader.setText(R.string.refNoteConfigHeaderWestern);
                refNoteLabel.setText(R.string.refNoteConfigLabelWestern);
                break;
        }

        refNoteConfigLayout.setVisibility(View.VISIBLE);

        Spinner spinner = this.context.findViewById(this.settingsMusicStyleRefNotesSpinnerId);
        if (spinner == null) {
            return;
        }

        spinner.setOnItemSelectedListener(null);

        List<String> list = new ArrayList<String>();
        int selectedIdx = 0;

        String refNotes[] = MusicStyleHandler.westernMappings;
        // The current global instrument decides which names the labels use, so the instrument must
        // be set before this runs.
        if (VInstrument.getInstance().getInstrument() == VInstrument.Instrument.Clarinet) {
            refNotes = MusicStyleHandler.clarinetWesternMappings;
        }

        // Labels may use the clarinet names, but matching is always done on the western mappings.
        for (int i = 0; i < refNotes.length; i++) {
            String note = refNotes[i];
            list.add(TARGET_NOTE + note);

            // Indexing westernMappings with the loop index relies on both arrays listing notes in
            // the same order, with westernMappings at least as long. Example: if the style's ref
            // note equals westernMappings[3], selectedIdx becomes 3 and the spinner opens on the
            // label built from refNotes[3]. With no match it stays 0 and the tooltip is left
            // unchanged.
            if (MusicStyleHandler.westernMappings[i].compareTo(selectedMusicStyle.getRefNote()) == 0) {
                this.updateRefNoteTooltip();
                selectedIdx = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context,
                android.R.layout.simple_spinner_dropdown_item, list);

        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The listener is attached before setSelection, so the selection may reach
        // RefNoteChangedListener, which returns early because the note is unchanged.
        spinner.setOnItemSelectedListener
                (new RefNoteChangedListener());
        spinner.setSelection(selectedIdx);
    }

    /**
     * Rebuilds the sample rate group with one button per VConfig.sampleRates entry and checks the
     * one equal to the saved rate; if the saved rate is not listed, no button is checked.
     */
    protected void displaySampleRateMicrophone() {

        RadioGroup radioGroup = this.context.findViewById(this.sampleRateMicrophoneRadioGroup);
        if (radioGroup == null) {
            return;
        }
        radioGroup.removeAllViews();
        radioGroup.setOnCheckedChangeListener(null);

        RadioGroup.LayoutParams radioBtnSpec =
                new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);

        int margin = 4;
        radioBtnSpec.setMargins(margin, margin, margin, margin);

        SampleRateMicrophoneChangedListener onSampleRateMicrophoneChangedListener =
                new SampleRateMicrophoneChangedListener();

        int selectedSampleRate = this.sharedPreferencesHelper.getMicrophoneSampleRate();

        for (int sampleRate : VConfig.sampleRates) {

            RadioButton radioBtn = createRadioBtn();
            radioBtn.setText(String.valueOf(sampleRate));
            // Lets the listener turn a checked button id back into its rate.
            onSampleRateMicrophoneChangedListener.sampleRateMap.put(radioBtn.getId(), sampleRate);
            radioGroup.addView(radioBtn, radioBtnSpec);

            if (sampleRate == selectedSampleRate) {
                radioBtn.setChecked(true);
            }
        }
        radioGroup.setOnCheckedChangeListener(onSampleRateMicrophoneChangedListener);
    }

    /**
     * Asks MusicStyleHandler for the selected style's tooltip; a null tooltip hides the label,
     * otherwise the label is shown with that text.
     */
    private void updateRefNoteTooltip() throws Exception {
        String selectedRefNoteTooltip =
                MusicStyleHandler.getInstance().getRefNoteTooltip(this.selectedMusicStyle);

        TextView refNoteTooltipLabel = this.context.findViewById(this.refNoteTooltipId);

        if (refNoteTooltipLabel == null) {
            return;
        }
        if (selectedRefNoteTooltip == null) {
            refNoteTooltipLabel.setVisibility(View.GONE);
        } else {
            refNoteTooltipLabel.setVisibility(View.VISIBLE);
            refNoteTooltipLabel.setText(selectedRefNoteTooltip);
        }
    }

    /**
     * Makes the button start activityClass with request code 2 and forTraining set to false.
     * displayRunTrainingData does the same with forTraining set to true, so the extra is the only
     * difference between the two launches.
     */
    protected void displayRunCompatibilityTests(final Class<?> activityClass) {

        Button btn = this.context.findViewById(this.runCompatibilityBtnId);

        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    try {
                        Intent samplerIntent = new Intent(Intent.ACTION_EDIT);
                        samplerIntent.setClass(context, activityClass);
                        samplerIntent.putExtra("forTraining", false);
                        context.startActivityForResult(samplerIntent, 2);

                    } catch (Exception e) {
                        // Failures are wrapped and reported through the activity's logError
                        // instead of propagating out of the click handler.
                        ViolinException violinException = new ViolinException(e);
                        context.logError(TAG, violinException, "displayRunCompatibilityTests");
                    }
                }
            });
        }
    }

    protected void displayRunTrainingData(final Class<?> activityClass) {

        Button btn = this.context.findViewById(this.runTrainingDataBtnId);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent samplerIntent = new Intent(Intent.ACTION_EDIT);
                        samplerIntent.setClass(context, activityClass);
                        samplerIntent.putExtra("forTraining", true);
                        context.startActivityForResult(samplerIntent, 2);

                    } catch (Exception e) {
                        ViolinException violinException = new ViolinException(e);
                        context.logError(TAG, violinException, "displayRunTrainingData");
                    }
                }
            });
        }
    }

    /**
     * Clears every shared preference on click; the controls already on screen are not rebuilt
     * here.
     */
    protected void displayResetSettings(int id) {
        Button resetSettingsBtn = this.context.findViewById(id);
        if (resetSettingsBtn != null) {
            resetSettingsBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        sharedPreferencesHelper.clearAllSharedPreferences();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    public RadioButton createRadioBtn() {
        RadioButton radioBtn = new RadioButton(this.context);
        // Post-increment: the first button gets 1000, the next 1001, and so on.
        radioBtn.setId(this.radioBtnId++);
        radioBtn.setPadding(4, 4, 4, 4);
        return radioBtn;
    }

    protected void displayConfigSavedMessage(FennoMexBaseActivity context) {

        Toast.makeText(context, R.string.config_change_saved_successfully, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies a chosen sample rate both to the running VConfig and to the saved preferences.
     */
    private class SampleRateMicrophoneChangedListener implements RadioGroup.OnCheckedChangeListener {

        Map<Integer, Integer> sampleRateMap = new HashMap<Integer, Integer>();

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // checkedId is expected to be an id stored in sampleRateMap; get returns null for any
            // other id, and unboxing that null would throw.
            int selectedSampleRate = sampleRateMap.get(checkedId);
            (ConfigHelper.this.context.getVConfig()).setSampleRate(selectedSampleRate);
            ConfigHelper.this.sharedPreferencesHelper.setMicrophoneSampleRate(selectedSampleRate);
        }
    }

    /**
     * Handles a spinner pick. The position always maps to westernMappings, even when clarinet
     * labels are shown.
     */
    private class RefNoteChangedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            String selectedRefNote = MusicStyleHandler.westernMappings[pos];

            // Returns when the note did not change, which covers the setSelection call made while
            // building the spinner.
            if (selectedRefNote.compareTo(selectedMusicStyle.getRefNote()) == 0) {
                return;
            }

            Log.i(TAG, "Selected Reference Note: " + selectedRefNote);

            // Changes the shared style object in place, so the new ref note is also seen through
            // instrumentMusicStyles.
            selectedMusicStyle.setRefNote(selectedRefNote);

            try {
                ConfigHelper.this.updateRefNoteTooltip();
            } catch (Exception e) {
                e.printStackTrace();
            }

            onMusicStyleChanged(selectedMusicStyle);
            displayConfigSavedMessage(ConfigHelper.this.context);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class MusicStyleChangedListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * Filled by displayMusicStyles with button id to style pairs; a new listener and map are
         * created on each rebuild.
         */
        Map<Integer, InstrumentMusicStyle> musicStyleButtonMap = new HashMap<Integer, InstrumentMusicStyle>();

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            InstrumentMusicStyle musicStyle = musicStyleButtonMap.get(checkedId);
            // Saves and toasts only when a different style is checked, but the reference notes are
            // redrawn either way.
            if (musicStyle != selectedMusicStyle) {
                selectedMusicStyle = musicStyle;
                onMusicStyleChanged(selectedMusicStyle);
                displayConfigSavedMessage(ConfigHelper.this.context);
            }
            try {
                displayRefNotes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the checked button's text to an Instrument and ignores it if it is already the
     * current one.
     */
    private class InstrumentChangedListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            try {
                RadioButton selectedRadioBtn = ConfigHelper.this.context.findViewById(checkedId);

                if (selectedRadioBtn == null) {
                    return;
                }
                String instrumentName = selectedRadioBtn.getText().toString();

                Log.i(TAG, "Selected Instrument: " + instrumentName);

                VInstrument.Instrument instrument = VInstrument.Instrument.valueOf(instrumentName);
                if (instrument == VInstrument.getInstance().getInstrument()) {
                    return;
                }

                // The global instrument is updated before displayMusicStyles, because
                // displayRefNotes reads it to choose between clarinet and western labels.
                VInstrument.getInstance().setInstrument(instrument);

                // Picks the first enabled style of the new instrument that uses the default music
                // style, rebuilds the style group around it and persists it. If none matches, the
                // style group is left as it was, but the toast is still shown.
                for (InstrumentMusicStyle instrumentMusicStyle : instrumentMusicStyles) {
                    if (instrumentMusicStyle.getInstrument() != instrument ||
                            !instrumentMusicStyle.isEnabled() ||
                            instrumentMusicStyle.getMusicStyle() != MusicStyle.defaultMusicStyle) {
                        continue;
                    }

                    selectedMusicStyle = displayMusicStyles(instrumentMusicStyle);
                    onMusicStyleChanged(selectedMusicStyle);
                    break;
                }

                displayConfigSavedMessage(ConfigHelper.this.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Plots captured pitch and volume samples and note blocks on a chart kept by a ChartHelper, and
 * runs a range seek bar that selects a stretch of the captured song in whole seconds. The fragment
 * registers itself with its CaptureActivity when its view is created. init then reads three
 * display preferences, builds the chart only when the graph preference is on, and wires up and
 * hides the seek bar. Live samples arrive through plotPitchAndAmplitude and finished notes through
 * plotGraphForNewNote, both synchronized on the fragment. When capture stops,
 * captureSongStoppedEvent sizes the seek bar to the song and pads the note series past its end.
 */
package com.fennomex.capture.fragment;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.LineDataSet;
import com.fennomex.capture.CaptureActivity;
import com.fennomex.capture.R;
import com.fennomex.lib.android.activity.RangeSeekBar;
import com.fennomex.lib.android.activity.TunerMeter;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.util.StringUtils;

public class ChartFragment extends Fragment implements RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {
    View view;
    private static final String TAG = "ChartFragment";
    private CaptureActivity currActivity = null;
    private ChartHelper pitchAmplitudeChartHelper = null;
    private RangeSeekBar<Integer> rangeSeekBar = null;
    /**
     * These defaults hold only until init reads the capture preferences. When displayChart is
     * false, pitchAmplitudeChartHelper stays null, so each chart call here checks displayChart or
     * null first.
     */
    private boolean displayChart = true;
    private boolean displayAudio = true;
    private boolean displayDetectedPitch = true;
    /**
     * Floor of the note blocks. It starts at 880 and is only ever lowered, to half the frequency
     * of any note below the current floor; for example, a 220 Hz note drops it to 110.
     */
    private float minPitchInGraph = 880f;
    AlertDialog dialog;

    /**
     * Payload attached to each chart point: the id of the note it belongs to and a display name,
     * which is null on every point except a labelled block corner.
     */
    class NoteEntryData {
        final int noteId;
        final String displayNoteName;

        NoteEntryData(int noteId, String displayNoteName) {
            this.noteId = noteId;
            this.displayNoteName = displayNoteName;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host activity to be a CaptureActivity; any other host throws
        // ClassCastException here.
        currActivity = (CaptureActivity) getActivity();
        currActivity.setChartFragment(this);
        view = inflater.inflate(R.layout.capture_chart, container, false);
        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The helper is null until init has run with the graph enabled, or forever if the graph is
        // disabled.
        if (pitchAmplitudeChartHelper != null)
            pitchAmplitudeChartHelper.adjustLayout();
    }

    private void initChart() {
        pitchAmplitudeChartHelper = new ChartHelper();
        // The right axis is enabled only when volume is shown.
        pitchAmplitudeChartHelper.setEnableRightAxis(displayAudio);
        pitchAmplitudeChartHelper.setDisplayRawPitch(displayDetectedPitch);
        pitchAmplitudeChartHelper.setRawPitchLabel("Pitch");
        pitchAmplitudeChartHelper.setDetectedNoteLabel("Notes out of tune");
        pitchAmplitudeChartHelper.setMidiNoteLabel("Notes in tune");
        pitchAmplitudeChartHelper.setRawAudioLabel("Volume");
        pitchAmplitudeChartHelper.init(currActivity);
    }

    /**
     * Needs view and currActivity, so it must run after onCreateView;
     * captureSongStartPostProcessingEvent calls it at the start of post-processing.
     */
    public void init() {
        Log.d(TAG, "initializing ChartFragment");
        displayChart = currActivity.getSharedPreferencesHelper().getCaptureDisplayGraph();
        displayAudio = currActivity.getSharedPreferencesHelper().getCaptureDisplayAudioGraph();
        displayDetectedPitch = currActivity.getSharedPreferencesHelper().getCaptureDisplayRawPitchGraph();

        if (displayChart)
            initChart();
        else
            view.findViewById(R.id.chartLayout).setVisibility(View.GONE);
        // Runs whether or not the chart is built, because the seek bar is used even without a
        // graph.
        initSongRangeSelectBar(currActivity);
    }

    private void initSongRangeSelectBar(CaptureActivity currActivity) {
        // The bar is looked up in the activity's layout, not in this fragment's view.
        rangeSeekBar = currActivity.findViewById(R.id.audioRangeSelectBar);
        if (rangeSeekBar != null)
            rangeSeekBar.setOnRangeSeekBarChangeListener(this);
        hideRangeSeekBar();
    }


    public void plotPitchAndAmplitude(int noteId, PitchInfo pitchAndTime) {
        if (!displayChart)
            return;

        // With neither pitch nor volume displayed, there is nothing to add, so the sample is
        // dropped.
        if (!displayAudio && !displayDetectedPitch)
            return;

        synchronized (this) {
            float pitch = Double.valueOf(pitchAndTime.getPitch()).floatValue();
            float amplitude = Double.valueOf(pitchAndTime.getAmplitude()).floatValue();
            NoteEntryData entryData = new NoteEntryData(noteId, null);
            float collectTime = Double.valueOf(pitchAndTime.getCollectTime()).floatValue();
            // Each sample becomes one point at its collect time with an unlabelled payload, and
            // the chart then follows that time.
            pitchAmplitudeChartHelper.addDataSet(collectTime, pitch, amplitude, entryData);
            pitchAmplitudeChartHelper.updateChartFocus(collectTime);
        }
    }

    public void plotGraphForNewNote(VNote newNote) {
        // The bar's upper bound grows to this note's capture end, truncated to whole seconds (12.7
        // becomes 12). This runs even when the chart is off.
        rangeSeekBar.setRangeValues(0, Double.valueOf(newNote.getCaptureNoteDetails().getCollectTime()).intValue());
        if (!displayChart)
            return;

        synchronized (this) {

            float midiPitch = Double.valueOf(newNote.getMidiInfo().getFreq()).floatValue();
            // A frequency of at most 1 has no usable pitch, so the block collapses onto the floor
            // as a flat line.
            if (midiPitch <= 1) {
                midiPitch = minPitchInGraph;
            } else {
                if (minPitchInGraph > midiPitch)
                    minPitchInGraph = midiPitch / 2;
            }
            float noteStartTime = Double.valueOf(newNote.getNoteStartTime()).floatValue();
            float noteEndTime = Double.valueOf(newNote.getCaptureNoteDetails().getCollectTime()).floatValue();
            int noteId = newNote.getNoteId();
            VNote prevNote = currActivity.getVNoteById(noteId - 1);
            // The name is shown only when the previous note id has a different MIDI number. If
            // notes 4 and 5 are both MIDI 60, note 5 gets null, so a held pitch is labelled once.
            String textToDrawOnTop = prevNote == null ? newNote.getDisplayName() :
                    prevNote.getMidiInfo().getMidiNoteNumber().intValue() == newNote.getMidiInfo().getMidiNoteNumber().intValue() ? null : newNote.getDisplayName();
            NoteEntryData entryData = new NoteEntryData(noteId, textToDrawOnTop);
            NoteEntryData zeroEntry = new NoteEntryData(noteId, null);

            // Draw the note as a block rising from the graph floor to its pitch
            LineDataSet midiNoteSet = pitchAmplitudeChartHelper.getMidiNoteSet();
            // The four points trace a block: floor at the start, up to the pitch, across to the
            // end, and down to the floor. Only the top-left corner carries the label.
            pitchAmplitudeChartHelper.addNewNoteDataSet(noteStartTime, minPitchInGraph, zeroEntry, midiNoteSet);
            pitchAmplitudeChartHelper.addNewNoteDataSet(noteStartTime, midiPitch, entryData, midiNoteSet);
            pitchAmplitudeChartHelper.addNewNoteDataSet(noteEndTime, midiPitch, zeroEntry, midiNoteSet);
            pitchAmplitudeChartHelper.addNewNoteDataSet(noteEndTime, minPitchInGraph, zeroEntry, midiNoteSet);

            // For an off-tune note, a new detected-note set draws a flat segment at the sung pitch
            // across the note's time span.
            if (!TunerMeter.isCentsOnTune(newNote.getCaptureNoteDetails().getCents(), newNote.getMidiInfo())) {
                float userPitch = Double.valueOf(newNote.getCaptureNoteDetails().getPitch()).floatValue();
                LineDataSet pitchNoteSet = pitchAmplitudeChartHelper.createDetectedNoteSet();
                pitchAmplitudeChartHelper.addNewNoteDataSet(noteStartTime, userPitch, zeroEntry, pitchNoteSet);
                pitchAmplitudeChartHelper.addNewNoteDataSet(noteEndTime, userPitch, zeroEntry, pitchNoteSet);
            }
            pitchAmplitudeChartHelper.updateChartFocus(noteStartTime);
        }
    }


    public void captureSongStartPostProcessingEvent() {
        init();
    }

    public void setHighlightValue(VNote currPlayNote) {
        if (displayChart)
            setHighlightValue(Double.valueOf(currPlayNote.getNoteStartTime()));
    }

    /**
     * Takes a time in seconds.
     */
    public void setHighlightValue(Double value) {
        if (displayChart) {
            pitchAmplitudeChartHelper.setHighlightValue(value.floatValue());
        }
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // Seek bar values are seconds. They are multiplied by 1000 because formatDuration gets
        // milliseconds; for example, 3 and 10 become 3000 and 10000.
        if (displayChart)
            pitchAmplitudeChartHelper.setHighlightRangeValue(minValue.floatValue(), maxValue.floatValue());
        String songRangeMsg = view.getResources().getString(R.string.audioRangeSelectedInfo,
                StringUtils.formatDuration(minValue * 1000), StringUtils.formatDuration(maxValue * 1000));
        Toast.makeText(currActivity, songRangeMsg, Toast.LENGTH_SHORT).show();
    }

    public void showRangeSeekBar(CaptureActivity currActivity) {
        // The chart highlight starts from the bar's current selection before the bar appears.
        if (displayChart)
            pitchAmplitudeChartHelper.setHighlightRangeValue(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
        rangeSeekBar.setVisibility(View.VISIBLE);
        // Ticking the skip box stores the preference, so later calls show no dialog. Unticking it
        // never clears that preference.
        if (!currActivity.getSharedPreferencesHelper().getCaptureDontShowAudioSeekDialog()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currActivity, R.style.MyDialog);
            builder.setTitle(R.string.play_song_info_dialog_header);
            builder.setMessage(R.string.show_range_seek_bar_msg);
            LayoutInflater inflater = LayoutInflater.from(currActivity);
            View dialogContentView = inflater.inflate(R.layout.info_dialog, null);
            builder.setView(dialogContentView);
            builder.setPositiveButton(R.string.alert_got_it_button, null);
            dialog = builder.create();
            dialog.show();

            CheckBox cb = dialogContentView.findViewById(R.id.skip_this_popup);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked)
                        ChartFragment.this.currActivity.getSharedPreferencesHelper().setCaptureDontShowAudioSeekDialog(true);
                }
            });
        }
    }

    public void hideRangeSeekBar() {
        rangeSeekBar.setVisibility(View.GONE);
        if (displayChart)
            pitchAmplitudeChartHelper.hideHighlightRangeValue();
    }

    public Double getSelectedMinValue() {
        return (double) rangeSeekBar.getSelectedMinValue();
    }

    public Double getSelectedMaxValue() {
        return (double) rangeSeekBar.getSelectedMaxValue();
    }

    public void captureSongStoppedEvent(Song song) {
        Integer songDurationInSec = Double.valueOf(song.getCapturedDuration()).intValue();
        rangeSeekBar.setRangeValues(0, songDurationInSec);
        rangeSeekBar.setSelectedMinValue(0);
        // The default selection ends at half the duration but no earlier than 2 seconds: a 30 s
        // song selects 0 to 15, and a 3 s song selects 0 to 2.
        Double maxValue = Math.max(2, song.getCapturedDuration() / 2);
        rangeSeekBar.setSelectedMaxValue(maxValue.intValue());
        // Padding is skipped for a song with no notes.
        if (displayChart && song.getNumNotes() > 0) {
            // The initial range is set on the chart and then hidden, so no highlight shows until
            // showRangeSeekBar.
            pitchAmplitudeChartHelper.setHighlightRangeValue(0, maxValue.floatValue());
            pitchAmplitudeChartHelper.hideHighlightRangeValue();
            addDummyEntriesAtEnd(song);
        }
    }

    /**
     * Adds two floor-level points with null payloads at the duration plus 1 and plus 2 seconds; a
     * 40.5 s song gets points at 41.5 and 42.5. The view then moves to the last point.
     */
    private void addDummyEntriesAtEnd(Song song) {
        LineDataSet midiNoteSet = pitchAmplitudeChartHelper.getMidiNoteSet();
        Double extendDurationBy1Secs = song.getCapturedDuration() + 1;
        pitchAmplitudeChartHelper.addNewNoteDataSet(extendDurationBy1Secs.floatValue(), minPitchInGraph, null, midiNoteSet);
        Double extendDurationBy2Secs = song.getCapturedDuration() + 2;
        pitchAmplitudeChartHelper.addNewNoteDataSet(extendDurationBy2Secs.floatValue(), minPitchInGraph, null, midiNoteSet);
        pitchAmplitudeChartHelper.updateChartFocus(extendDurationBy2Secs.floatValue());
    }

    public void showChart() {
        if (displayChart)
            pitchAmplitudeChartHelper.showChart();
    }

    public void hideChart() {
        if (displayChart) {
            // The toast tells the user the graph is not shown in landscape mode.
            Toast.makeText(currActivity, R.string.noGraphInLandscapeMode, Toast.LENGTH_SHORT).show();
            pitchAmplitudeChartHelper.hideChart();
        }
    }

    public Bitmap getChartImageForPrint() {
        // Without the graph there is no chart helper, and the print has no chart.
        return displayChart ? pitchAmplitudeChartHelper.getChartImage() : null;
    }

}

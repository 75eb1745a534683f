/*
 * Builds and feeds a line chart that plots note pitch, optional raw pitch and optional audio level
 * over time in seconds, and lets a note be picked by tapping a point. The setters for labels and
 * flags must be called before init, because init reads the flags and labels to decide which axes
 * and data sets to build. After init, callers add entries with addDataSet, addNewNoteDataSet and
 * the note sets from getMidiNoteSet and createDetectedNoteSet, then call updateChartFocus to
 * redraw and scroll. Tapping an entry that carries note data forwards its note id to the
 * activity's meter.
 */
package com.fennomex.capture.fragment;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendForm;
import com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment;
import com.github.mikephil.charting.components.Legend.LegendOrientation;
import com.github.mikephil.charting.components.Legend.LegendVerticalAlignment;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.components.YAxis.YAxisLabelPosition;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.fennomex.capture.CaptureActivity;
import com.fennomex.capture.R;
import com.fennomex.vengine.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for {@link ChartFragment}
 */

class ChartHelper implements OnChartValueSelectedListener {
    private static final String TAG = "ChartHelper";

    /**
     * Stays null until init runs; every later method uses it.
     */
    private CaptureActivity currActivity = null;
    private XAxis xAxis;
    private YAxis leftAxis;
    /**
     * Stays null unless enableRightAxis is true when init runs, so code that touches it checks the
     * flag first.
     */
    private YAxis rightAxis; // will be disabled by default
    private boolean enableRightAxis = false;
    /**
     * Only the first detected-note set gets a legend label; later sets are unlabeled so the legend
     * shows one entry for all of them.
     */
    private boolean firstDetectedNoteSet = true;

    private String rawPitchLabel;
    private String detectedNoteLabel;
    private String midiNoteLabel;
    private String rawAudioLabel;
    private int volumeDataSetColor = 0;
    private int rawPitchDataSetColor = 0;
    private int midiDataSetColor = 0;
    private int detectedDataSetColor = 0;
    private int chartFontColor = 0;
    private int highlightColor = 0;
    /**
     * Static, so the font asset is loaded once and shared by all instances.
     */
    private static Typeface fontTypeface;
    private static final String emptyString = "";
    private boolean displayRawPitch = false;

    /**
     * Created only when displayRawPitch is set at init time.
     */
    private LineDataSet rawPitchSet = null;

    /**
     * Built lazily by getMidiNoteSet.
     */
    private LineDataSet midiNoteSet = null;
    private LineDataSet rawAudioSet = null;
    /**
     * Always created by init; it draws the filled rectangle used to mark a selected time range.
     */
    private LineDataSet audioRangeSelectSet = null;
    private LineChart chart = null;

    /**
     * Does nothing if init found no chart layout; otherwise it sets the chart height from the
     * dimension resource.
     */
    protected void adjustLayout()
    {
        if (chart == null)
            return;

        int lineChartHeight = currActivity.getResources()
                .getDimensionPixelSize(R.dimen.lineChartHeightInDp);
        ViewGroup.LayoutParams layoutParams = chart.getLayoutParams();
        if (layoutParams == null) {
            // With no existing params, the chart gets full parent width and the resource height.
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lineChartHeight);
        } else {
            layoutParams.height = lineChartHeight;
        }

        chart.setLayoutParams(layoutParams);
    }
    protected void init(CaptureActivity activity)
    {
        Log.d(TAG, "Initializing ChartHelper...");
        currActivity = activity;
        volumeDataSetColor = currActivity.getResources().getColor(R.color.chart_volume_color);
        rawPitchDataSetColor = currActivity.getResources().getColor(R.color.chart_raw_pitch_color);
        midiDataSetColor = currActivity.getResources().getColor(R.color.tuned_color);
        detectedDataSetColor = currActivity.getResources().getColor(R.color.untuned_color);
        chartFontColor = currActivity.getResources().getColor(R.color.default_font_color);
        highlightColor = ColorTemplate.getHoloBlue();


        // initChart leaves chart null when the chart layout is absent.
        initChart();
        // Without the chart layout initChart leaves chart unset, and there is nothing to set up.
        if (chart == null)
            return;
        initXYAxis();
        createLineDataSets();
    }

    /**
     * Sets up touch, drag, scale and highlight behaviour and a bottom-left horizontal legend;
     * returns early, leaving chart null, when the activity has no chart layout.
     */
    private void initChart() {
        if (fontTypeface == null)
            fontTypeface = Typeface.createFromAsset(currActivity.getAssets(),
                    "OpenSans-Regular.ttf");
        RelativeLayout mainLayout = currActivity.findViewById(R.id.chartLayout);
        //If the main layout does not exist, return silently
        if (mainLayout == null)
            return;

        chart = currActivity.findViewById(R.id.lineChart);
        chart.setOnChartValueSelectedListener(this);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        //setting highlight
        chart.setHighlightPerDragEnabled(true);
        chart.setHighlightPerTapEnabled(true);

        // no pinch-zoom
        chart.setPinchZoom(false);

        // An empty chart shows no placeholder text.
        chart.setNoDataText(emptyString);

        //hide the description
        Description description = chart.getDescription();
        description.setEnabled(false);

        Legend legend = chart.getLegend();
        legend.setForm(LegendForm.LINE);
        legend.setTypeface(fontTypeface);
        legend.setTextSize(11f);
        legend.setTextColor(chartFontColor);
        legend.setVerticalAlignment(LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(LegendHorizontalAlignment.LEFT);
        legend.setOrientation(LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
         // A high limit so value labels are not switched off as entries pile up.
         chart.setMaxVisibleValueCount(10000);
    }

    /**
     * X values are seconds; the left axis holds pitch and the optional right axis holds audio
     * level.
     */
    private void initXYAxis() {
        xAxis = chart.getXAxis();
        xAxis.setTypeface(fontTypeface);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(chartFontColor);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisMinimum(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // seconds to milliseconds
                return StringUtils.formatDuration((long) (value* 1000));
            }
        });

        leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(fontTypeface);
        leftAxis.setPosition(YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setTextColor(chartFontColor);
        // The add methods below widen these bounds as data arrives.
        leftAxis.setAxisMinimum(400.0f);
        leftAxis.setAxisMaximum(0.0f);
        leftAxis.setDrawGridLines(true);
        //Hide by default
        leftAxis.setDrawLabels(false);
        if (enableRightAxis) {
            rightAxis = chart.getAxisRight();
            rightAxis.setAxisMaximum(-60f);
            rightAxis.setAxisMinimum(-200f);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
        }
    }

    /**
     * Each set is seeded with one (0,0) entry; the range-select set keeps that seed at index 0
     * because its clearing loops stop before index 0. Sets are added in order: raw pitch, raw
     * audio, range select.
     */
    private void createLineDataSets() {
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
        if (displayRawPitch) {
            rawPitchSet = this.createLineDataSet(rawPitchLabel,
                    AxisDependency.LEFT, rawPitchDataSetColor, highlightColor);
            rawPitchSet.addEntry(new Entry(0f, 0));

            lineDataSets.add(rawPitchSet);
        }
        if (enableRightAxis) {
            rawAudioSet = this.createLineDataSet(rawAudioLabel, AxisDependency.RIGHT,
                    volumeDataSetColor, highlightColor);
            rawAudioSet.addEntry(new Entry(0f, 0));
            lineDataSets.add(rawAudioSet);
        }

        // A null label gives this set no legend entry.
        audioRangeSelectSet = this.createLineDataSet(null, AxisDependency.LEFT,
                highlightColor, highlightColor);
        audioRangeSelectSet.setFillColor(volumeDataSetColor);
        audioRangeSelectSet.setDrawFilled(true);
        audioRangeSelectSet.addEntry(new Entry(0f, 0));

        lineDataSets.add(audioRangeSelectSet);

        LineData data = new LineData(lineDataSets);
        data.setValueTextColor(chartFontColor);

        // add empty data
        chart.setData(data);
    }

    /**
     * Builds an empty set bound to the given axis, with circles and value labels off and only a
     * vertical highlight line; a null label also hides its legend form.
     */
    private LineDataSet createLineDataSet(String label, AxisDependency axisDependency,
            int color, int highlightColor) {
        List<Entry> yValues = new ArrayList<>();
        LineDataSet lineDataSet = new LineDataSet(yValues, label);
        if (label == null)
            lineDataSet.setForm(LegendForm.NONE);

        lineDataSet.setAxisDependency(axisDependency);
        lineDataSet.setColor(color);
        lineDataSet.setHighLightColor(highlightColor);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setHighlightLineWidth(2f);
        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setLineWidth(1);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);

        return lineDataSet;
    }

    /**
     * Moves the x-axis end to duration and appends raw pitch and audio level at that time when
     * their sets exist.
     */
    void addDataSet(float duration, float rawPitchValue, float rawAudioValue,
            ChartFragment.NoteEntryData noteData) {
        xAxis.setAxisMaximum(duration);
        // Raw pitch is kept only if below twice the current left maximum; with a maximum of 400, a
        // pitch of 700 is added and raises the maximum to 700, while 900 is dropped.
        if (displayRawPitch && ((rawPitchValue) < leftAxis.getAxisMaximum() * 2)) {
            //Increase the pitch y axis range
            if (leftAxis.getAxisMaximum() < (rawPitchValue))
                leftAxis.setAxisMaximum(rawPitchValue);

            rawPitchSet.addEntry(new Entry(duration, rawPitchValue, noteData));
        }
        if (enableRightAxis) {
            //if raw audio value is greater than current maximum value, increase
            if (rightAxis.getAxisMaximum() < (rawAudioValue))
                rightAxis.setAxisMaximum(rawAudioValue + 1f);
            //if raw audio value is lesser than current minimum value, decrease
            if (rightAxis.getAxisMinimum() > (rawAudioValue))
                rightAxis.setAxisMinimum(rawAudioValue - 10f);
            rawAudioSet.addEntry(new Entry(duration, rawAudioValue, noteData));
        }
    }

    /**
     * Appends one pitch point to a note set from getMidiNoteSet or createDetectedNoteSet, widening
     * the left axis as needed.
     */
    void addNewNoteDataSet(float duration, float pitchValue,
            ChartFragment.NoteEntryData noteData, LineDataSet lineDataSet) {
        xAxis.setAxisMaximum(duration);

        //Increase the pitch y axis range
        if (leftAxis.getAxisMaximum() < (pitchValue))
            leftAxis.setAxisMaximum(pitchValue + 300f);
        // Pitches of 30 or below never lower the minimum; a pitch of 350 under a minimum of 400
        // sets it to 250.
        if (pitchValue > 30) {
            if (leftAxis.getAxisMinimum() > (pitchValue))
                leftAxis.setAxisMinimum(pitchValue - 100f);
        }
        lineDataSet.addEntry(new Entry(duration, pitchValue, noteData));
    }

    /**
     * Past 121 seconds the view scrolls so its left edge sits 121 seconds behind; at 150 it moves
     * to 29. Entries are added straight into the sets, so the chart is told of the change and
     * redrawn here.
     */
    void updateChartFocus(float duration) {
        if (duration > 121) {
            chart.moveViewToX(duration - 121);
        }
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    void setEnableRightAxis(boolean enableRightAxis) {
        this.enableRightAxis = enableRightAxis;
    }

    void setDisplayRawPitch(boolean display) {
        this.displayRawPitch = display;
    }

    void setRawPitchLabel(String rawPitchLabel) {
        this.rawPitchLabel = rawPitchLabel;
    }

    void setDetectedNoteLabel(String detectedNoteLabel) {
        this.detectedNoteLabel = detectedNoteLabel;
    }

    void setMidiNoteLabel(String midiNoteLabel) {
        this.midiNoteLabel = midiNoteLabel;
    }

    void setRawAudioLabel(String rawAudioLabel) {
        this.rawAudioLabel = rawAudioLabel;
    }

    /**
     * Each call appends the new set to the chart data, so it depends on init having set the data;
     * getMidiNoteSet keeps it to one.
     */
    private LineDataSet createMidiNoteSet(String label) {
        LineDataSet midiNoteSet = createLineDataSet(label,
                AxisDependency.LEFT, midiDataSetColor, highlightColor);
        midiNoteSet.setLineWidth(2f);
        midiNoteSet.setDrawValues(true);
        midiNoteSet.setValueTextSize(11f);
        midiNoteSet.setValueTextColor(chartFontColor);

        // Labels a point with its note name when its entry carries note data with a name, else
        // with an empty string.
        midiNoteSet.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                    ViewPortHandler viewPortHandler) {
                if ((entry != null) && (entry.getData() != null)) {
                    ChartFragment.NoteEntryData noteData =
                            (ChartFragment.NoteEntryData) entry.getData();
                    if (noteData.displayNoteName != null)
                        return noteData.displayNoteName;
                }
                return "";
            }
        });
        LineData data = chart.getData();
        data.addDataSet(midiNoteSet);
        return midiNoteSet;
    }

    LineDataSet getMidiNoteSet() {
        if (midiNoteSet == null) {
            midiNoteSet = createMidiNoteSet(midiNoteLabel);
        }
        return midiNoteSet;
    }

    /**
     * Each call appends a new set to the chart data; only the first is labelled.
     */
    LineDataSet createDetectedNoteSet() {
        LineDataSet detectedNoteSet;
        if (firstDetectedNoteSet) {
            detectedNoteSet = this.createLineDataSet(detectedNoteLabel, AxisDependency.LEFT,
                    detectedDataSetColor, highlightColor);
            firstDetectedNoteSet = false;
        } else {
            detectedNoteSet = this.createLineDataSet(null, AxisDependency.LEFT,
                    detectedDataSetColor, highlightColor);
        }
        LineData data = chart.getData();
        data.addDataSet(detectedNoteSet);
        return detectedNoteSet;
    }

    /**
     * Highlights x = value on the midi set, or on the raw audio set when the midi set is not in
     * the chart data and the right axis is on; with neither it returns. For value 200 the view
     * moves to 200, then updateChartFocus moves it to 79.
     */
    void setHighlightValue(float value) {
        LineData data = chart.getData();
        int dataSetIndex;
        dataSetIndex = data.getIndexOfDataSet(midiNoteSet);
        if ((dataSetIndex == -1) && (enableRightAxis))
            dataSetIndex = data.getIndexOfDataSet(rawAudioSet);

        if (dataSetIndex == -1)
            return;

        Highlight highlight = new Highlight(value, dataSetIndex, 0);
        chart.highlightValue(highlight);
        chart.moveViewToX(value);
        this.updateChartFocus(value);
    }

    /**
     * Keeps the seed entry and redraws the rectangle; with x1=5, x2=8 and left maximum 740 the
     * points become (0,0), (5,0), (5,740), (8,740), (8,0).
     */
    void setHighlightRangeValue(float x1, float x2) {

        for (int idx = audioRangeSelectSet.getEntryCount()-1; idx > 0; idx--) {
            audioRangeSelectSet.removeEntry(idx);
        }
        audioRangeSelectSet.addEntry(new Entry(x1, 0));
        float max =  leftAxis.getAxisMaximum();
        audioRangeSelectSet.addEntry(new Entry(x1, max));
        audioRangeSelectSet.addEntry(new Entry(x2, max));
        audioRangeSelectSet.addEntry(new Entry(x2, 0));
        this.updateChartFocus(x1);
    }

    /**
     * Strips the set back to its seed entry; it triggers no redraw itself, unlike
     * setHighlightRangeValue.
     */
    void hideHighlightRangeValue() {
        for (int idx = audioRangeSelectSet.getEntryCount()-1; idx > 0; idx--)
        {
            audioRangeSelectSet.removeEntry(idx);
        }
    }


    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Seed entries and entries added without note data carry none, so tapping them does
        // nothing.
        if (e.getData() != null) {
            ChartFragment.NoteEntryData noteData =
                    (ChartFragment.NoteEntryData)e.getData();
            currActivity.updateMeter(noteData.noteId);
        }
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    void showChart () {
        currActivity.findViewById(R.id.chartLayout).setVisibility(View.VISIBLE);
    }

    /**
     * GONE also frees the layout space.
     */
    void hideChart () {
        currActivity.findViewById(R.id.chartLayout).setVisibility(View.GONE);
    }

    /**
     * Needs init to have found the chart.
     */
    Bitmap getChartImage() {
        return chart.getChartBitmap();
    }
}

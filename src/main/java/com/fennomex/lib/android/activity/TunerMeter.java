/*
 * Draws a two-sided tuning meter: a row of bar images left of centre for flat readings and right
 * of centre for sharp ones, plus text fields for pitch, cents, MIDI number, note name and
 * duration. The constructor fills the resource-id tables, and onCreateView looks the bars up. A
 * posted runnable then sizes the bars from the measured width once layout is done, and only then
 * are real bar heights known. Each update call maps a cents value to one bar, dims the previously
 * lit bar, raises the new one and writes the text fields. The static centsPerBar is shared by
 * every instance and by isCentsOnTune, and onInstrumentChanged changes it.
 */
package com.fennomex.lib.android.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennomex.lib.android.R;
import com.fennomex.lib.android.util.PixelUtil;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.VNote;

import java.text.DecimalFormat;

public class TunerMeter extends Fragment {

	/**
	 * Selects which detail fields initMeterDetails shows: Tuner shows the MIDI number, while
	 * Capture and Player both show the note name.
	 */
	public enum Consumer {
		Tuner, Capture, Player
	}

	private static final String TAG = "TunerMeter";

	private TextView meterMidi = null;
	private TextView meterNote = null;
	private TextView meterNoteDuration = null;
	private TextView pitch = null;
	private TextView cents = null;

	/**
	 * Cents represented by one bar. It is static, so a change made in onInstrumentChanged affects
	 * every meter and isCentsOnTune; with 2, a reading of -12 cents lights flat bar 6.
	 */
	private static int centsPerBar = 2;
	private View view;
	/**
	 * Highest bar index in the layout; the bar arrays are sized maxBars + 1 so index i holds bar i
	 * and index 0 is unused.
	 */
	private final int maxBars = 25;
	/**
	 * Bars actually shown on each side: 20 on a phone and 25 otherwise once adjustLayout has run.
	 * Bars with a higher index are hidden.
	 */
	private int numBars = 25;
	private int barWidth = 26;
	/**
	 * Pixel height (12 dp) added to a lit bar and to the meter's own height so a selected bar can
	 * rise above the others.
	 */
	private int extraGlowBarHeight;
	/**
	 * Height in pixels for each bar index 1..25, all zero until initBarHeight runs from
	 * adjustLayout.
	 */
	int[] barHeight = new int[26];
	int[] negTunerBarResIds = new int[26];
	int[] posTunerBarResIds = new int[26];
	/**
	 * The currently lit bar and its index, kept so the next update can restore its normal height
	 * and dim it.
	 */
	private ImageView previousLightedBar = null;
	private int previousLightedBarId;
	private String tempString;
	private DecimalFormat decimalFormat;
	private final ImageView[] negTunerBars;
	private final ImageView[] posTunerBars;

	// ***************************************************************
	// ***************** Constructors/Initialization *****************
	// ***************************************************************

	public TunerMeter() {
		Log.d(TAG, "TunerMeter()");
		tempString = "";
		decimalFormat = new DecimalFormat("#");
		// Both arrays are indexed 1..maxBars to match the resource-id tables; filling them needs
		// the inflated view, so that waits for onCreateView.
		negTunerBars = new ImageView[this.maxBars + 1];
		posTunerBars = new ImageView[this.maxBars + 1];

		populateBarResIds();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((FennoMexBaseActivity) getActivity()).setTunerMeter(this);

		view = inflater.inflate(R.layout.tuner_meter, container, false);

		// barHeight is still all zero at this point, so each bar starts at zero height and full
		// alpha until the posted adjustLayout sizes it.
		populateBarObjects();
		final RelativeLayout relativeLayout = view.findViewById(R.id.tuner_meter_LinearLayout);

		// post() will wait until all the layouts complete and the definitive
		// size of 'relativeLayout'
		// is computed
		relativeLayout.post(new Runnable() {
			@Override
			public void run() {
				int width = relativeLayout.getMeasuredWidth();
				adjustLayout(width);

				// Force the height to the biggest bar, plus some room so that
				// the image can protrude a little from the top when 'selected'
				ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
				// barHeight[1] is the tallest bar, since heights fall with distance from the
				// centre.
				params.height = barHeight[1] + extraGlowBarHeight;
			}
		});

		// The update methods write to these views, so they can only be called after onCreateView
		// has run.
		meterMidi = view.findViewById(R.id.meterMidi);
		meterNote = view.findViewById(R.id.meterNote);
		meterNoteDuration = view.findViewById(R.id.meterNoteDuration);
		pitch = view.findViewById(R.id.meterPitch);
		cents = view.findViewById(R.id.meterCents);


		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Must run after onCreateView, since initMeterDetails looks up views in the inflated layout.
	 */
	public void init(Consumer consumer) {
		initMeterDetails(consumer);
	}

	// ***************************************************************
	// ********************** Initializations ************************
	// ***************************************************************

	/**
	 * Using the meter width, calculate the number of tuner bar to display.
	 *
	 * @param width
	 */
	public void adjustLayout(int width) {

		if (getResources().getBoolean(R.bool.isPhone)) {
			numBars = 20;
		} else {
			numBars = 25;
		}
		calculateBarWidth(width);
		initBarHeight();

		// Bars up to numBars get the computed width and height. The outer bars beyond it are set
		// GONE, so a phone shows 20 bars per side out of the 25 in the layout.
		for (int i = maxBars; i >= 1; i--) {

			if (i <= numBars) {
				initBar(negTunerBars[i], i, true);
			} else {
				initBar(negTunerBars[i], i, false);
			}
		}
		for (int i = 1; i <= maxBars; i++) {

			if (i <= numBars) {
				initBar(posTunerBars[i], i, true);
			} else {
				initBar(posTunerBars[i], i, false);
			}
		}

		// Pin the cents labels to the top corners of the meter
		RelativeLayout.LayoutParams centsMinusTextParams = (RelativeLayout.LayoutParams) view
				.findViewById(R.id.tunerMeterMinus50CentsLabel).getLayoutParams();
		centsMinusTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, negTunerBars[numBars].getId());
		centsMinusTextParams.addRule(RelativeLayout.ALIGN_PARENT_START, negTunerBars[numBars].getId());

		RelativeLayout.LayoutParams centsPlusTextParams = (RelativeLayout.LayoutParams) view
				.findViewById(R.id.tunerMeterPlus50CentsLabel).getLayoutParams();
		centsPlusTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, posTunerBars[numBars].getId());
		centsPlusTextParams.addRule(RelativeLayout.ALIGN_PARENT_END, posTunerBars[numBars].getId());

	}

	/**
	 * Must run after inflation because it reads from view. turnOffBar is called with dim false,
	 * leaving every bar unselected at full alpha.
	 */
	private void populateBarObjects() {
		int i;

		for (i = maxBars; i >= 1; i--) {
			int barId = negTunerBarResIds[i];
			negTunerBars[i] = view.findViewById(barId);
			turnOffBar(i, negTunerBars[i], false);
		}

		for (i = 1; i <= maxBars; i++) {
			int barId = posTunerBarResIds[i];
			posTunerBars[i] = view.findViewById(barId);
			turnOffBar(i, posTunerBars[i], false);
		}
	}

	/**
	 * A bar is sized only when it is visible. A bar beyond numBars is set GONE and keeps its old
	 * layout size.
	 */
	private void initBar(ImageView bar, int num, boolean visible) {

		if (bar != null) {
			if (visible) {
				ViewGroup.LayoutParams params = bar.getLayoutParams();
				params.width = barWidth;
				params.height = barHeight[num];
				bar.setLayoutParams(params);
			} else {
				bar.setVisibility(View.GONE);
			}
		}
	}

	private void calculateBarWidth(float width) {

		// The int cast applies to width before the division. For example, 1000 px on a phone with
		// 20 bars gives 1000 / 40 = 25 px, and any fraction is dropped.
		barWidth = (int) width / (this.numBars * 2);
	}

	// ***********************************************************************************
	// *************** Meter update utility ******************
	// ***********************************************************************************

	/**
	 * Light up the bar matching the given cents deviation
	 *
	 * @param cents
	 */
	private synchronized void updateMeter(int cents) {

		ImageView[] tunerBars;
		// The sign chooses the flat or sharp row, and the magnitude divided by centsPerBar gives
		// the bar. For example, -12 cents at 2 per bar lights flat bar 6, and +90 gives 45, which
		// is clamped to numBars. Zero, and readings smaller than one bar such as +1 or -1, all map
		// to bar 1, since there is no bar 0.
		int barNum = cents;
		if (barNum < 0) {
			tunerBars = negTunerBars;
			barNum = (barNum * -1);
			barNum = barNum / centsPerBar;
		} else if (barNum > 0) {
			tunerBars = posTunerBars;
			barNum = barNum / centsPerBar;
		} else {
			barNum = 1;
			tunerBars = posTunerBars;
		}

		if (barNum == 0)
			barNum = 1;
		if (barNum > numBars)
		{
			barNum = numBars;
		}

		// The previous bar is reset before the new one is lit, so lighting the same bar twice
		// still leaves it lit.
		turnOffPreviousBar();
		// Let's light up this bar now
		turnOnBar(barNum, tunerBars[barNum]);

	}

	/**
	 * Turn off the previously lit bar's image and alpha
	 */
	private void turnOffPreviousBar() {

		if (previousLightedBar != null) {
			turnOffBar(this.previousLightedBarId, previousLightedBar, true);
		}
	}

	/**
	 * Turn on a bar "status" by selecting it and change its alpha value to 1
	 *
	 * @param barNum
	 * @param bar
	 */
	private void turnOnBar(int barNum, ImageView bar) {

		// Alpha 1 sets the lit bar apart from the bars that initStart and turnOffPreviousBar dim
		// to 0.6.
		bar.setSelected(true);
		bar.setAlpha(1);
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		// Use a slightly bigger height so that the image can protrude a little
		// from the top
		params.height = barHeight[barNum] + extraGlowBarHeight;
		bar.setLayoutParams(params);

		// Remembered so the next updateMeter can restore this bar's normal height.
		previousLightedBar = bar;
		previousLightedBarId = barNum;
	}

	/**
	 * Deselect the bar and reset its height; if 'dim' is true, set the alpha
	 * to 0.6 else set it to 1.0
	 *
	 * @param barNum
	 * @param bar
	 * @param dim
	 */
	private void turnOffBar(int barNum, ImageView bar, boolean dim) {

		// barNum indexes barHeight, so it must be 1..25; index 0 holds no bar.
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		params.height = barHeight[barNum];
		bar.setLayoutParams(params);
		bar.setSelected(false);
		if (dim) {
			bar.setAlpha(0.6f);
		} else {
			bar.setAlpha(1.0f);
		}
	}

	public void initStart() {

		// Dims every visible bar to 0.6 alpha at normal height before readings arrive. Only bars
		// up to numBars are touched, so hidden bars keep their state.
		for (int i = numBars; i >= 1; i--) {
			if (negTunerBars[i] != null) {
				turnOffBar(i, negTunerBars[i], true);
			}
		}

		for (int i = 1; i <= numBars; i++) {
			if (posTunerBars[i] != null) {
				turnOffBar(i, posTunerBars[i], true);
			}
		}
	}

	/**
	 * Restores full alpha to the visible bars, but the lit bar stays selected at its raised
	 * height.
	 */
	public void stop() {
		// Reset all the bars back to 100% alpha

		for (int i = numBars; i >= 1; i--) {
			if (negTunerBars[i] != null) {
				negTunerBars[i].setAlpha(1.0f);
			}
		}

		for (int i = 1; i <= numBars; i++) {
			if (posTunerBars[i] != null) {
				posTunerBars[i].setAlpha(1.0f);
			}
		}
	}

	// ********************************************************************************
	// *************** Meter Meter Details updates section ******************
	// ********************************************************************************

	public synchronized void update(TunerInfo tunerInfo) {

		// Readings with a MIDI note number of zero or less are ignored, leaving the meter and the
		// text as they were.
		if (tunerInfo.getMidiNoteNumber() > 0) {
			updateMeter(tunerInfo.getCents());
			updateMeterDetails(tunerInfo);
		}
	}

	/**
	 * Unlike the PitchInfo overload, this leaves the note name unchanged and shows the note's
	 * duration type instead.
	 */
	public void update(VNote vNote) {

		final PitchInfo capturedPitchInfo = vNote.getCaptureNoteDetails();
		updateMeter(capturedPitchInfo.getCents());
		meterNoteDuration.setText(vNote.getNoteDuration().getDurationType());
		// The "#" pattern prints no decimals, so a pitch of 440.4 shows as 440.
		tempString = decimalFormat.format(capturedPitchInfo.getPitch());
		pitch.setText(tempString);
		tempString = String.valueOf(capturedPitchInfo.getCents());
		cents.setText(tempString);
	}

	public void update(PitchInfo capturedPitchInfo) {

		updateMeter(capturedPitchInfo.getCents());
		meterNote.setText(capturedPitchInfo.getDisplayName());
		// A single space blanks the duration field, which a bare pitch reading does not have.
		meterNoteDuration.setText(" ");
		tempString = decimalFormat.format(capturedPitchInfo.getPitch());
		pitch.setText(tempString);
		tempString = String.valueOf(capturedPitchInfo.getCents());
		cents.setText(tempString);
	}

	private void updateMeterDetails(TunerInfo tunerInfo) {

		// Math.round gives the nearest whole pitch value. This path sets the MIDI number but not
		// the note name.
		pitch.setText(String.valueOf(Math.round(tunerInfo.getPitch())));
		meterMidi.setText(String.valueOf(tunerInfo.getMidiNoteNumber()));
		cents.setText(String.valueOf(tunerInfo.getCents()));
	}

	private void initBarHeight() {

		PixelUtil px = new PixelUtil(getActivity());

		int heightFactor = getResources().getInteger(R.integer.tunerMeterHeightFactor);

		// Bars get shorter the further they are from the centre
		int bar1StartingHeightDP = heightFactor * 5 + 25;
		extraGlowBarHeight = px.dpToPx(12);

		// Bars 1-5 share the tallest height, bars 6-22 drop 1 dp each, and bars 23-25 drop 2 dp
		// each. With a factor of 2 the base is 35 dp, giving 40 dp near the centre, 23 dp at bar
		// 22 and 17 dp at bar 25.
		barHeight[1] = px.dpToPx(bar1StartingHeightDP + 5);
		barHeight[2] = px.dpToPx(bar1StartingHeightDP + 5);
		barHeight[3] = px.dpToPx(bar1StartingHeightDP + 5);
		barHeight[4] = px.dpToPx(bar1StartingHeightDP + 5);
		barHeight[5] = px.dpToPx(bar1StartingHeightDP + 5);

		barHeight[6] = px.dpToPx(bar1StartingHeightDP + 4);
		barHeight[7] = px.dpToPx(bar1StartingHeightDP + 3);
		barHeight[8] = px.dpToPx(bar1StartingHeightDP + 2);
		barHeight[9] = px.dpToPx(bar1StartingHeightDP + 1);
		barHeight[10] = px.dpToPx(bar1StartingHeightDP);
		barHeight[11] = px.dpToPx(bar1StartingHeightDP - 1);
		barHeight[12] = px.dpToPx(bar1StartingHeightDP - 2);
		barHeight[13] = px.dpToPx(bar1StartingHeightDP - 3);
		barHeight[14] = px.dpToPx(bar1StartingHeightDP - 4);
		barHeight[15] = px.dpToPx(bar1StartingHeightDP - 5);
		barHeight[16] = px.dpToPx(bar1StartingHeightDP - 6);
		barHeight[17] = px.dpToPx(bar1StartingHeightDP - 7);
		barHeight[18] = px.dpToPx(bar1StartingHeightDP - 8);
		barHeight[19] = px.dpToPx(bar1StartingHeightDP - 9);
		barHeight[20] = px.dpToPx(bar1StartingHeightDP - 10);
		barHeight[21] = px.dpToPx(bar1StartingHeightDP - 11);
		barHeight[22] = px.dpToPx(bar1StartingHeightDP - 12);
		barHeight[23] = px.dpToPx(bar1StartingHeightDP - 14);
		barHeight[24] = px.dpToPx(bar1StartingHeightDP - 16);
		barHeight[25] = px.dpToPx(bar1StartingHeightDP - 18);

	}

	/**
	 * Index i holds the id of flat bar nbar i or sharp bar pbar i, so bar numbers line up with
	 * barHeight indexes; index 0 stays 0.
	 */
	private void populateBarResIds() {

		negTunerBarResIds[25] = R.id.nbar25;
		negTunerBarResIds[24] = R.id.nbar24;
		negTunerBarResIds[23] = R.id.nbar23;
		negTunerBarResIds[22] = R.id.nbar22;
		negTunerBarResIds[21] = R.id.nbar21;
		negTunerBarResIds[20] = R.id.nbar20;
		negTunerBarResIds[19] = R.id.nbar19;
		negTunerBarResIds[18] = R.id.nbar18;
		negTunerBarResIds[17] = R.id.nbar17;
		negTunerBarResIds[16] = R.id.nbar16;
		negTunerBarResIds[15] = R.id.nbar15;
		negTunerBarResIds[14] = R.id.nbar14;
		negTunerBarResIds[13] = R.id.nbar13;
		negTunerBarResIds[12] = R.id.nbar12;
		negTunerBarResIds[11] = R.id.nbar11;
		negTunerBarResIds[10] = R.id.nbar10;
		negTunerBarResIds[9] = R.id.nbar9;
		negTunerBarResIds[8] = R.id.nbar8;
		negTunerBarResIds[7] = R.id.nbar7;
		negTunerBarResIds[6] = R.id.nbar6;
		negTunerBarResIds[5] = R.id.nbar5;
		negTunerBarResIds[4] = R.id.nbar4;
		negTunerBarResIds[3] = R.id.nbar3;
		negTunerBarResIds[2] = R.id.nbar2;
		negTunerBarResIds[1] = R.id.nbar1;

		posTunerBarResIds[1] = R.id.pbar1;
		posTunerBarResIds[2] = R.id.pbar2;
		posTunerBarResIds[3] = R.id.pbar3;
		posTunerBarResIds[4] = R.id.pbar4;
		posTunerBarResIds[5] = R.id.pbar5;

		posTunerBarResIds[6] = R.id.pbar6;
		posTunerBarResIds[7] = R.id.pbar7;
		posTunerBarResIds[8] = R.id.pbar8;
		posTunerBarResIds[9] = R.id.pbar9;
		posTunerBarResIds[10] = R.id.pbar10;
		posTunerBarResIds[11] = R.id.pbar11;
		posTunerBarResIds[12] = R.id.pbar12;
		posTunerBarResIds[13] = R.id.pbar13;
		posTunerBarResIds[14] = R.id.pbar14;
		posTunerBarResIds[15] = R.id.pbar15;
		posTunerBarResIds[16] = R.id.pbar16;
		posTunerBarResIds[17] = R.id.pbar17;
		posTunerBarResIds[18] = R.id.pbar18;
		posTunerBarResIds[19] = R.id.pbar19;
		posTunerBarResIds[20] = R.id.pbar20;
		posTunerBarResIds[21] = R.id.pbar21;
		posTunerBarResIds[22] = R.id.pbar22;
		posTunerBarResIds[23] = R.id.pbar23;
		posTunerBarResIds[24] = R.id.pbar24;
		posTunerBarResIds[25] = R.id.pbar25;

	}

	// ********************************************************************************
	// *************** Meter pitch Details section ******************
	// ********************************************************************************

	private void initMeterDetails(Consumer consumer) {
		LinearLayout meterDetailsLinearLayout = view.findViewById(R.id.tuner_meter_details_LinearLayout);
		LinearLayout meterNoteLinearLayout = view.findViewById(R.id.meter_note_LinearLayout);
		LinearLayout meterMidiLinearLayout = view.findViewById(R.id.meter_midi_LinearLayout);
		LinearLayout meterDurationLinearLayout = view.findViewById(R.id.meter_duration_LinearLayout);


		// Every consumer starts with a weight sum of 3 and the duration hidden; only Tuner shows
		// the MIDI number instead of the note name.
		meterDetailsLinearLayout.setWeightSum(3);
		meterDurationLinearLayout.setVisibility(View.GONE);
		switch (consumer) {
		case Tuner:
			meterMidiLinearLayout.setVisibility(View.VISIBLE);
			meterNoteLinearLayout.setVisibility(View.GONE);
			break;
		case Capture:
			meterMidiLinearLayout.setVisibility(View.GONE);
			meterNoteLinearLayout.setVisibility(View.VISIBLE);
			break;
		case Player:
			meterMidiLinearLayout.setVisibility(View.GONE);
			meterNoteLinearLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Returns the details row to a weight sum of 3, with the note name shown and the duration
	 * hidden.
	 */
	public void captureSongStartedEvent() {
		((LinearLayout) view.findViewById(R.id.tuner_meter_details_LinearLayout)).setWeightSum(3);
		view.findViewById(R.id.meter_note_LinearLayout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.meter_duration_LinearLayout).setVisibility(View.GONE);
	}

	/**
	 * Swaps the note name for the duration and raises the weight sum to 4, leaving the other
	 * fields as they were.
	 */
	public void captureSongStoppedEvent() {
		((LinearLayout) view.findViewById(R.id.tuner_meter_details_LinearLayout)).setWeightSum(4);
		view.findViewById(R.id.meter_note_LinearLayout).setVisibility(View.GONE);
		view.findViewById(R.id.meter_duration_LinearLayout).setVisibility(View.VISIBLE);
	}

	public void onInstrumentChanged(VInstrument.Instrument instrument) {

		// Returns early when the fragment has no activity, leaving centsPerBar and the labels
		// unchanged.
		if (getActivity() == null) {
			return;
		}

		switch (instrument) {
		case Vocal:
			// 4 cents per bar makes the labels read 100 cents on 25 bars; the default of 2 gives 50
			// (80 and 40 on a phone's 20 bars).
			centsPerBar = 4;
			break;
		default:
			centsPerBar = 2;
			break;
		}
		// The labels show the full range of one side, centsPerBar * numBars. numBars is 25 until
		// adjustLayout has run, so a call before that uses the 25-bar figure even on a phone.
		Resources res = view.getResources();
		((TextView) view.findViewById(R.id.tunerMeterMinus50CentsLabel)).setText(res.getString(
				R.string.tunerMeterMinus50CentsLabel, centsPerBar * numBars));
		((TextView) view.findViewById(R.id.tunerMeterPlus50CentsLabel)).setText(res.getString(
				R.string.tunerMeterPlus50CentsLabel, centsPerBar * numBars));
	}

	/**
	 * Uses the static centsPerBar with strict bounds. With 2 per bar only -9..9 cents pass, with 4
	 * only -19..19 pass, and a MIDIInfo that is not tuned always fails.
	 */
	public static boolean isCentsOnTune(int cents, MIDIInfo midiInfo) {

		// within five bars of the centre => tuned
		if (midiInfo.isTuned() && cents < centsPerBar * 5 && cents > centsPerBar * -1 * 5) {
			return true;
		} else {
			return false;
		}
	}

}

/*
 * Runs a test or training suite for an activity in stages. loadTestSuite reads a list of suite
 * files and gathers the cases of the enabled suites whose mode matches. displayTestSuiteInfo,
 * after an optional confirming dialog, saves the current music style and capture settings. Then,
 * on the UI thread, it keeps the cases whose audio is usable, expands reruns, and calls the
 * listener's onPostInit. The caller walks the list with getCurrTestCase, initNextTestCase and
 * hasMoreTestCases. gatherResults shows the outcomes, and its OK button restores the saved
 * settings and finishes the activity.
 */
package com.fennomex.lib.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fennomex.lib.android.R;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.transform.AudioReader;
import com.fennomex.vengine.util.FileOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class TestSuiteHelper {
	private final VConfig vConfig;

	private static final String TAG = "TestSuiteHelper";
	private FennoMexBaseActivity fennoMexBaseActivity;

	public interface TestSuiteListener {
		public void onPostInit() throws Exception;
	}
	
	/**
	 * Static, so it applies to every helper; while false, Microphone cases from non-training
	 * suites are dropped at load time.
	 */
	public static boolean enableMicrophoneTestSuite = false;
	/**
	 * Holds the last suite file that loadTestSuite parsed; its training flag and rerun count drive
	 * loadTestCases, gatherResults and isForTraining.
	 */
	private TestCases captureTestCases;
	/**
	 * Collects the cases of every matching suite; each loadTestSuite call starts it empty.
	 */
	private ArrayList<TestCase> allTestCasesArr; 
	/**
	 * Holds the cases that passed the enable check, with reruns expanded; currTestId indexes into
	 * it.
	 */
	private final ArrayList<TestCase> enabledTestCases;
	
	private int currTestId = 0;
	private boolean codecAvailable = false;
	private AudioReader.ReaderUsage readerUsage;

	/* saved - restored before test and after test */
	private InstrumentMusicStyle beforeInstrumentMusicStyle = null;
	private String beforeStartRefNote = null;
	/**
	 * These three are set and restored only when readerUsage is Capture.
	 */
	private int beforeStartTempo = 0;
	private CaptureConfig.UserLevel beforeStartUserLevel = null;
	private CaptureConfig.AudioSrc beforeAudioSrc = CaptureConfig.AudioSrc.LocalFile;

	private TestSuiteListener testSuiteListener;

	public TestSuiteHelper(FennoMexBaseActivity fennoMexBaseActivity, AudioReader.ReaderUsage readerUsage, VConfig vConfig) {
		this.fennoMexBaseActivity = fennoMexBaseActivity;
		this.readerUsage = readerUsage;
		this.vConfig = vConfig;
		this.enabledTestCases = new ArrayList<>();
	}	

	/**
	 * Returns false only when the training index file is missing, after queueing a dialog whose OK
	 * finishes the activity. A missing suite file or resource throws. testCasesType must describe
	 * a TestCases whose element type is TestCase or a subclass, or the array cast below fails.
	 */
	public boolean loadTestSuite(Type testCasesType, boolean forTraining) throws Exception {
		this.allTestCasesArr = new ArrayList<>();  // all test cases in all test suites
		
		InputStream stream;
		if (forTraining) {
			String filename = AndroidFileHelper.getFennoMexTrainingInputFolder(this.fennoMexBaseActivity) + File.separator + "training-suite.json";
			File f = new File(filename);
			if (!f.exists()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(fennoMexBaseActivity);
				builder.setTitle(R.string.startTrainingDataHeader);			
				String guidancePart = this.fennoMexBaseActivity.getResources().getString(R.string.startTrainingDataGuidanceMsg);
				String noDataPart = this.fennoMexBaseActivity.getResources().getString(R.string.noTrainingNoData);
				SpannableStringBuilder builderStr = new SpannableStringBuilder(guidancePart + noDataPart);
				ForegroundColorSpan fcs = new ForegroundColorSpan(this.fennoMexBaseActivity.getResources().getColor(R.color.untuned_color));
				// Colours only the second part: the span runs from the end of the guidance text to
				// the end of the combined text.
				builderStr.setSpan(fcs, guidancePart.length(), guidancePart.length() + noDataPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				builder.setMessage(builderStr);
				builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						fennoMexBaseActivity.finish();
					}
				});
				// This runs off the UI thread: the dialog is made and shown on it.
				fennoMexBaseActivity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});

				return false;
			}

			stream = new FileInputStream(f);
		}
		else {
			// The leading slash starts the lookup at the classpath root.
			stream = getClass().getResourceAsStream("/test-suite.json");
			if (stream == null) {
				throw new Exception("Unable to read file test-suite.json");
			}
		}
			
		String jsonDefault = FileOperations.readFileAsString(stream);
		Type testSuiteArrType = new TypeToken<ArrayList<TestSuite>>() { }.getType();

		ArrayList<TestSuite> testSuites = new Gson().fromJson(jsonDefault, testSuiteArrType);

		for (TestSuite testSuite : testSuites ) {
			if (testSuite.isEnabled()) {
				// Keeps only suites whose training flag equals the requested mode.
				if ((forTraining && testSuite.isForTraining()) 
						|| (!forTraining && !testSuite.isForTraining())) {
					if (forTraining) {
						String filename = AndroidFileHelper.getFennoMexTrainingInputFolder(this.fennoMexBaseActivity) + File.separator + testSuite.getName();
						File f = new File(filename);
						if (!f.exists()) {
							throw new Exception("Unable to read file " + testSuite.getName());
						}
						stream = new FileInputStream(f);
					}
					else {
						String filename = File.separator + testSuite.getName();
						stream = getClass().getResourceAsStream(filename);
						if (stream == null) {
							throw new Exception("Unable to read file " + testSuite.getName());
						}
					}
		
					jsonDefault = FileOperations.readFileAsString(stream);
					
					// Replaced for each matching suite, so after the loop it holds the last one
					// parsed.
					this.captureTestCases = new Gson().fromJson(jsonDefault, testCasesType);
					if (this.captureTestCases != null) {
						int[] testIdsToRun = this.captureTestCases.getTestIdsToRun();
						TestCase[] allTestCasesArr = (TestCase[])this.captureTestCases.getAllTestCasesArr();
						// A listed index that appears twice adds the same case object twice.
						for (int testId : testIdsToRun) {
							TestCase testCase = allTestCasesArr[testId];
							// Training suites keep every case; other suites drop Microphone cases
							// unless enableMicrophoneTestSuite is set.
							if (this.captureTestCases.isForTraining() || testCase.getAudioSrc() != CaptureConfig.AudioSrc.Microphone
									|| enableMicrophoneTestSuite) {
								this.allTestCasesArr.add(testCase);
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * The listener is stored first because loadTestCases calls it at the end. With the dialog
	 * preference on, loading starts only on Yes, and No finishes the activity; with it off,
	 * loading starts at once.
	 */
	public void displayTestSuiteInfo(TestSuiteListener testSuiteListener, boolean forTraining) throws Exception {
		this.testSuiteListener = testSuiteListener;
		
		boolean captureShowTestSuiteDialog = this.fennoMexBaseActivity.getSharedPreferencesHelper().getCaptureShowTestSuiteDialog();
		if (captureShowTestSuiteDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fennoMexBaseActivity, R.style.MyDialog);
			if (forTraining) {
				builder.setTitle(R.string.startTrainingDataHeader);
				String guidancePart = this.fennoMexBaseActivity.getResources().getString(R.string.startTrainingDataGuidanceMsg);
				String noDataPart = this.fennoMexBaseActivity.getResources().getString(R.string.startTrainingData);
				SpannableStringBuilder builderStr = new SpannableStringBuilder(guidancePart + noDataPart);
				ForegroundColorSpan fcs = new ForegroundColorSpan(this.fennoMexBaseActivity.getResources().getColor(R.color.blue));
				builderStr.setSpan(fcs, guidancePart.length(), guidancePart.length() + noDataPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				builder.setMessage(builderStr);
			}
			else {
				builder.setTitle(R.string.startCompatibilityTestHeader);
				builder.setMessage(R.string.startCompatibilityTestBody);
			}
			View customLayout 
			  = LayoutInflater.from(fennoMexBaseActivity).inflate(R.layout.info_dialog, null);
			builder.setView(customLayout);
			builder.setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						onVEngineInitializedAfterDialogBox();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(R.string.alert_no_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					fennoMexBaseActivity.finish();
				}
			});
			AlertDialog alertDialog = builder.create();
			CheckBox checkbox = customLayout.findViewById(R.id.skip_this_popup);
			// Ticking the box turns the dialog off for later runs; unticking it does not turn it
			// back on.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						fennoMexBaseActivity.getSharedPreferencesHelper().setCaptureShowTestSuiteDialog(false);
					}
				}
			});
			alertDialog.show();
		}
		else {
			onVEngineInitializedAfterDialogBox();
		}
	}

	private void onVEngineInitializedAfterDialogBox() throws Exception {
		this.beforeInstrumentMusicStyle = MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle();
		// The reference note is saved only for styles that display one, which matches the restore
		// in notifyStatus.
		if (this.beforeInstrumentMusicStyle.isDisplayRefNote()){
			this.beforeStartRefNote = MusicStyleHandler.getCurrentMusicStyle().getRefNote();
			// for Clarinet, reference note is saved as Bb, but it can only be set as A#
			if (VInstrument.getInstance().getInstrument() == VInstrument.Instrument.Clarinet &&
					this.beforeStartRefNote.compareTo("Bb") == 0) {
				this.beforeStartRefNote = "A#";
			}			
		}

		switch (this.readerUsage) {
		case Capture:
			CaptureConfig captureConfig = CaptureConfig.getInstance();
			this.beforeStartTempo = captureConfig.getTempo();
			this.beforeStartUserLevel = captureConfig.getUserLevel();
			this.beforeAudioSrc = captureConfig.getAudioSrc();
			break;
		default:
			break;
		}
		
		// Loading, including the file checks, runs on the UI thread. Errors are logged, not
		// thrown, so when loading fails onPostInit is not reached.
		fennoMexBaseActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Toast.makeText(fennoMexBaseActivity, R.string.initializingTestCases, Toast.LENGTH_LONG).show();
										
					// With this false, cases whose audio needs transcoding are disabled by
					// isEnabled.
					codecAvailable = false;
					try {
						loadTestCases();
					} catch (Exception e) {
						ViolinException violinException = new ViolinException(e);
						fennoMexBaseActivity.logError(TAG, violinException, "TestSuiteHelper.onFailure");
					}
				} catch (Exception e) {
					ViolinException violinException = new ViolinException("Exeception while loading codec for testsuite",  e);
					fennoMexBaseActivity.logError(TAG, violinException, "Initializing reader.");
				}
			}
		});
	}
	
	/**
	 * Needs loadTestSuite first, since allTestCasesArr and captureTestCases come from it. With a
	 * rerun count of 3, each usable case is replaced by the results of clone(1), clone(2) and
	 * clone(3), and the loaded instance itself is not queued; with 0 it is queued once.
	 */
	private void loadTestCases() throws Exception {
		for (TestCase testCase : this.allTestCasesArr) {
			if (testCase != null && testCase.isEnabled(this.fennoMexBaseActivity, this.vConfig, 
					this.codecAvailable, this.captureTestCases.isForTraining())) {
				testCase.init();
				if (this.captureTestCases.getRerunTestCount() > 0) {
					for (int rerunCount = 1; rerunCount <= this.captureTestCases.getRerunTestCount(); rerunCount++) {
						TestCase newTestCase = testCase.clone(rerunCount);
						this.enabledTestCases.add(newTestCase);
					}
				}
				else {
					this.enabledTestCases.add(testCase);
				}
			}
		}
		// Resets the cursor so the first enabled case is current when onPostInit runs.
		this.currTestId = 0;
		this.testSuiteListener.onPostInit();
	}

	public TestCase getCurrTestCase() {
		// Throws when no case is enabled or the cursor is past the last case; check
		// hasMoreTestCases first.
		return this.enabledTestCases.get(this.currTestId);
	}
	
	public void initNextTestCase() {
		this.currTestId++;
	}

	public boolean hasMoreTestCases() {
		return this.currTestId < this.enabledTestCases.size();
	}
	
	/**
	 * Training runs show one completion line. Otherwise each case adds one line, prefixed m- for
	 * microphone or f- for file, and ended with <br> for the HTML dialog. Example: a file case
	 * scaleA that passed gives f-scaleA: Passed<br>.
	 */
	public void gatherResults() {
		fennoMexBaseActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					String displayResult = "";
					if (captureTestCases.isForTraining()) {
						displayResult = "Training data completed successfully";
					}
					else {
						for (int testCaseId = 0; testCaseId < enabledTestCases.size(); testCaseId++) {
							TestCase testCase = enabledTestCases.get(testCaseId);
							TestCase.TestCaseResult testCaseResult = testCase.getTestCaseResult();
							switch(testCase.getAudioSrc()) {
							case Microphone:
								displayResult += "m-" + testCase.getTestCaseName() + 
									": " + testCaseResult.name() + "<br>";
								break;
							case LocalFile:
								displayResult += "f-" + testCase.getTestCaseName() + 
									": " + testCaseResult.name() + "<br>";
								break;
							}
						}
					}
					notifyStatus(displayResult);
				} catch (Exception e) {
					Log.e(TAG, "Exception in CaptureTestCase. " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * OK restores the values saved in onVEngineInitializedAfterDialogBox, writing them to shared
	 * preferences and to CaptureConfig, then closes the activity.
	 */
	private void notifyStatus(String displayResult) throws Exception {
		AlertDialog.Builder builder = new AlertDialog.Builder(fennoMexBaseActivity, R.style.MyDialog);
		builder.setTitle(R.string.compatibilityTestResultDialogHeader);
		builder.setMessage(Html.fromHtml(displayResult));
		builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (beforeInstrumentMusicStyle.isDisplayRefNote()) {
					beforeInstrumentMusicStyle.setRefNote(beforeStartRefNote);
				}
				setMusicStyle(beforeInstrumentMusicStyle);
				switch (TestSuiteHelper.this.readerUsage) {
				case Capture:
					setTempo(beforeStartTempo);
					fennoMexBaseActivity.getSharedPreferencesHelper().setTempo(beforeStartTempo);
					setSensitivity(beforeStartUserLevel);
					fennoMexBaseActivity.getSharedPreferencesHelper().setCaptureUserLevel(beforeStartUserLevel);
					CaptureConfig.getInstance().setAudioSrc(beforeAudioSrc);
					fennoMexBaseActivity.getSharedPreferencesHelper().setAudioSrc(beforeAudioSrc);	
					break;
				}
				fennoMexBaseActivity.finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
		
	/**
	 * Persists the style, then tells the activity that it changed.
	 */
	public void setMusicStyle(InstrumentMusicStyle instrumentMusicStyle) {
		this.fennoMexBaseActivity.getSharedPreferencesHelper().setInstrumentMusicStyle(instrumentMusicStyle);
		this.fennoMexBaseActivity.onMusicStyleChanged(instrumentMusicStyle);
	}

	/**
	 * Writes the tempo both to preferences and to the CaptureConfig singleton, so the stored and
	 * live values agree.
	 */
	public void setTempo(int tempo) {
		this.fennoMexBaseActivity.getSharedPreferencesHelper().setTempo(tempo);
		CaptureConfig.getInstance().setTempo(tempo);
	}

	public void setSensitivity(CaptureConfig.UserLevel userLevel) {
		this.fennoMexBaseActivity.getSharedPreferencesHelper().setCaptureUserLevel(userLevel);
		CaptureConfig.getInstance().setSensitivity(userLevel);
	}

	/**
	 * Reads the last parsed suite, so it throws if loadTestSuite has not parsed one yet.
	 */
	public boolean isForTraining() {
		return this.captureTestCases.isForTraining();
	}
}

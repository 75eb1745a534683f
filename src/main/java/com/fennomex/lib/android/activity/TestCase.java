/*
 * Holds one test case's settings as loaded into its fields, decides whether the case can run, and
 * builds the path and URI of the audio it reads. isEnabled checks the audio file through SoundFile
 * and stores the answer in the enabled field. getAudioFileUri builds on getFullAudioFileName,
 * which picks a folder by training mode and platform version. The copy constructor and
 * getTestCaseName carry a rerun count, so reruns of one case report as name-1, name-2 and so on,
 * and init resets the result to NotRun before a run.
 */
package com.fennomex.lib.android.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.fennomex.lib.android.soundfile.SoundFile;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.VConfig;

import java.io.File;

public abstract class TestCase {

	protected int id;
	
	private String testCaseName = null;

	@SuppressWarnings("unused")
	private String audioFileName = null; // relative file name
	
	protected boolean ignoreRestNotes = false;

	@SuppressWarnings("unused")
	private String instrumentMusicStyleS = null; // instrument music
												// style in string
	
	protected String refNote = null;
	
	protected CaptureConfig.AudioSrc audioSrc = CaptureConfig.AudioSrc.LocalFile;
	protected boolean enabled = true;
	protected String comments = null;
	
	/**
	 * Stays NotRun until something outside this class sets it; init puts it back to NotRun.
	 */
	protected TestCaseResult testCaseResult = TestCaseResult.NotRun;
	
	/**
	 * Zero for a case as loaded; above zero, getTestCaseName appends it to the name.
	 */
	private int currReRunCount = 0;
	protected Context context = null;

	protected enum TestCaseResult {
		Passed, Failed, NotRun
	}

	public TestCase() {}

	/**
	 * Copies every field from tc except context, and takes the rerun count from the argument
	 * rather than from tc, so a copy made with 2 reports as name-2.
	 */
	public TestCase(TestCase tc, int rerunCount) {
		this.id = tc.id;
		this.testCaseName = tc.testCaseName;
		this.audioFileName = tc.audioFileName;
		this.ignoreRestNotes = tc.ignoreRestNotes;
		this.instrumentMusicStyleS = tc.instrumentMusicStyleS;
		this.refNote = tc.refNote;
		this.audioSrc = tc.audioSrc;
		this.enabled = tc.enabled;
		this.comments = tc.comments;
		this.testCaseResult = tc.testCaseResult;
		this.currReRunCount = rerunCount;
	}

	protected void init() {
		this.testCaseResult = TestCaseResult.NotRun;
	}
	
	/**
	 * Once enabled is false this returns false without any check. Names ending in xml skip the
	 * audio check. Otherwise a null URI or an unreadable file disables the case, a file that needs
	 * transcoding stays enabled only when codecAvailable is true, and any other reader state
	 * leaves the flag as it was.
	 */
	boolean isEnabled(Context context, VConfig vConfig, boolean codecAvailable, boolean forTraining) 
			throws Exception {
		if (this.enabled) {
			// Matches any name whose last three letters are xml, with or without a dot before
			// them.
			if (getAudioFileName().endsWith("xml")) {
				this.enabled = true;
			}
			else {			
				SoundFile soundFile = new SoundFile(vConfig);
				Uri audioFileUri = getAudioFileUri(context, forTraining);
				if (audioFileUri == null) {
					this.enabled = false;
				}
				else {
					SoundFile.ReaderState readerState = soundFile.getAudioFileInfo(context, audioFileUri, null);
					switch(readerState) {
						case FileNotFound:
						case InvalidExtension:
						case UnsupportedFileFormat:
							this.enabled = false;
							break;
						case TranscodingNeeded:
							this.enabled = codecAvailable;
							break;
						case Success:
							this.enabled = true;
							break;
						default:
							break;
					}
				}
			}
		}
		return this.enabled;
	}
	
	TestCaseResult getTestCaseResult() {
		return this.testCaseResult;
	}

	public String getAudioFileName() {
		return audioFileName;
	}

	/**
	 * Training files sit in the training input folder. Up to API level R (Android 11), other files
	 * sit in the sample songs folder. On newer versions the stored name is returned unchanged.
	 * Example: a.wav in training mode gives the training folder followed by /a.wav.
	 */
	public String getFullAudioFileName(Context context, boolean forTraining) throws Exception {
		if (forTraining) {
			return AndroidFileHelper.getFennoMexTrainingInputFolder(context)
					+ "/" + this.audioFileName;
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			return AndroidFileHelper.getFennoMexSampleSongsFolder(context)
					+ "/" + this.audioFileName;
		}
		return this.audioFileName;
	}

	/**
	 * Training files are opened by their path; the others are looked up as
	 * AndroidFileHelper.getAudioFileUri expects them.
	 */
	public Uri getAudioFileUri(Context context, boolean forTraining) throws Exception {
		String fileName = getFullAudioFileName(context, forTraining);
		return forTraining ? Uri.fromFile(new File(fileName)) : AndroidFileHelper.getAudioFileUri(context, fileName);
	}

	/**
	 * A rerun count of 3 on the name scaleA gives scaleA-3; a count of 0 gives the bare name.
	 */
	public String getTestCaseName() {
		if (this.currReRunCount > 0) {
			return this.testCaseName + "-" + this.currReRunCount;
		}
		else {
			return this.testCaseName;
		}
	}

	protected String getInstrumentMusicStyleS() {
		return instrumentMusicStyleS;
	}

	public String getRefNote() {
		return refNote;
	}

	public CaptureConfig.AudioSrc getAudioSrc() {
		return audioSrc;
	}

	public TestCase clone(int rerunCount) {
		return null;
	}

}

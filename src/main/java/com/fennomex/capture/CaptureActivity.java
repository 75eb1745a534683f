/*
 * Runs one song capture, from the microphone or a local audio file, and shows live pitch, chart,
 * notes and notation while it runs. After the capture it offers playback, save, print and a
 * summary. Creating the options menu stores the menu items and calls onCreateBackground, which
 * sets up the fragments and starts a thread that builds the Recognizer and AndroidPlugin with this
 * activity as listener. Capture starts in onVEngineInitialized, and engine callbacks post their
 * view updates to the UI thread. The shared state is captureState, song, mIsPlaying, mPlayer and
 * the visibility of the menu items. Pausing, stopping or destroying the activity calls cleanup,
 * which forces a stop.
 */
package com.fennomex.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.JsonObject;
import com.fennomex.capture.fragment.ChartFragment;
import com.fennomex.capture.fragment.MusicalNotes;
import com.fennomex.capture.fragment.SongDetails;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.activity.TunerMeter;
import com.fennomex.lib.android.plugin.AndroidAudioFileReader;
import com.fennomex.lib.android.plugin.AndroidPlugin;
import com.fennomex.lib.android.plugin.ReaderAsyncTask;
import com.fennomex.lib.android.soundfile.SamplePlayer;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.lib.android.util.CustomPrintDocumentAdapter;
import com.fennomex.lib.android.util.PixelUtil;
import com.fennomex.lib.rate.RateThisApp;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.handlers.Recognizer;
import com.fennomex.vengine.transform.AudioAnalysis;
import com.fennomex.vengine.transform.AudioReader;

import java.io.File;

/**
 * Implements CaptureEventListener so the engine's capture events (start, update, audio block,
 * post-processing, stop) come straight to this activity.
 */
public class CaptureActivity extends FennoMexBaseActivity
implements CaptureEventListener
{
	private static final String TAG = "CaptureActivity";
	/**
	 * Goes from Init to Capturing in captureSongStartedEvent, and to Error through the logError
	 * override or when a microphone capture left no file. updateCaptureLog sets it to
	 * CaptureComplete. An Error state hides the play and print items when capture stops.
	 */
	private CaptureState captureState = CaptureState.Init;

	//Vengine
	protected boolean mIsPlaying;
	/**
	 * Built on the engine-init thread, so it stays null until that thread runs; the stop path
	 * checks it for null before stopping.
	 */
	protected Recognizer recognizer;
	/**
	 * Null means the engine has not been set up yet; onCreateBackground starts the init thread
	 * only while this is null.
	 */
	protected AndroidPlugin androidPlugin = null;
	
	//Fragments
	private SongDetails songDetails = null;
	/**
	 * The fragment references come through the public setters near the end of the class and are
	 * used without null checks in the event handlers.
	 */
	private ChartFragment chartFragment = null;
	private MusicalNotes musicalNotes = null;
	/**
	 * Created anew on the UI thread at each captureSongStartedEvent, so it stays null until the
	 * first capture starts.
	 */
	private NotationHelper notationHelper = null;
	
	//Misc items
	protected Animation blinkAnimation = null;
	// The view that displays the current note view custom toast
	protected CustomToast customToast = null;
	// Whether showCustomToast displays the toast when capture starts
    public boolean showToast = true;
	
	//Menu items
	private MenuItem startCapture = null;
	/**
	 * All menu item fields are null until onCreateOptionsMenu runs, so every visibility change in
	 * this class relies on the menu having been created first.
	 */
	private MenuItem playCapturedSong = null;
	private MenuItem stopCapturedSong = null;
	private MenuItem saveCapturedSong = null;
	private MenuItem infoCapturedSong = null;
	private MenuItem printCapturedSong = null;
	private MenuItem shareCapturedSong = null;
	/**
	 * Kept as a field so cleanup can release the dialog when the activity pauses, stops or is
	 * destroyed.
	 */
	protected FileActionDialog fileSaveDialog;

	//Dialogs
	AlertDialog limitationsDialog;

 	
	/**
	 * ACTIVITY LIFE CYCLE
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set before any other setup so the base activity knows it hosts a capture screen.
        appType = AppType.capture;

    	try 
  		{ 
    		Log.d( TAG, "****************Tuner onCreate event fired**********...");  
    		 
    		// The content view has to exist before the findViewById calls and adjustLayout below,
    		// which look up views from this layout.
    		setContentView( R.layout.capture_activity );
    		// Fullscreen
    		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    				WindowManager.LayoutParams.FLAG_FULLSCREEN );
    		
    		// The home button is enabled here and handled in onOptionsItemSelected, where it
    		// finishes the activity.
    		ActionBar ab = getSupportActionBar();
			if (ab != null)
			{
    			ab.setDisplayHomeAsUpEnabled(true);
    			ab.setHomeButtonEnabled(true);
    		}
	 
			// The prompt text blinks until onStartCaptureBtnClicked clears the animation and hides
			// the view.
			blinkAnimation = getAnimation();
			TextView tunerComments = findViewById(R.id.tunerComments);
			if (tunerComments != null)
			{
				tunerComments.setAnimation(blinkAnimation);
			}
	 		// Applies the orientation layout at creation time; onConfigurationChanged applies it
	 		// again on later rotations.
	 		adjustLayout(getResources().getConfiguration());

			Log.i(TAG, "End of OnCreate...");    	
  		}
    	catch(Exception e)
    	{
    		// The logError override also sets captureState to Error.
    		logError(TAG, new ViolinException(
    								"Exception while initializing capture",
    								e), "OnCreate");
    	}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.capture_menu, menu);
		
		// The item references are stored so later callbacks can show or hide them for each phase:
		// capturing, playing and stopped.
		startCapture = menu.findItem(R.id.startCapture);
		playCapturedSong = menu.findItem(R.id.playCapturedSong);
		stopCapturedSong = menu.findItem(R.id.stopCapturedSong);
		saveCapturedSong = menu.findItem(R.id.saveCapturedSong);
		infoCapturedSong = menu.findItem(R.id.infoCapturedSong);
		printCapturedSong = menu.findItem(R.id.printCapturedSong);
		shareCapturedSong = menu.findItem(R.id.shareCapturedSong);
		
		try
		{
			// The engine is started only after the items are stored, so the capture callbacks it
			// triggers can toggle them.
			onCreateBackground();
		}
		catch(ViolinException ve)
		{
			logError(TAG, ve, "onCreateBackground");
		}
		catch(Exception e)
		{
			logError(TAG, new ViolinException(
					"Exception while initializing capture",
					e), "onCreateBackground");
		}
		
		// Returning true makes the inflated menu show.
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bReturn = true;
        switch(item.getItemId())
        {
            // Both the capture item and the home button finish the activity; finishing leads to
            // onPause/onStop, whose cleanup forces the capture to stop.
            case R.id.startCapture:
            case android.R.id.home:
                //Capture begins when the activity is created itself. Nothing to do here.
                finish();
                break;

            case R.id.playCapturedSong:
            {
                try
                {
                    // The first click only shows the range seek bar; the next click hides it and
                    // plays the chosen range, or stops playback if it is already playing.
                    startPlayingCapturedSong();
                }
                catch(ViolinException ve)
                {
                    logError(TAG, ve, "playCapturedSong.onClick");
                    // On a failure it tries a forced stop, and any further exception from that
                    // attempt is dropped.
                    try	{ onStopCaptureBtnClicked(true); } catch(Exception e) { };

                }
                catch(Exception e)
                {
                    logError(TAG,
                            new ViolinException("Exception while playing captured song", e),
                            "playCapturedSong.onClick");
                    try	{ onStopCaptureBtnClicked(true); } catch(Exception e1) { };
                }
                break;
            }

            case R.id.stopCapturedSong:
            {
                try
                {
                    // A non-forced stop either ends playback and restores the post-capture items,
                    // or stops the recognizer, depending on mIsPlaying.
                    onStopCaptureBtnClicked(false);
                }
                catch(ViolinException ve)
                {
                    logError(TAG, ve, "stopCapturedSong.setOnClickListener");
                }
                catch(Exception e)
                {
                    logError(TAG, new ViolinException(e), "stopCapturedSong.setOnClickListener");
                }
                break;
            }

            case R.id.saveCapturedSong:
            {
                try
                {
                    onSave();

                }
                catch(ViolinException e)
                {
                    logError(TAG, e, "onSave");
                }
                catch(Exception e)
                {
                    logError(TAG, new ViolinException(e), "onSave");
                }
                break;
            }

            case R.id.infoCapturedSong:
            {
                try
                {
                    long captureDurationInMs = 0;
                    long processingTimeInMs = 0;
                    if(song != null)
                    {
                        // The captured duration is cast to long and then turned from seconds to
                        // milliseconds, e.g. 12 → 12000 ms; both values stay 0 before a song
                        // exists.
                        captureDurationInMs = ((long)song.getCapturedDuration()) * 1000;
                        processingTimeInMs = song.getProcessingTime();
                    }
                    // Shows the same capture summary the toast displays, but as a dialog with the
                    // duration and processing time.
                    customToast.showAsDialog(captureDurationInMs, processingTimeInMs);
                }
                catch(Exception e)
                {
                    logError(TAG, new ViolinException(e), "infoCapturedSong.onClick");
                }
                break;
            }

            case R.id.printCapturedSong:
            {
                try
                {
                    doPrint();
                }
                catch(Exception e)
                {
                    logError(TAG, new ViolinException(e), "print.onClick");
                }
                break;
            }

            case R.id.shareCapturedSong:
            {
                break;
            }

            default:
            {
                // Returning false for unknown ids lets the framework handle the item.
                bReturn = false;
            }
        }
        return bReturn;
    }

    /**
     * Builds a CustomPrintView whose callbacks the print adapter uses to pull the title, capture
     * summary, chart bitmap, note count, line height and notation view. It then starts a print job
     * named after the song title.
     */
    private void doPrint()
    throws Exception
	{
		// Read once here for the print job name; getTitle reads the config again when the adapter
		// asks.
		String title = CaptureConfig.getInstance().getSongTitle();
		CustomPrintDocumentAdapter.CustomPrintView customPrintView = new CustomPrintDocumentAdapter.CustomPrintView()
		{
			@Override
			public String getTitle()
			throws Exception
			{
				return CaptureConfig.getInstance().getSongTitle();
			}
			
			@Override
			public JsonObject getCaptureConfig()
			throws Exception
			{
				long captureDurationInMs = 0;
				if(song != null)
				{
					// Same seconds-to-milliseconds conversion as the info item, e.g. 45 → 45000
					// ms, with 0 when no song exists.
					captureDurationInMs = ((long)song.getCapturedDuration()) * 1000;
				}

				return customToast.getViewForPrint(captureDurationInMs);
			}

			@Override
			public Bitmap getChartImage()
			{
				return chartFragment.getChartImageForPrint();
			}

			@Override
			public int getSongNumNotes()
			{
				int numNotes = 0;
				if(song != null)
				{
					numNotes = song.getNumNotes();
				}
				return numNotes;
			}
			
			@Override
			public int getLineHeight()
			{
				int lineHeight = 0;
				// Western styles print the staff notation from notationHelper, and other styles
				// print the musicalNotes fragment; getNotationView below makes the same choice, so
				// height and view always come from the same source.
				if(MusicStyleHandler.getCurrentMusicStyle().getIsWestern() == true)
				{
					lineHeight = notationHelper.getLineHeight();
				}
				else
				{
					lineHeight = musicalNotes.getLineHeight();
				}
				return lineHeight;
			}
			
			@Override
			public View getNotationView()
			{
				View v = null;
				if(MusicStyleHandler.getCurrentMusicStyle().getIsWestern() == true)
				{
					v = notationHelper.getView();
				}
				else
				{
					v = musicalNotes.getView();
				}
				return v;
			}
		};

		// The adapter also gets the localized "notes not detected" string along with the view
		// callbacks.
		CustomPrintDocumentAdapter printAdapter =
				new CustomPrintDocumentAdapter(	customPrintView,
												this,
												getResources().getString(R.string.musical_notes_not_detected));
		initPrinter(title, printAdapter);
	}
	
	private void initPrinter(String title, CustomPrintDocumentAdapter customPrintAdapter)
	{
		// Asks for colour A4 output; the margins are given in thousandths of an inch (300 = 0.3
		// in) and the resolution is 300×300 dpi, with the title as its id.
		PrintAttributes printAttributes = new PrintAttributes.Builder()
		.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
		.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
		.setMinMargins(new PrintAttributes.Margins(300, 300, 300, 300))
		.setResolution(new PrintAttributes.Resolution(title, "print", 300, 300))
		.build();
		PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);
		// Hands the job to the system print service, which shows its print dialog and calls back
		// into the adapter.
		printManager.print(title, customPrintAdapter, printAttributes);
	}

    @Override
	protected void onDestroy()
    {
    	try
    	{
			Log.i(TAG, "onDestroy event triggered...");
			// super.onDestroy runs before cleanup. onPause, onStop and onDestroy each call
			// cleanup, so a forced stop can run several times while the activity is torn down.
			super.onDestroy();
			
			cleanup();
		}
    	catch(ViolinException ve)
    	{
    		logError(TAG, ve, "onDestroy");
    	}
    	catch(Exception e)
    	{
    		logError(TAG, new ViolinException(e), "onDestroy");
    	}
	}
    	
    @Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "****************Capture onResume event fired**********...");
	}

    @Override
    protected void onPause()
	{ 		
	    try
	    {
			Log.i(TAG, "onPause event triggered...");
			super.onPause();
			
			this.cleanup();
		}
	    catch(ViolinException ve)
	    {
	    	logError(TAG, ve, "onPause");
	    }
	    catch(Exception e)
	    {
	    	logError(TAG, new ViolinException(e), "onPause");
	    }
	}

    @Override
	protected void onStop()
   	{
    	try
    	{
			Log.i(TAG, "onStop event triggered...");
			super.onStop();
			
			this.cleanup();
		}
    	catch(ViolinException ve)
    	{
    		logError(TAG, ve, "onStop");
    	}
    	catch(Exception e)
    	{
    		logError(TAG, new ViolinException(e), "onStop");
    	}
	}

    /**
     * Opens a save dialog for the current audio file. On success the config switches to the saved
     * copy as a local file and the action bar shows the new name, so later playback reads the
     * saved file.
     */
    private void onSave()
    throws Exception
    {
    	Uri audioFileUri = Uri.parse(CaptureConfig.getInstance().getAudioFileUri());

    	FileActionAsyncTask.FileActionListener saveCallback = new FileActionAsyncTask.FileActionListener()
        {
        	@Override
        	public void onComplete(Boolean bSuccess, String fileName, Uri newFileUri)
        	{
        		if(bSuccess == true)
        		{
        			//get a reference to the VConfig. Set it to local file.
					CaptureConfig config = CaptureConfig.getInstance();
                    // Once the source is LocalFile, the later stop logic hides the save item, and
                    // getLogFileName uses the song title instead of "capture".
                    config.setAudioSrc(CaptureConfig.AudioSrc.LocalFile);
					config.setAudioFileUri(newFileUri.toString());

                    ActionBar ab = getSupportActionBar();
                    if (ab != null)
                    {
                        ab.setTitle(fileName);
                    }
				}
        	}
        };
    	
    	fileSaveDialog = new FileActionDialog(this,
    												"mysong",
    												audioFileUri,
    												FileActionAsyncTask.FileOperationType.Save,
    												saveCallback);

    	// A dialog is shown only while the activity is not finishing, because adding a window to a
    	// finishing activity can throw.
    	if(isFinishing() == false)
    	{
    		fileSaveDialog.show();
    	}
    }
    
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged(newConfig);
		adjustLayout(newConfig);
	}

	/**
	 * In landscape the panes sit side by side with weights 1:2, so the chart/meter pane gets a
	 * third of the width, matching the 0.33 meter factor. In portrait they stack at full width and
	 * the meter uses the whole screen width.
	 */
	private void adjustLayout(Configuration newConfig)
	{
		LinearLayout mainLayout = findViewById(R.id.mainCaptureActivity);
		View layoutTop = findViewById(R.id.captureChartMeterFragment);
		View layoutBottom = findViewById(R.id.captureSongNotationFragment);
		float chartMeterWidthPercent = 1.0f;

		//orientation Landscape
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			if(mainLayout != null)
				mainLayout.setOrientation( LinearLayout.HORIZONTAL );
			if(layoutTop != null)
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
				lp.weight = 1;
				lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.pane_horizontal_margin);
				lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.pane_horizontal_margin);
				layoutTop.setLayoutParams(lp);
			}
			if(layoutBottom != null)
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
				lp.weight = 2;
				lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.pane_horizontal_margin);
				lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.pane_horizontal_margin);
				layoutBottom.setLayoutParams(lp);
			}
			chartMeterWidthPercent = 0.33f;
		}
		else
		{
			if(mainLayout != null)
				mainLayout.setOrientation( LinearLayout.VERTICAL );
			if(layoutTop != null)
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.pane_horizontal_margin);
				lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.pane_horizontal_margin);
				layoutTop.setLayoutParams(lp);
			}
			if(layoutBottom != null)
				layoutBottom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// RelativeLayout
		final RelativeLayout relativeLayout = findViewById(R.id.tuner_meter_LinearLayout);
		final float width = chartMeterWidthPercent;
		// The meter is resized in a global layout listener because view sizes are only final after
		// layout; the listener removes itself after its first call.
		ViewTreeObserver vto = relativeLayout.getViewTreeObserver();

		// Resize the tuner meter once the layout has been done
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// For example, with a 1920 px wide screen in landscape, 0.33 × 1920 = 633.6,
				// truncated to 633 px for the meter.
				final int renderWidth = (int) (width * PixelUtil.getScreenWidth(CaptureActivity.this));
				tunerMeter.adjustLayout(renderWidth);
				relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this); //now its safe to remove this
			}
		});

		// Needs musicalNotes to be set through setMusicalNotes before adjustLayout runs, both from
		// onCreate and on rotation.
		musicalNotes.adjustLayout();
	}

	/**
	 * INTERNAL METHODS
	 */
	private void onCreateBackground()
	throws Exception
	{
		// Resets the capture state.
		captureState = CaptureState.Init;
		
	 	// Preferences are loaded and the meter, details and notes are set up on the UI thread
	 	// before the engine thread starts, so they are ready when the first events are posted
	 	// back.
	 	loadCapturePreferences();

		tunerMeter.onInstrumentChanged( MusicStyleHandler.getCurrentMusicStyle().getInstrumentMusicStyle().getInstrument() );
		songDetails.init();
        tunerMeter.init(TunerMeter.Consumer.Capture );
        musicalNotes.init();

        // Resets the player state
		mPlayer = null;
		// With no player and mIsPlaying false, the next stop request is treated as a capture stop
		// and not a playback stop.
		mIsPlaying = false;

        //Initialize the ViolinEngine module for android && start the engine module
        if( androidPlugin == null )
        {
		    // The activity is captured as a VEngineBaseListener so the plugin can report back to
		    // it from the worker thread.
		    final VEngineBaseListener listener = this;
        	// Recognizer and plugin construction run off the UI thread; errors there are logged,
        	// which also sets captureState to Error.
        	new Thread()
            {
        		@Override
            	public void run( )
            	{
                   	try
                   	{
			    		recognizer = new Recognizer(Recognizer.RecognizerUsage.SONG);

                        androidPlugin = new AndroidPlugin();
                        androidPlugin.init(listener);
                   	}
                   	catch(ViolinException ve)
                   	{
                   		logError(TAG, ve, "onCreateBackground");
                   	}
                   	catch(Exception e)
                   	{
                   		logError(TAG, new ViolinException(
                   				"Exception while initializing capture",
                   				e), "onCreateBackground");
                   	}
            	}
           	}
            .start();
        }
        //This handle the "VIEW" events in case this app is opened from a "link"
        onNewIntent(this.getIntent());
    }

	/**
	 * Flips on each play click: false means show the range seek bar and wait; true means hide it
	 * and act.
	 */
	private boolean displayingPlayRangeSeekBar = false;
    public void startPlayingCapturedSong()
    throws Exception
    {
		if(displayingPlayRangeSeekBar == false)
		{
			displayingPlayRangeSeekBar = true;
			chartFragment.showRangeSeekBar(this);
			return;
		}

		displayingPlayRangeSeekBar = false;
		chartFragment.hideRangeSeekBar();

		// If playback is already running, this click acts as a stop.
		if(mIsPlaying == true)
		{
			//If user is already playing the song, this is equivalent to stop.
			onStopCaptureBtnClicked(false);
			return;
		}
		
    	// The MenuItems
    	startCapture.setVisible(false);
    	playCapturedSong.setVisible(false);
    	stopCapturedSong.setVisible(true);
		saveCapturedSong.setVisible(false);

    	infoCapturedSong.setVisible(false);
    	printCapturedSong.setVisible(false);
    	shareCapturedSong.setVisible(false);

    	//Create a reader and initialize the player in the readerAsyncInitListener
    	//once the reader is created
    	CaptureConfig config = CaptureConfig.getInstance();
    	// Playback reads the audio file the config points to, which after a save is the saved
    	// copy.
    	Uri audioFileUri = Uri.parse(config.getAudioFileUri());
    	ReaderAsyncTask readerAsyncTask = new ReaderAsyncTask(	this,
																AudioReader.ReaderUsage.Player,
																recognizer,
																this,
																config);
    	readerAsyncTask.setReaderAsyncInitListener(
		new ReaderAsyncTask.ReaderAsyncInitListener()
		{
			@Override
	    	public void onFailure(AndroidAudioFileReader.FileReaderInitListener.ActionType actionType, ViolinException ve)
	    	{
	    		logError(TAG, ve, "Play captured song");
	            // A failure to open the reader runs the normal stop path, which puts the
	            // stopped-state menu items back on the UI thread.
	            onStoppedEvent(false);
	    	}

			@Override
			public void initReaderForPlaying(final AndroidAudioFileReader reader)
			throws Exception
			{
				// The player setup touches views and fragment state, so it is posted to the UI
				// thread; exceptions there only print a stack trace.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							initReaderForPlayingCapturedSong(reader);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		});
    	// Opens the file as a local source for playback, using the Player reader usage.
    	readerAsyncTask.doInBackground(AudioReader.AudioSrc.LocalFile, audioFileUri);
    }

    protected void onStartCaptureBtnClicked()
    throws Exception
    {
    	final CaptureConfig captureConfig = CaptureConfig.getInstance();
    	
    	// generateTitleStr is protected so subclasses can supply another title; by default it
    	// keeps the stored title.
    	String titleStr = generateTitleStr();
    	captureConfig.setSongTitle(titleStr);

        // Updates the Activity UI on the UI Thread
        // Menu and toast changes are posted to the UI thread, while the reader starts on the
        // calling thread right after. The reader can therefore start before this runnable runs.
        runOnUiThread
        (
            new Runnable()
            {
                @Override
                public void run()
                {
					try
					{
						// Shows the current-note toast unless showToast is false.
						showCustomToast();

	    		    	// The MenuItems
	    		    	startCapture.setVisible(false);
	    		    	playCapturedSong.setVisible(false);
	    		    	stopCapturedSong.setVisible(true);
	    		    	saveCapturedSong.setVisible(false);
	    		    	infoCapturedSong.setVisible(false);
	    		    	printCapturedSong.setVisible(false);
	    		    	shareCapturedSong.setVisible(false);

	    		    	// Setting the Title from Configuration
                        if(captureConfig.getAudioSrc() == CaptureConfig.AudioSrc.LocalFile)
                        {
	    		    	    // The activity title changes only for local files; a microphone
	    		    	    // capture keeps its existing title.
	    		    	    setTitle(titleStr);
                        }

	    		    	// Resets the chart for the new capture before pitch data arrives.
	    		    	chartFragment.init();

	    		    	TextView tunerComments = findViewById(R.id.tunerComments);
						if (tunerComments != null)
						{
							tunerComments.setAnimation(null); //clear the blinking animation
							tunerComments.setVisibility(View.GONE);
						}

    		    	}
					catch(Exception e)
					{
						logError(TAG, new ViolinException(e), "onStartCaptureBtnClicked-ui-thread");
					}
                }
            }
        );
   
        // The same reader class as playback, but with Capture usage so the recognizer gets the
        // audio.
        ReaderAsyncTask readerAsyncTask = new ReaderAsyncTask(	this,
                                                                AudioReader.ReaderUsage.Capture,
                                                                recognizer,
                                                                this,
                                                                captureConfig);
        
    	readerAsyncTask.setReaderAsyncInitListener(
    		new ReaderAsyncTask.ReaderAsyncInitListener()
    		{
    			@Override
    	    	public void onFailure(AndroidAudioFileReader.FileReaderInitListener.ActionType actionType, ViolinException ve)
    	    	{
    				logError(TAG, ve, "Initializing async reader failed");
    				CaptureActivity.this.onStoppedEvent(false);
    			}

    			@Override
    			public void initReaderForPlaying(AndroidAudioFileReader reader)
    			throws Exception
    			{
    			}
    		});

        // Microphone input needs no URI, so null is passed; a local file passes the config URI.
        // Any other source starts nothing.
        switch(captureConfig.getAudioSrc())
        {
            case Microphone:
            {
            	readerAsyncTask.doInBackground(AudioReader.AudioSrc.Microphone, null);
            	break;
            }
            case LocalFile:
            {
            	readerAsyncTask.doInBackground(  AudioReader.AudioSrc.LocalFile,
                                                    Uri.parse(captureConfig.getAudioFileUri()));
            	break;
            }
            default:
            {
            	break;
            }
        }
    }
    
    protected String generateTitleStr()
    {
    	return CaptureConfig.getInstance().getSongTitle();
    }

    /**
     * Works in two modes. While playing, it releases the player and restores the post-capture
     * items. Otherwise it hides the stop item and stops the recognizer, passing forceStop on. Any
     * exception is wrapped in a ViolinException.
     */
    protected void onStopCaptureBtnClicked(boolean forceStop)
    throws ViolinException
    {
    	try
    	{
			Log.i(TAG, "Stop Capture button clicked...");
	   		if(mIsPlaying)
	   		{
	   			if(mPlayer != null)
	   			{
		   			// Stop playing the song
		        	mPlayer.release();
		        	mPlayer = null;
	   			}
	   			
	            mIsPlaying = false;

	           	// The MenuItems state
	           	startCapture.setVisible(false);
	           	playCapturedSong.setVisible(true);
	           	stopCapturedSong.setVisible(false);

	           	CaptureConfig captureConfig = CaptureConfig.getInstance();
	           	// Save is offered only for a microphone capture; a local-file source leaves it
	           	// hidden.
	           	if(captureConfig.getAudioSrc() == CaptureConfig.AudioSrc.Microphone)
                {
                    saveCapturedSong.setVisible(true);
                }
                else
                {
                    saveCapturedSong.setVisible(false);
                }

                infoCapturedSong.setVisible(true);
                printCapturedSong.setVisible(true);
	   		}
	   		else
	   		{
	   			if(recognizer != null)
		   		{
		   			stopCapturedSong.setVisible(false);
	   				// Stopping the recognizer is what ends the capture; the engine's
	   				// onStoppedEvent then does the rest of the UI work.
	   				recognizer.stop(forceStop);
	   				/*
	   				 * On a forced stop, exit the activity only while the
	   				 * stop item is still visible.
	   				 */
	   				if(forceStop)
	   				{
	   					if(stopCapturedSong.isVisible())
	   						finish();
	   				}
	   			}
	   		}
    	}
    	catch(Exception e)
    	{
    		throw new ViolinException("Exception while stopping song capture. ", e);
    	}
    }
    /**
     * The meter update is posted to the UI thread, while the style handler is updated on the
     * calling thread, so the handler may change before the meter redraws.
     */
    @Override
    protected void onMusicStyleChanged(final InstrumentMusicStyle instrumentMusicStyle)
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    				tunerMeter.onInstrumentChanged(instrumentMusicStyle.getInstrument());
				}
				catch(Exception e)
				{
					logError(TAG, new ViolinException(e), "onMusicStyleChanged UI thread.");
				}
    		}
    	});
    	
    	try
    	{
    		MusicStyleHandler.getInstance().updateMusicStyle(instrumentMusicStyle);
    	}
    	catch(Exception e)
    	{
			logError(TAG, new ViolinException(e), "onMusicStyleChanged UI thread.");
    	}
    }
    /**
     * The engine-ready callback starts capture at once, with no user action needed; because it may
     * arrive off the UI thread, onStartCaptureBtnClicked posts its view work.
     */
    @Override
    public void onVEngineInitialized()
    {
        try
        {
            onStartCaptureBtnClicked();
        }
        catch(Exception e)
        {
            logError(TAG, new ViolinException(e), "onVEngineInitialized");
        }
    }

    public VNote getVNoteById(int noteId)
	{
    	// Requires a song; before captureSongStartedEvent, song is null.
    	return song.getVNoteById(noteId);
    }
    
    public void updateMeter(int noteId)
    {
    	// An id with no matching note is ignored.
    	VNote note = song.getVNoteById(noteId);
    	if(note != null)
    	{
    		updateMeter(note);
    	}
    }
    
	/**
	 * Every view update is posted to the UI thread, so callers such as the player's progress
	 * listener can call this from any thread; staff notation is highlighted only for Western
	 * styles.
	 */
	public void updateMeter(final VNote it)
    {
		runOnUiThread
        (
            new Runnable()
            {
                @Override
                public void run()
                {
					try
					{				
                        songDetails.update(it);
                        tunerMeter.update(it);
                        musicalNotes.highlightNote(it);
                        chartFragment.setHighlightValue(it);
                        if(MusicStyleHandler.getCurrentMusicStyle().getIsWestern() == true)
                        {
                            notationHelper.highlightNote(it.getNoteId());
                        }
					}
					catch(Exception e)
					{
						logError(TAG, new ViolinException(e), "updateMeter UI thread.");
					}
                }
            }
        );
    }
    
    //The recognizing engine registers a Listener which will be notified on many
    //useful events.
	@Override
	public void captureSongStartedEvent(final Song song)
	{
		//set the state
        captureState = CaptureState.Capturing;

		this.song = song;
		Intent intent = getIntent();
		// The full song duration comes from the launching intent's "songDuration" extra, or -1
		// when the extra is missing.
		this.song.setFullSongDuration(intent.getLongExtra("songDuration", -1));

        runOnUiThread
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
					{
						Log.i(TAG, "In PhonegapClientAdapter::captureSongStartedEvent...");

						// Initializing Musical Notes.
						notationHelper = new NotationHelper(CaptureActivity.this);
						// Gives the notes fragment the new song; the post-processing event later
						// calls the same method to rebuild it.
						musicalNotes.captureSongStartedEvent(song);
						// Tuner meter.
						tunerMeter.initStart();
						tunerMeter.captureSongStartedEvent();

                        // A hook that is empty here and can be overridden by subclasses.
                        startAppIndexApi();
					}
					catch(Exception e)
					{
						logError(TAG, new ViolinException(e), "captureSongStartedEvent UI thread.");
					}
                }
            }
        );

		// The capture test suite is left out of the capture log.
		if((this instanceof CaptureTestSuiteActivity) == false)
		{
			//Note: capture logInfo must be done by all captures except when running
			//		capture test suite.
			try
			{
			    // Logs the starting capture configuration as version 2; updateCaptureLog later
			    // writes the final details with updateLogInfo.
			    JsonObject captureInfo = AudioAnalysis.getCaptureConfigs(song, true);
                captureInfo.addProperty("logVersion", 2);
                Log.d(TAG, captureInfo.toString());

                logInfo(captureInfo);
			}
			catch(Exception e)
			{
				logError(TAG, new ViolinException(e), "captureSongStartedEvent.");
			}
        }
	}

	@Override
	public void captureSongUpdateEvent(final VNote newNote, final Song song)
	{
        // Each update replaces the stored song with the engine's latest instance before the UI
        // work runs.
        this.song = song;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	try
                {
                    // Updating Musical Notes.
                    musicalNotes.update(newNote);
                    // The new note is added both to the notes list and to the chart.
                    chartFragment.plotGraphForNewNote(newNote);
				}
				catch(Exception e)
				{
					logError(TAG, new ViolinException(e), "captureSongUpdateEvent UI thread.");
				}
            }
        });
	}

    @Override
    public void audioBlockEvent(final int currNoteId, final PitchInfo pitchInfo)
    {
        // Runs once for each processed audio block, so the chart, details and meter follow the
        // live pitch.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Updating the values in the Chart.
                    chartFragment.plotPitchAndAmplitude(currNoteId, pitchInfo);
                    songDetails.update(pitchInfo);
                    tunerMeter.update(pitchInfo);
                }
                catch(Exception e)
                {
                	logError(TAG, new ViolinException(e), "audioBlockEvent UI thread.");
                }
            }
        });
    }

	@Override
	public void captureSongStartPostProcessingEvent(int songTempo)
	{
		Log.i(TAG, "In CaptureActivity::captureSongStartPostProcessingEvent...");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
				try
				{
					chartFragment.captureSongStartPostProcessingEvent();
                    // Rebuilds the notes fragment from the current song while the engine
                    // reprocesses it.
                    musicalNotes.captureSongStartedEvent(song);
	                // For example, a detected tempo of 96 against a configured 120 gives "…tempo
	                // <96> is different from configured tempo 120".
	                String strMessage = "Reprocessing song since the detected song tempo <"
	                					+ songTempo
	                					+ "> is different from configured tempo "
	                					+ CaptureConfig.getInstance().getTempo();
	                if(isFinishing() == false)
	                {
	                	Toast.makeText(CaptureActivity.this, strMessage, Toast.LENGTH_LONG).show();
	                }
				}
				catch (Exception e)
				{
					logError(TAG, new ViolinException("Exception in captureSongStartedEvent. ", e), "captureSongStartedEvent");
				}
            }
        });
	}

    @Override
    public void onStoppedEvent(boolean forceStop)
    {
    	try
    	{
    		//Notes: 1. If user is playing back a "local file" and he forcefully
    		//			stops, this must not update the "CaptureActivity.log".
    		//		 2. But this is what is happening.
    		
    		if( captureState != CaptureState.Error &&
    			CaptureConfig.getInstance().getAudioSrc() == CaptureConfig.AudioSrc.Microphone)
    		{
    			// Notes: Checking if the output wave file has been created.
    			File f = new File(ReaderAsyncTask.getCaptureFileName(this));
    			// A microphone capture that left no capture file is marked Error, which later
    			// keeps the play and print items hidden.
    			if( f.exists() == false )
    			{
    				captureState = CaptureState.Error;
    			}
    		}

			// A normal stop updates the UI on the UI thread and writes the capture log in its
			// finally block, so the log is updated even when the UI work throws. A forced stop
			// skips the UI work and writes the log in the outer finally instead.
			if(forceStop == false)
			{
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
		        	    	onStoppedEventImpl();

				            endAppIndexApi();
                        }
						catch(ViolinException ve)
						{
		        			logError(TAG, ve, "onStoppedEvent");
						}
       					catch(Exception e)
       					{
		        			logError(TAG, new ViolinException("Exception while stopping capture.", e), "onStoppedEvent");
       					}
						finally
						{
		        			try { updateCaptureLog(); } catch(Exception ignore) {}
						}
                    }
                });
			}
    	}
    	catch(ViolinException ve)
    	{
        	logError(TAG, ve, "onStoppedEvent");
    	}
    	catch(Exception e)
    	{
    		logError(TAG, new ViolinException("Exception while stopping capture.", e), "onStoppedEvent");
		}
    	finally
    	{
    		if(forceStop)
    		{
    			//Forced stop comes from onPause/onStop/onDestroy - capture time logging.
    			//Not an expected event unless app crashes / app is closed abruptly.
    			try
    			{
    				updateCaptureLog();
    			}
    			catch(Exception e)
    			{
    				//Leave it empty.
    			}
    		}
    	}
    	Log.d( TAG, "*****onStoppedEvent called...");
    }

    /**
     * Sets the menu to the stopped state. The song-dependent views and dialogs run only if a song
     * exists, while save (microphone only), info and print (no error only) are set either way.
     */
    private void onStoppedEventImpl()
    throws Exception
    {
    	// The MenuItems
    	startCapture.setVisible(false);
    	stopCapturedSong.setVisible(false);

        //Song could be null here, since onStop/onpause(from some other activity)
        //could be triggered before the captureSongStarted/Error event is issued.
        if(song != null)
        {
	    	// Updating the chart and Music Notes.
        	chartFragment.captureSongStoppedEvent(song);
        	musicalNotes.captureSongStoppedEvent(song);
        	tunerMeter.captureSongStoppedEvent();

			// Staff notation is drawn only for Western styles with at least one detected note.
			if(MusicStyleHandler.getCurrentMusicStyle().getIsWestern() == true && song.getNumNotes() > 0)
			{
	    		notationHelper.displayNotation(song);
	    	}
	    	
	    	showLimitationsDialogIfNeeded();

			if(captureState != CaptureState.Error)
			{
				playCapturedSong.setVisible(true);
			}
        }

		//Notes: Enabling the save option only for microphone capture.
		CaptureConfig config = CaptureConfig.getInstance();
		if(config.getAudioSrc() == CaptureConfig.AudioSrc.Microphone)
        {
            saveCapturedSong.setVisible(true);
        }
        else
        {
            saveCapturedSong.setVisible(false);
        }

        infoCapturedSong.setVisible(true);
    	//Note: Print enabled only if capturing process is success.
    	if(captureState != CaptureState.Error)
		{
			printCapturedSong.setVisible(true);
		}
	}

    /**
     * Updates the capture log with the final capture details and marks the
     * capture as complete.
     */
    private void updateCaptureLog()
    throws Exception
    {
    	// Sets the state to CaptureComplete and records its name as captureStatus in the log
    	// entry; the test suite activity writes nothing.
    	if((this instanceof CaptureTestSuiteActivity) == false)
		{
			//Note: capture logInfo must be done by all captures except when running
			//		capture test suite.

			JsonObject result = AudioAnalysis.getUpdatedCaptureConfigs(song, true);
			Log.i(TAG, result.toString());

	    	result.addProperty("logVersion", 2);
	    	captureState = CaptureState.CaptureComplete;
	    	result.addProperty("captureStatus", captureState.name());
		    updateLogInfo(result);
		}
	}

	/**
	 * Shows the capture limitations dialog when a user stops capturing
	 * a song, or else the app rating dialog if it is needed.
	 */
	private void showLimitationsDialogIfNeeded()
	{
    	// The test suite activity never shows the limitations or rating dialogs.
    	if((this instanceof CaptureTestSuiteActivity) == true)
		{
		    return;
		}

		// While the preference is on, the limitations dialog is shown after each capture; once it
		// is off, the rating dialog may be shown instead.
		if(getSharedPreferencesHelper().getCaptureShowLimitationsDialog() == true )
		{
			// Show the Capture song info dialog until the user opts out.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CaptureActivity.this, R.style.MyDialog);
			dialogBuilder.setTitle(R.string.doYouKnowHeader);
			dialogBuilder.setMessage(R.string.capturelimitationsMsg);
			// The checkbox layout is inflated once and shared by the button handler and the change
			// listener below, so either one can turn the preference off.
			final View limitationCheckboxLayout = LayoutInflater.from(this).inflate(R.layout.info_dialog, null, false);
			dialogBuilder.setView(limitationCheckboxLayout);
			dialogBuilder.setPositiveButton(R.string.alert_got_it_button, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Automatically checks if the box is checked
					CheckBox dontShowAgain = limitationCheckboxLayout.findViewById(R.id.skip_this_popup);
					if(dontShowAgain.isChecked() == true)
					{
						getSharedPreferencesHelper().setCaptureShowLimitationsDialog(false);
					}
				}
			}
			);
			
			limitationsDialog = dialogBuilder.create();
			// The dialog is shown only while the activity is not finishing, for the same window
			// reason as the save dialog.
			if(isFinishing() == false)
			{
				limitationsDialog.show();
			}

			// Remembers state of skip_this_popup & creates a CheckedChangeListener
			CheckBox dontShowAgain = limitationCheckboxLayout.findViewById(R.id.skip_this_popup);
			dontShowAgain.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked == true)
					{
						// If the skip_this_popup checkbox is checked, dialog will not popup again
						getSharedPreferencesHelper().setCaptureShowLimitationsDialog(false);
					}
				}
			}
			);
		}
		else
		{
			// The rating prompt is only requested, and showRateDialogIfNeeded decides whether it
			// appears.
			RateThisApp.onStart(this);
			RateThisApp.showRateDialogIfNeeded(this, ActivityReturnCode.RateThisApp.getValue());
		}
	}

	@Override
	public VConfig getVConfig()
	{
		// The base activity reads its config through this; capture always uses the CaptureConfig
		// singleton.
		return CaptureConfig.getInstance();
	}

    protected void showCustomToast()
    throws Exception
    {
        // The public showToast flag lets this toast be turned off entirely.
        if (showToast == false)
        {
            return;
        }

    	if (customToast == null)
    	{
    		// Created lazily once and reused for later captures.
    		customToast = new CustomToast(this);
    	}
    	customToast.show(Gravity.BOTTOM);
    }

    @Override
    public String getLogDir()
    throws Exception
    {
        // The trailing slash lets the base class append the log file name directly.
        return AndroidFileHelper.getFennoMexDataFolder(this) + "/";
    }

    @Override
    public String getLogFileName()
    throws Exception
    {
    	String logFileName;
    	CaptureConfig config = CaptureConfig.getInstance();
        // A microphone capture always logs under "capture". A file source uses the title's file
        // name cut at its first dot, e.g. "music/song.mp3" → "song"; a name like "a.b.wav" gives
        // "a".
        if(config.getAudioSrc() == CaptureConfig.AudioSrc.Microphone)
        {
            logFileName = "capture";
        }
        else
        {
            String fileName = new File(config.getSongTitle()).getName();
            logFileName = fileName.split("\\.")[0]; //get rid of the extension
        }
        return logFileName;
    }

    /**
     * Releases the save dialog and then forces a stop, which ends playback or stops the
     * recognizer.
     */
    private void cleanup()
	throws ViolinException
	{
		if(fileSaveDialog != null)
		{
			fileSaveDialog.cleanup();
		}
		this.onStopCaptureBtnClicked(true);
	}

    @Override
	public void onStart()
	{
		super.onStart();
	}
    

	/**
	 * METERS
	 * Initializes a Song Player for playing the captured song, and starts playing the song after
	 * completion of the initialization of the ReaderTask
	 */
	protected SamplePlayer mPlayer = null;
    /**
     * Set by the engine's start and update events, and null before the first capture starts.
     */
    protected Song song = null;

    /**
     * Creates a player for the reader's file. Its periodic callback turns milliseconds to seconds
     * (2500 → 2.5) and highlights the note at that time everywhere, or only the chart time when no
     * note is there. On completion it makes a non-forced stop, which restores the menu because
     * mIsPlaying is true.
     */
    protected void initReaderForPlayingCapturedSong(AndroidAudioFileReader reader)
    throws Exception
    {
        mPlayer = new SamplePlayer(this, reader.getAudioFileUri());
        mPlayer.setOnCompletionListener(
								            new SamplePlayer.OnProgressListener()
								            {
								                @Override
								                public void onPeriodicNotification(int durationMs)
								                {
                                                    Double timeInSeconds = durationMs / 1000.0;

								                    VNote currentVNote = song.getVNoteByTime(timeInSeconds);

								                    if(currentVNote != null)
								                    {
								                        //Highlight the note in the rest of the UI, based on current time.
								                        updateMeter(currentVNote);
								                    }
								                    else
								                    {
								                        chartFragment.setHighlightValue(timeInSeconds);
								                    }
								                }
								
								                @Override
								                public void onCompletion()
								                {
								                    try
								                    {
								                        CaptureActivity.this.onStopCaptureBtnClicked(false);
								                    }
								                    catch(ViolinException ve)
								                    {
								                        logError(TAG, ve, "PlayingCapturedSong");
								                    }
								                }
        								});

        //Once initialization is complete, starts playing the audio file
        mIsPlaying = true;
        // The seek bar values are in seconds, truncated to whole seconds before being turned into
        // milliseconds, e.g. 3.7 → 3 → 3000 ms.
        int playStart = chartFragment.getSelectedMinValue().intValue() * 1000;// Expects in milliseconds
        int playEnd = chartFragment.getSelectedMaxValue().intValue() * 1000; //Expects in milliseconds
        // start the player
        mPlayer.setPlayPosition(playStart, playEnd);
        mPlayer.start();
	}
	
	/**
	 * Each setter stores a fragment reference that later code uses without null checks, so it must
	 * be called before onCreateBackground, adjustLayout or any capture event.
	 */
	public void setSongDetails(SongDetails songDetails)
	{
		this.songDetails = songDetails;
	}

	public void setChartFragment(ChartFragment chartFragment)
	{
		this.chartFragment = chartFragment;
	}

	public void setMusicalNotes(MusicalNotes musicalNotes)
	{
		this.musicalNotes = musicalNotes;
	}
	
    /**
     * This method handles the "VIEW" events that are triggered when a link is
     * opened. The last path segment of the URL is taken as the ID of the
     * current AppIndex for Music Notes.
     */
    @Override
	protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String action = intent.getAction();
        String data = intent.getDataString();

        // Displaying the relevant details if an link is accessed by the user
        if(Intent.ACTION_VIEW.equals(action) && data != null)
        {
            // Keeps the text after the last '/', e.g. ".../notes/abc" → "abc"; with no '/',
            // lastIndexOf returns -1 and the whole string is kept. The value is only logged.
            String appIndexUrl = data.substring(data.lastIndexOf("/") + 1);
            Log.i(TAG, "App Index URL: " + appIndexUrl);
        }
    }

    /**
     * Empty hooks called at capture start and normal stop, for subclasses to override.
     */
    protected void startAppIndexApi() {}
    protected void endAppIndexApi() {}

    private enum CaptureState
	{
		Init,
		Capturing,
		CaptureComplete,
		Error
	}

    @Override
	public void logError(String tag, ViolinException ve, String message)
	{
		super.logError(tag, ve, message);
		// Every logged error marks the capture as failed, whatever its source, so after any logged
		// error the play and print items stay hidden when capture stops.
		captureState = CaptureState.Error;
	}
}

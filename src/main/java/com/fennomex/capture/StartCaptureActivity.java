/*
 * Lets the user choose a capture source and start note capture, either by recording from the
 * microphone or by picking a local audio or video file. onCreate builds the screen, asks for
 * file-read permission and wires the source radio buttons, the record button and the media
 * chooser. Each choice is written both to the shared CaptureConfig singleton and to the shared
 * preferences before CaptureActivity is launched. Results from the config lists, the settings
 * screen, the file chooser and CaptureActivity all come back through onActivityResult. Permission
 * grants arrive in onRequestPermissionsResult, which enables the chooser or starts a microphone
 * capture.
 */
package com.fennomex.capture;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.plugin.ReaderAsyncTask;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.lib.rate.RateThisApp;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticRaga;
import com.fennomex.vengine.datatype.MusicConfigs.Clef;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniRaga;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.Jati;
import com.fennomex.vengine.datatype.MusicConfigs.Tala;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.io.File;
import java.util.ArrayList;

public class StartCaptureActivity extends FennoMexBaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final String TAG = "StartCaptureActivity";
    FloatingActionButton actionRecord;
    TextView actionRecordLabel;
    Button chooseMediaButton;

    /**
     * Created on first use by showCustomToast and then reused, so repeated welcome messages share
     * one toast instance.
     */
    private CustomToast customToast = null;
    /**
     * Set to true only when a read or write file permission request is granted; it is never reset
     * to false in this class.
     */
    private boolean hasPermissionToReadFiles = false;
    /**
     * Created at the end of onCreate and refreshed from onActivityResult whenever a music-style
     * setting changes.
     */
    private StartCaptureConfigListGroupAdapter startCaptureConfigListGroupAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            appType = AppType.capture;
            // The layout must be set before any findViewById call below, otherwise every lookup
            // returns null.
            setContentView(R.layout.start_capture_activity);
            // Phones are locked to portrait; other devices keep whatever orientation the system
            // allows.
            if (isPhone) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The listener and initial disabled state are set on every creation, as a recreated
            // activity has new views.
            chooseMediaButton = findViewById(R.id.chooseMediaButton);

            chooseMediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String chooserTitle = getString(R.string.appTitle);
                    // let the user pick either an audio or a video file
                    String[] mimetypes = {"audio/*", "video/*"};

                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimetypes), chooserTitle);

                    // The result comes back to onActivityResult as ChooseMediaForCapture and is
                    // handed to startCaptureForAudioFile.
                    startActivityForResult(intent, ActivityReturnCode.ChooseMediaForCapture.getValue());
                }
            });
            // enable the button, only when we have permission to read audio files
            chooseMediaButton.setEnabled(false);

            // Loads saved capture preferences before the audio-source radio buttons are built, so
            // the saved source can be shown as checked.
            loadCapturePreferences();

            actionRecord = findViewById(R.id.action_record);
            if (actionRecord != null) {
                actionRecord.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // Taps go through the permission flow; recording starts only from
                        // onRequestPermissionsResult once both permissions are in place.
                        requestRecordAudioPermission();
                    }
                });
            }
            actionRecordLabel = findViewById(R.id.action_record_label);

            // loadAudioSource must run after actionRecord and actionRecordLabel are looked up,
            // because it sets their visibility for the selected source.
            CaptureConfigHelper captureConfigHelper = new CaptureConfigHelper(this, getSharedPreferencesHelper());
            captureConfigHelper.initCaptureConfigs();

            // populate AudioSource Radio buttons
            loadAudioSource(captureConfigHelper);

            // Its grant enables chooseMediaButton and copies the sample songs; a denial leaves the
            // button disabled.
            requestReadAudioFilePermission();

            ExpandableListView startCaptureExpandLV = findViewById(R.id.startCaptureExpandLV);
            startCaptureConfigListGroupAdapter = new StartCaptureConfigListGroupAdapter(this);
            startCaptureExpandLV.setAdapter(startCaptureConfigListGroupAdapter);
        } catch (final Exception e) {
            // Any failure during setup is logged and the activity stays open with whatever was
            // initialised before the exception.
            logError(TAG, new ViolinException(e), "StartCaptureActivity::onCreate");
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Request codes that do not map to an ActivityReturnCode are ignored.
            ActivityReturnCode returnCode = ActivityReturnCode.forCode(requestCode);
            if (returnCode == null) {
                return;
            }

            switch (returnCode) {
                case ListHindustaniRaga:
                    if (data != null) {
                        // Every list case reads the chosen index, defaulting to 0 if the extra is
                        // absent. It then resolves the index through MusicStyleHandler, stores the
                        // value in both preferences and CaptureConfig, and refreshes the adapter
                        // so the new value appears. A null data intent, as from a cancelled list,
                        // leaves every setting unchanged.
                        int selectedValue = data.getIntExtra(ConfigItemListActivity.SELECTED_CONFIG_ITEM_LIST_VALUE, 0);
                        // getRaga returns a general type, so each style casts the result to its
                        // own raga class before storing it.
                        HindustaniRaga raga = (HindustaniRaga) MusicStyleHandler.getInstance().getHindustaniMusicStyle().getRaga(selectedValue);
                        getSharedPreferencesHelper().setHindustaniRaga(raga);
                        CaptureConfig.getInstance().setHindustaniRaga(raga);
                        startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    }

                    break;
                case ListHindustaniTala:
                    if (data != null) {
                        int selectedValue = data.getIntExtra(ConfigItemListActivity.SELECTED_CONFIG_ITEM_LIST_VALUE, 0);
                        Tala tala = MusicStyleHandler.getInstance().getHindustaniMusicStyle().getTala(selectedValue);
                        getSharedPreferencesHelper().setHindustaniTala(tala);
                        CaptureConfig.getInstance().setHindustaniTala(tala);
                        startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    }

                    break;
                case ListCarnaticRaga:
                    if (data != null) {
                        int selectedValue = data.getIntExtra(ConfigItemListActivity.SELECTED_CONFIG_ITEM_LIST_VALUE, 0);
                        CarnaticRaga raga = (CarnaticRaga) MusicStyleHandler.getInstance().getCarnaticMusicStyle().getRaga(selectedValue);
                        getSharedPreferencesHelper().setCarnaticRaga(raga);
                        CaptureConfig.getInstance().setCarnaticRaga(raga);
                        startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    }

                    break;

                case ListCarnaticJati:
                    if (data != null) {
                        int selectedValue = data.getIntExtra(ConfigItemListActivity.SELECTED_CONFIG_ITEM_LIST_VALUE, 0);
                        Jati jati = MusicStyleHandler.getInstance().getCarnaticMusicStyle().getJati(selectedValue);
                        getSharedPreferencesHelper().setCarnaticJati(jati);
                        CaptureConfig.getInstance().setCarnaticJati(jati);
                        startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    }

                    break;
                case ListCarnaticTala:
                    if (data != null) {
                        int selectedValue = data.getIntExtra(ConfigItemListActivity.SELECTED_CONFIG_ITEM_LIST_VALUE, 0);
                        Tala tala = MusicStyleHandler.getInstance().getCarnaticMusicStyle().getTala(selectedValue);
                        getSharedPreferencesHelper().setCarnaticTala(tala);
                        CaptureConfig.getInstance().setCarnaticTala(tala);
                        startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    }

                    break;
                case CaptureSettings:
                    // The settings screen may have changed preferences, so they are reloaded and
                    // the header groups are rebuilt before the list is redrawn.
                    loadCapturePreferences();

                    startCaptureConfigListGroupAdapter.initConfigHeaders();
                    startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    break;
                case Capture:
                    // Returning from CaptureActivity reloads preferences and enables the media
                    // chooser again.
                    loadCapturePreferences();
                    chooseMediaButton.setEnabled(true);
                    break;
                case ListWesternClef:
                    if (data != null) {
                        int selectedValue = data.getIntExtra(ConfigItemListActivity.SELECTED_CONFIG_ITEM_LIST_VALUE, 0);

                        // Unlike the raga and tala cases, the western clef and time signature are
                        // stored in preferences as their raw index, and only CaptureConfig gets
                        // the resolved object.
                        getSharedPreferencesHelper().setWesternClef(selectedValue);
                        Clef clef = MusicStyleHandler.getInstance().getWesternMusicStyle().getClef(selectedValue);
                        CaptureConfig.getInstance().setClef(clef);
                        startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    }

                    break;
                case ListWesternTimeSignature:
                    if (data != null) {
                        int selectedValue = data.getIntExtra(ConfigItemListActivity.SELECTED_CONFIG_ITEM_LIST_VALUE, 0);

                        getSharedPreferencesHelper().setWesternTimeSignature(selectedValue);
                        TimeSignatureUI timeSignatureUI = MusicStyleHandler.getInstance().getWesternMusicStyle()
                                .getTimeSignature(selectedValue);
                        CaptureConfig.getInstance().setWesternTimeSignatureUI(timeSignatureUI);
                        startCaptureConfigListGroupAdapter.notifyDataSetChanged();
                    }

                    break;
                case ChooseMediaForCapture:
                    if (data != null) {
                        startCaptureForAudioFile(data.getData());
                    }

                    break;

            }
        } catch (Exception e) {
            logError(TAG, new ViolinException(e), "StartCaptureActivity::onActivityResult");
        }

    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSettings: {
                Intent settingsIntent = new Intent();
                settingsIntent.setClass(this, CapturePreferenceActivity.class);
                // Uses the CaptureSettings code so that closing the settings screen triggers a
                // preference reload in onActivityResult.
                startActivityForResult(settingsIntent, ActivityReturnCode.CaptureSettings.getValue());
                return true;
            }
            case R.id.rateThisApp:
                RateThisApp.showRateDialog(this, ActivityReturnCode.RateThisApp.getValue());
                return true;

            case R.id.contactAdmin: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_admin_subject));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
                intent.setType("text/html");
                startActivityForResult(Intent.createChooser(intent, getResources()
                                .getString(R.string.contact_admin_title)),
                        ActivityReturnCode.ContactAdmin.getValue());
                return true;
            }
            case R.id.action_about:
                onAbout(this, getString(R.string.about_text));
                return true;
        }

        // Unhandled menu items return false without calling the superclass.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Fetched before the switch, so the style is looked up for every request code,
            // including those passed to the superclass.
            InstrumentMusicStyle instrumentMusicStyle = MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle();
            switch (requestCode) {
                case REQUEST_RECORD_AUDIO_PERMISSION:
                    if (hasPermissionForRecording(permissions, grantResults)) {
                        if (hasPermissionToReadFiles) {
                            showWelcomeMessage(instrumentMusicStyle);
                            // Microphone capture starts here only if file-read permission was
                            // already granted. Otherwise read permission is requested, and a later
                            // grant does not start recording, so the user has to tap record again.
                            startCaptureForMicrophone();
                        } else {
                            requestReadAudioFilePermission();
                        }
                    } else { // request was denied
                        // A denial shows a dialog that cannot be dismissed by tapping outside,
                        // only with its OK button, and it has no other effect.
                        new AlertDialog.Builder(this, R.style.MyDialog)
                                .setTitle(R.string.alert_title_failure)
                                .setMessage(R.string.permissionDeniedForRecording)
                                .setPositiveButton(R.string.alert_ok_button, null)
                                .setCancelable(false)
                                .show();
                    }
                    break;
                case REQUEST_READ_AUDIO_FILE_PERMISSION:
                // Read and write requests share one handler; either grant enables the media
                // chooser and copies the bundled sample songs.
                case REQUEST_WRITE_AUDIO_FILE_PERMISSION:
                    if (hasPermissionForReadingFiles(permissions, grantResults)) {
                        hasPermissionToReadFiles = true;
                        showWelcomeMessage(instrumentMusicStyle);
                        copySampleAudioFiles();
                        // enable the button, now that we have permission to read files
                        chooseMediaButton.setEnabled(true);
                    } else { // request was denied
                        new AlertDialog.Builder(this, R.style.MyDialog)
                                .setTitle(R.string.alert_title_failure)
                                .setMessage(R.string.permissionDeniedForReadingFiles)
                                .setPositiveButton(R.string.alert_ok_button, null)
                                .setCancelable(false)
                                .show();
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (final Exception e) {
            logError(TAG, new ViolinException(e), "StartCaptureActivity::onRequestPermissionsResult");
        }
    }

    /**
     * @param selectedSongUri from the list of songs
     * selected by the user.
     */
    private void startCaptureForAudioFile(Uri selectedSongUri) {
        Cursor c = null;
        try {
            Log.i(TAG, "Selected file: " + selectedSongUri);

            ArrayList<String> projectionList = new ArrayList<>();
            // DURATION is only requested on Android Q (API 29) and later. On older versions
            // duration stays 0, and 0 differs from the -1 marker, so a songDuration extra of 0 is
            // still sent to CaptureActivity.
            projectionList.add(MediaStore.Audio.Media.TITLE);
            projectionList.add(MediaStore.Audio.Media.DISPLAY_NAME);
            projectionList.add(MediaStore.Audio.Media.SIZE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projectionList.add(MediaStore.Audio.Media.DURATION);
            }
            String[] projection = projectionList.toArray(new String[0]);

            ContentResolver cr = getApplicationContext().getContentResolver();
            // getColumnIndexOrThrow below throws if the provider lacks a column. That exception is
            // caught and logged, just as a null or empty cursor silently starts nothing.
            c = cr.query(selectedSongUri, projection, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                String displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                long size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                long duration = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                }

                CaptureConfig captureConfig = CaptureConfig.getInstance();
                // The chosen file becomes the shared audio source, and both the source and the URI
                // string are persisted so the selection survives a restart.
                captureConfig.setAudioSrc(CaptureConfig.AudioSrc.LocalFile);
                captureConfig.setSongTitle(displayName);
                captureConfig.setAudioFileUri(selectedSongUri.toString());
                captureConfig.setAudioFileSize(size);
                captureConfig.setSongDuration(duration);

                // save the audio source in the preferences
                getSharedPreferencesHelper().setAudioSrc(captureConfig.getAudioSrc());
                getSharedPreferencesHelper().setCaptureAudioFileName(selectedSongUri.toString());

                startCaptureActivityFinally(selectedSongUri, duration);
            }
        } catch (final Exception e) {
            logError(TAG, new ViolinException(
                            "Exception while starting CaptureActivity for capturing musical notes",
                            e),
                    "StartCaptureActivity-listingSongs.");
        } finally {
            if (c != null) {
                // The cursor is closed whether capture started, was skipped or failed.
                c.close();
            }
        }
    }

    private void startCaptureForMicrophone() {
        try {
            Log.i(TAG, "Selected Microphone as audio source");

            // The recording target path comes from ReaderAsyncTask; the file's last path component
            // serves as the song title.
            String fileName = ReaderAsyncTask.getCaptureFileName(this);
            Uri selectedSongUri = Uri.fromFile(new File(fileName));
            CaptureConfig captureConfig = CaptureConfig.getInstance();
            captureConfig.setAudioSrc(CaptureConfig.AudioSrc.Microphone);
            captureConfig.setSongTitle(new File(fileName).getName());
            captureConfig.setAudioFileUri(selectedSongUri.toString());

            // save the audio source selection in preferences
            getSharedPreferencesHelper().setAudioSrc(captureConfig.getAudioSrc());

            // The "record" URI and a duration of -1 mark a live recording; -1 keeps the
            // songDuration extra off the intent.
            startCaptureActivityFinally(Uri.parse("record"), -1);
        } catch (final Exception e) {
            logError(TAG, new ViolinException("Exception while starting capture activity",
                            e),
                    "startCaptureForMicophone.");
        }
    }

    protected void showCustomToast() throws Exception {
        if (customToast == null) {
            // One toast instance serves all later calls.
            customToast = new CustomToast(this);
        }

        customToast.show(Gravity.BOTTOM);
    }

    /**
     * @param instrumentMusicStyle shows the welcome message applicable to the
     * respective instrument and music style
     */
    private void showWelcomeMessage(InstrumentMusicStyle instrumentMusicStyle) throws Exception {
        boolean showedDialog = false;
        // Only the Generic instrument has its own dialog. Every other instrument falls through
        // with showedDialog false and gets the toast, as does Generic if its dialog reports it was
        // not shown.
        switch (instrumentMusicStyle.getInstrument()) {
            case Generic:
                showedDialog = showOtherInstrumentsDialog();
                break;
        }
        if (!showedDialog) {
            showCustomToast();
        }
    }

    /**
     * dynamically populates the Audio Source Radio Buttons
     */
    private void loadAudioSource(CaptureConfigHelper captureConfigHelper) {
        // setMargins takes pixels, so each button gets a 4 px margin on every side whatever the
        // screen density.
        LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(4, 4, 4, 4);

        RadioGroup audioSrcRadioGroup = this.findViewById(R.id.audioSourceConfig);
        LinearLayout audioFileLayout = findViewById(R.id.audioFileLayout);
        CaptureConfig aConfig = CaptureConfig.getInstance();
        // One radio button is created per AudioSrc value, labelled with the enum constant's name;
        // the change listener turns that label back into the enum with valueOf, so labels must
        // stay exact constant names.
        for (CaptureConfig.AudioSrc audioSrc : CaptureConfig.AudioSrc.values()) {
            RadioButton radioButton = captureConfigHelper.createRadioBtn();
            radioButton.setText(audioSrc.name());
            // select the button of the currently configured audio source
            if (audioSrc == aConfig.getAudioSrc()) {
                radioButton.setChecked(true);
                // Microphone shows the record button and hides the file picker area; any other
                // source does the reverse. The listener below applies the same visibility rule.
                if (aConfig.getAudioSrc() == CaptureConfig.AudioSrc.Microphone) {
                    Log.i(TAG, "selected microphone as audio source...");
                    audioFileLayout.setVisibility(View.GONE);
                    actionRecord.setVisibility(View.VISIBLE);
                    actionRecordLabel.setVisibility(View.VISIBLE);
                } else {
                    audioFileLayout.setVisibility(View.VISIBLE);
                    actionRecord.setVisibility(View.GONE);
                    actionRecordLabel.setVisibility(View.GONE);
                }
            }
            audioSrcRadioGroup.addView(radioButton, layoutParams);
        }

        // The listener is attached after all buttons are added and checked, so the initial
        // selection does not save preferences or request permission.
        audioSrcRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    RadioButton selectedBtn = findViewById(checkedId);
                    // A checked id of -1, which means the selection was cleared, finds no view and
                    // is ignored.
                    if (selectedBtn == null) {
                        return;
                    }
                    String selectedText = selectedBtn.getText().toString();
                    CaptureConfig.AudioSrc selectedSrc = CaptureConfig.AudioSrc.valueOf(selectedText);
                    Log.i(TAG, "Selected Audio Src: " + selectedText);
                    CaptureConfig captureConfig = CaptureConfig.getInstance();
                    captureConfig.setAudioSrc(selectedSrc);

                    // save the audio source selection in preferences
                    getSharedPreferencesHelper().setAudioSrc(captureConfig.getAudioSrc());

                    if (captureConfig.getAudioSrc() == CaptureConfig.AudioSrc.Microphone) {
                        Log.i(TAG, "selected microphone as audio source...");
                        audioFileLayout.setVisibility(View.GONE);
                        actionRecord.setVisibility(View.VISIBLE);
                        actionRecordLabel.setVisibility(View.VISIBLE);
                    } else {
                        audioFileLayout.setVisibility(View.VISIBLE);
                        actionRecord.setVisibility(View.GONE);
                        actionRecordLabel.setVisibility(View.GONE);
                        // Switching to a file source asks for read permission again, so a grant
                        // given now enables the chooser.
                        requestReadAudioFilePermission();
                    }
                } catch (final Exception e) {
                    logError(TAG, new ViolinException(e), "StartCaptureActivity::audioSrcRadioGroup.setOnCheckedChangeListener");
                }
            }
        });
    }

    private void copySampleAudioFiles() throws Exception {
        // Copies every file in the "sample-songs" asset folder into the sample-songs folder on the
        // device storage.
        AndroidFileHelper.copyAllFilesFromAsset("sample-songs", AndroidFileHelper.getFennoMexSampleSongsFolder(this),
                getAssets(), this);
    }

    @Override
    public VConfig getVConfig() {
        // Exposes the capture singleton as this activity's configuration for the base class.
        return CaptureConfig.getInstance();
    }

    protected void startCaptureActivityFinally(Uri selectedSongUri, long duration) {
        // ACTION_EDIT is sent explicitly to CaptureActivity.
        Intent captureIntent = new Intent(Intent.ACTION_EDIT, selectedSongUri);
        captureIntent.setClass(this, CaptureActivity.class);

        // setData replaces the URI passed to the constructor with this activity's own launch data.
        // The chosen file's URI is stored in CaptureConfig before this method is called.
        captureIntent.setData(getIntent().getData());
        // -1 means no known duration (microphone recording)
        if (duration != -1L) {
            captureIntent.putExtra("songDuration", duration);
        }
        // The Capture request code makes onActivityResult reload preferences and enable the
        // chooser when CaptureActivity returns.
        startActivityForResult(captureIntent, ActivityReturnCode.Capture.getValue());
    }
}

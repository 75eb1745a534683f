/*
 * Base activity for the app family that handles runtime permission requests, remote logging, error
 * dialogs, cross-app navigation and loading saved capture settings into shared engine singletons.
 * Subclasses set appType and implement getVConfig; the logging, error and capture-loading paths
 * all read them. Permission requests always end in onRequestPermissionsResult, either from the
 * system or from a call this class makes itself when everything is already granted. logInfo and
 * updateLogInfo share currTaskCreateDate, so an update reports the creation time of the most
 * recent logInfo call. Log and error reports reach the server through SaveLogTask, only in
 * non-debuggable builds.
 */
package com.fennomex.lib.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.fennomex.lib.android.R;
import com.fennomex.lib.android.util.HttpClient;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticRaga;
import com.fennomex.vengine.datatype.MusicConfigs.Clef;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniRaga;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("Registered")
public abstract class FennoMexBaseActivity extends AppCompatActivity {
    /**
     * Can be overridden with a JVM system property; the two endpoint URIs below are built from it
     * once, at class initialisation.
     */
    public static final String baseUrl = System.getProperty("fennomex.baseUrl", "http://www.app-vendor.example/");
    public static final String logMsgUri = baseUrl + "pages/handlers/ProcessJsonLog.py/";
    public static final String uploadAudioUri = baseUrl + "php/handlers/UploadAudioFile.php/";
    /**
     * Static, so it is shared by every activity in the process: once showOtherInstrumentsDialog
     * clears it, that dialog is not offered again until the class is reloaded.
     */
    private static boolean showOtherInstrumentsAvailableDialogWhenGeneric = true;
    /**
     * Lazily built by getAnimation and then handed to every caller as the same instance.
     */
    private static Animation anim;
    /**
     * Static and overwritten by each activity's onCreate from the isPhone boolean resource, so it
     * reflects the most recently created activity.
     */
    public static boolean isPhone = true;
    protected static String TAG;
    protected final int REQUEST_RECORD_AUDIO_PERMISSION = 500;
    protected final int REQUEST_READ_AUDIO_FILE_PERMISSION = 501;
    protected final int REQUEST_WRITE_AUDIO_FILE_PERMISSION = 502;

    // The navigation selected Title
    protected CharSequence mTitle;
    /**
     * Read by logInfo, updateLogInfo and logError through appType.name(); if a subclass leaves it
     * null, those calls throw NullPointerException.
     */
    protected AppType appType;
    protected SharedPreferencesHelper sharedPreferencesHelper;

    protected TunerMeter tunerMeter;

    /**
     * Stays -1 until logInfo stamps it, so an updateLogInfo call with no earlier logInfo reports
     * createDate -1.
     */
    protected long currTaskCreateDate = -1;

    /**
     * The permission set that hasPermissionForRecording checks against and
     * requestRecordAudioPermission asks for.
     */
    private final String[] allPermissionsForRecording = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Both storage permissions must be granted for hasPermissionForReadingFiles to return true.
     */
    private final String[] allPermissionsForReadingFiles = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The resources and the window are only usable after super.onCreate, so the steps below
        // must follow it.
        super.onCreate(savedInstanceState);
        isPhone = getResources().getBoolean(R.bool.isPhone);
        Log.d(TAG, "****************onCreate event fired...");

        sharedPreferencesHelper = new SharedPreferencesHelper(this);
        // Keeps the display on while this activity's window is visible. onResume adds the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "****************onResume event fired...");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "****************onPause event fired...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "****************OnStop event fired...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "****************onDestroy event fired...");
    }

    protected void requestRecordAudioPermission() {
        requestPermission(allPermissionsForRecording, R.string.requestRecordAudioPermission, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    protected void requestReadAudioFilePermission() {
        requestPermission(allPermissionsForReadingFiles, R.string.requestReadAudioFilePermission, REQUEST_WRITE_AUDIO_FILE_PERMISSION);
    }

    /**
     * If every permission is already granted, this builds an all-GRANTED result array and calls
     * onRequestPermissionsResult directly. Subclasses therefore handle both outcomes in one
     * callback. Otherwise, if any permission wants a rationale, an Allow/Cancel dialog is shown
     * first. Pressing Cancel requests nothing, so no callback arrives in that case.
     */
    private void requestPermission(final String[] allPermissions, int stringId, final int requestCode) {
        boolean hasPermission = true;
        for (String permission : allPermissions) {
            // One missing permission is enough to take the request path, even if the others are
            // granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }

        if (hasPermission) {
            int[] grantResults = new int[allPermissions.length];
            for (int i = 0; i < allPermissions.length; i++) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            // Same callback the system would invoke, with the same request code, so subclass
            // handling cannot tell the two paths apart.
            onRequestPermissionsResult(requestCode, allPermissions, grantResults);
        } else {
            boolean shouldProvideRationale = false;
            for (String permission : allPermissions) {
                // A single permission needing a rationale is enough to show the explanation dialog
                // for the whole set.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    shouldProvideRationale = true;
            }
            if (shouldProvideRationale) {
                final FennoMexBaseActivity activity = this;
                showMessageOKCancel(stringId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only when the user presses the positive button. The system
                                // answer then arrives through onRequestPermissionsResult with
                                // requestCode.
                                ActivityCompat.requestPermissions(activity, allPermissions, requestCode);
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, allPermissions, requestCode);
            }
        }
    }

    /**
     * Every required permission starts as DENIED and is overwritten only by the results it appears
     * in. A permission absent from the result arrays therefore counts as denied. Example: required
     * WRITE and READ, results contain only READ=GRANTED, so WRITE stays DENIED and the method
     * returns false.
     */
    private boolean checkPermissions(String[] allPermissions, String[] permissions, int[] grantResults) {
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        for (String perm : allPermissions) {
            perms.put(perm, PackageManager.PERMISSION_DENIED);
        }
        // Fill with results
        for (int i = 0; i < permissions.length; i++) {
            // Assumes permissions and grantResults are parallel arrays of equal length, as the
            // system supplies them.
            perms.put(permissions[i], grantResults[i]);
        }
        boolean hasPermission = true;
        for (String perm : allPermissions) {
            // The map entry for a required permission is always present because of the initial
            // fill, so the unboxing here cannot see null.
            if (perms.get(perm) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    protected boolean hasPermissionForRecording(String[] permissions, int[] grantResults) {
        return checkPermissions(allPermissionsForRecording, permissions, grantResults);
    }

    protected boolean hasPermissionForReadingFiles(String[] permissions, int[] grantResults) {
        return checkPermissions(allPermissionsForReadingFiles, permissions, grantResults);
    }

    /**
     * The Cancel button has no listener, so cancelling simply closes the dialog.
     */
    private void showMessageOKCancel(int messageId, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this, R.style.MyDialog)
                .setMessage(messageId)
                .setPositiveButton(R.string.alert_allow_button, okListener)
                .setNegativeButton(R.string.alert_cancel_button, null)
                .create()
                .show();
    }

    /**
     * Sends an info record only in release builds and restarts the task timeline: it stamps
     * currTaskCreateDate, which later updateLogInfo calls reuse. The caller's JsonObject is
     * changed in place before it is queued.
     */
    public void logInfo(JsonObject jObj) throws Exception {
        if (!isReleaseMode()) {
            return;
        }

        jObj.addProperty("appType", appType.name());
        jObj.addProperty("logType", LogType.info.name());
        // Stored in the field so that updateLogInfo can tie its record to this one through the
        // same createDate.
        currTaskCreateDate = (new Date()).getTime();
        jObj.addProperty("createDate", currTaskCreateDate);
        jObj.add("deviceInfo", getDeviceInfo());
        new SaveLogTask().execute(jObj);
    }

    /**
     * Pairs with the latest logInfo by sending the stored currTaskCreateDate as createDate, plus a
     * fresh updateDate. Call logInfo first or createDate will be -1.
     */
    public void updateLogInfo(JsonObject jObj) throws Exception {
        if (!isReleaseMode()) {
            return;
        }
        jObj.addProperty("appType", appType.name());
        jObj.addProperty("logType", LogType.infoUpdate.name());
        jObj.addProperty("createDate", currTaskCreateDate);
        jObj.addProperty("updateDate", (new Date()).getTime());
        jObj.add("deviceInfo", getDeviceInfo());
        new SaveLogTask().execute(jObj);
    }

    /**
     * A build without the debuggable flag counts as release. All remote logging is gated on this
     * check.
     */
    private boolean isReleaseMode() {
        return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
    }

    /**
     * Builds an error record from the exception and its context and logs it at most once, using
     * the exception's errorLogged flag. It uploads only in release builds and shows a dialog at
     * most once, using showErrorToUser, which it then clears. Any exception raised along the way
     * is printed and swallowed, so a caller is never interrupted by a logging failure.
     */
    public void logError(String errorLogger, ViolinException violinException, String errorLocation) {
        try {
            JsonObject jObj = new JsonObject();

            jObj.addProperty("appType", appType.name());
            jObj.addProperty("logType", LogType.error.name());


            // Example: message "Read failed", location "backend", inner "timeout" gives "Read
            // failed. Context: backend. Inner error: timeout".
            String errorMsg = violinException.getMessage() + ". Context: " + errorLocation;
            if (null != violinException.getInnerErrorMsg())
                errorMsg += ". Inner error: " + violinException.getInnerErrorMsg();

            if (violinException.isShowStackTrace()) {
                jObj.addProperty("stackTrace", Log.getStackTraceString(violinException.getRootException()));
            }
            jObj.addProperty("message", errorMsg);
            jObj.add("deviceInfo", getDeviceInfo());

            // The JSON is built either way, but an exception already marked as logged is neither
            // written to Logcat nor uploaded again.
            if (!violinException.isErrorLogged()) {
                Log.e(errorLogger, errorMsg);
                violinException.setErrorLogged(true);
                violinException.printStackTrace();
                if (isReleaseMode()) {
                    new SaveLogTask().execute(jObj);
                }
            }
            if (violinException.isShowErrorToUser()) {
                displayError(errorMsg);
                // Cleared after display so that handling the same exception again does not reopen
                // the dialog.
                violinException.setShowErrorToUser(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built, configured and shown on the UI thread, so this can be called from the
     * background. Any exception while showing it is swallowed.
     */
    private void displayError(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built inside the UI-thread runnable because dialogs must be created and
                    // shown on the main thread.
                    final AlertDialog alertDialog = new AlertDialog.Builder(FennoMexBaseActivity.this, R.style.MyDialog).create();
                    alertDialog.setTitle("Alert");
                    alertDialog.setMessage(msg);
                    // The button's listener does nothing; pressing it just closes the dialog.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.stat_notify_error);
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Errors reported from the engine side go through the same path as local ones, with "backend"
     * as the location text.
     */
    public void sendErrorToClient(ViolinException violinException) {
        logError(TAG, violinException, "backend");
    }

    /**
     * Called by loadCapturePreferences to receive the microphone sample rate, so implementations
     * must return a usable instance.
     */
    public abstract VConfig getVConfig();

    public SharedPreferencesHelper getSharedPreferencesHelper() {
        return sharedPreferencesHelper;
    }

    /**
     * Package version data and device identifiers feed every log record. If the package lookup
     * fails, the version code stays 0 and the version name stays the initial value, and the record
     * is still built.
     */
    protected JsonObject getDeviceInfo() throws Exception {
        String packageName = this.getPackageName();
        String deviceUser = "";
        int versionCode = 0;
        String versionName = "";

        try {
            PackageInfo pInfo;
            pInfo = this.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        ContentResolver cr = this.getContentResolver();
        // Reads the user-visible device name from the system settings table. A null or zero-length
        // value falls back to deviceUser.
        String deviceName = Settings.System.getString(cr, "device_name");
        if (null == deviceName || 0 == deviceName.length()) {
            deviceName = deviceUser;
        }

        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("fennoMexVersionCode", versionCode);
        deviceInfo.addProperty("fennoMexVersionName", versionName);
        deviceInfo.addProperty("androidVersion", Build.VERSION.RELEASE);
        deviceInfo.addProperty("device", Build.DEVICE);
        deviceInfo.addProperty("deviceName", deviceName);
        deviceInfo.addProperty("model", Build.MODEL);
        deviceInfo.addProperty("display", Build.DISPLAY);
        deviceInfo.addProperty("brand", Build.BRAND);
        deviceInfo.addProperty("manufacturer", Build.MANUFACTURER);

        Log.i(TAG, "deviceInfo: " + deviceInfo);
        return deviceInfo;
    }

    /**
     * Lazily creates one shared fade animation and returns it to every caller. It fades from
     * transparent to opaque over 1000 ms after a 20 ms offset, then reverses, forever, so a view
     * using it blinks continuously. Because the instance is shared, starting or cancelling it
     * affects every view it is attached to.
     */
    public static Animation getAnimation() {
        if (anim == null) {
            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000); //You can manage the blinking time with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
        }
        return anim;
    }

    /**
     * Request codes for startActivityForResult exchanges between the app's screens. Each constant
     * wraps a distinct int, and forCode maps a received code back to its constant.
     */
    public enum ActivityReturnCode {

        Capture(220),
        CaptureSettings(221),
        RateThisApp(222),
        ContactAdmin(224),
        CaptureStartFileEdit(225),
        ListWesternTimeSignature(241),
        ListWesternClef(242),
        ListHindustaniRaga(243),
        ListHindustaniTala(244),
        ListCarnaticRaga(245),
        ListCarnaticJati(246),
        ListCarnaticTala(247),
        ChooseMediaForCapture(248);

        private int value;

        ActivityReturnCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over all constants. A code with no constant, for example 223, returns
         * null, so callers must check the result before using it.
         */
        public static ActivityReturnCode forCode(int stateCode) {
            for (ActivityReturnCode returnCode : values()) {
                if (returnCode.getValue() == stateCode) {
                    return returnCode;
                }
            }
            return null;
        }
    }

    /**
     * Its name is sent as the logType field: info from logInfo, infoUpdate from updateLogInfo,
     * error from logError.
     */
    private enum LogType {

        info,
        infoUpdate,
        error

    }

    /**
     * Its name is sent as the appType field of every log record.
     */
    protected enum AppType {
        tuner,
        capture,
        sheetMusic
    }

    //Navigation Drawer implementation methods
    public void onNavigationDrawerItemSelected(String itemId) {
        // Exact, case-sensitive string matches. An unknown item id does nothing. Two different
        // items open the same package.
        if (itemId.compareTo("Tuner") == 0) {
            startNewActivity(this, "com.fennomex.tuner");
        } else if (itemId.compareTo("SheetMusic") == 0) {
            startNewActivity(this, "com.fennomex");
        } else if (itemId.compareTo("Capture") == 0) {
            startNewActivity(this, "com.fennomex.capture");
        } else if (itemId.compareTo("Violin Basics") == 0) {
            startNewActivity(this, "com.fennomex");
        } else if (itemId.compareTo("Send Email") == 0) {
            sendEmail("admin@app-vendor.example", "App user...", "", this);
        }
    }

    /**
     * Launches the installed app's launcher activity. If the package has no launch intent, for
     * example because it is not installed, it opens that package's store page instead. Both
     * intents carry NEW_TASK because the context passed in need not be an activity.
     */
    public static void startNewActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // We found the activity, now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Bring user to the market
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * The message body is parsed as HTML before it is attached. The chooser lets the user pick
     * which mail app sends it.
     */
    public static void sendEmail(String email, String subject, String msg, Activity a) {
        Intent email_intent = new Intent(android.content.Intent.ACTION_SEND);
        email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        email_intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{email});
        email_intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg));
        email_intent.setType("text/html");
        a.startActivity(Intent.createChooser(email_intent, "Choose email account"));
    }

    /**
     * The dialog cannot be cancelled by back or outside touches, so only the OK button dismisses
     * it.
     */
    public static void onAbout(Activity a, String msg) {
        new AlertDialog.Builder(a, R.style.MyDialog)
                .setTitle(R.string.about_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_ok_button, null)
                .setCancelable(false)
                .show();
    }

    public void setTunerMeter(TunerMeter tunerMeter) {
        this.tunerMeter = tunerMeter;
    }

    /**
     * Shows the dialog only on the first call in the process and only while the stored preference
     * still allows it. It returns true only when the dialog is actually shown. Every call after
     * the first returns false without checking preferences.
     */
    protected boolean showOtherInstrumentsDialog() {
        final FennoMexBaseActivity activity = this;
        if (!showOtherInstrumentsAvailableDialogWhenGeneric)
            return false;
        // Cleared before the preference check, so even when the preference suppresses the dialog
        // it is not considered again in this process.
        showOtherInstrumentsAvailableDialogWhenGeneric = false;
        boolean hasShownDialog = false;
        if (getSharedPreferencesHelper().getTunerShowOtherInstrumentsDialog()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialog);
            builder.setTitle(R.string.doYouKnowHeader);
            String part1 = getResources().getString(R.string.otherInstrumentsSupported1);
            String part2 = getResources().getString(R.string.otherInstrumentsSupported2);
            String part3 = getResources().getString(R.string.otherInstrumentsSupported3);
            Spannable wordToSpan = new SpannableStringBuilder(part1 + " " + part2 + "\r\n \r\n" + part3);

            // The span starts right where part1 ends and gives that range the untuned colour.
            wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.untuned_color)), part1.length(), // start
                    part1.length() + part2.length(), // end
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            builder.setMessage(wordToSpan);
            LayoutInflater inflater = LayoutInflater.from(activity);
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.info_dialog, null, false);
            builder.setView(dialogView);

            // Saving the opt-out on the positive button covers the case where the box is checked
            // as the dialog closes.
            builder.setPositiveButton(R.string.alert_got_it_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CheckBox dontShow = dialogView.findViewById(R.id.skip_this_popup);
                    if (dontShow.isChecked())
                        getSharedPreferencesHelper().setTunerShowOtherInstrumentsDialog(false);
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            ((CheckBox) dialogView.findViewById(R.id.skip_this_popup)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked)
                        getSharedPreferencesHelper().setTunerShowOtherInstrumentsDialog(false);
                }
            });

            hasShownDialog = true;
        }
        return hasShownDialog;
    }

    /**
     * Posts a log record to logMsgUri off the main thread. Only the first argument is sent.
     * Network and parse failures are logged or ignored rather than rethrown, so logging never
     * crashes the app.
     */
    private class SaveLogTask extends AsyncTask<JsonObject, Void, String> {

        @Override
        protected String doInBackground(JsonObject... tasks) {
            try {
                // A null response is tolerated; only a non-null reply is written to Logcat.
                JsonObject resultJson = HttpClient.sendHttpPost(logMsgUri, tasks[0]);
                if (null != resultJson) {
                    Log.v(TAG, "SaveLogTask response: " + resultJson);
                }
            } catch (UnknownHostException e) {
                Log.i(TAG, "UnknownHostException. No network available for sending log info to server." + e.getMessage());
            } catch (NetworkOnMainThreadException e) {
                Log.i(TAG, "NetworkOnMainThreadException. No network available for sending log info to server." + e.getMessage());
            } catch (JsonSyntaxException e) {
                // a malformed response is ignored
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "Exception while sending log info to server." + e.getMessage());
            }
            // The result has no meaning; onPostExecute ignores it.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Copies stored user preferences into the MusicStyleHandler and CaptureConfig singletons and
     * the activity's VConfig. The instrument music style is applied first because the default
     * octave, clef, time signature, raga, tala and jati all come from the handler after that
     * update. Raga and tala ids of -1, and null jati or Carnatic tala ids, mean nothing is stored,
     * so defaults are used instead.
     */
    protected void loadCapturePreferences() throws Exception {

        MusicStyleHandler musicStyleHandler = MusicStyleHandler.getInstance();
        CaptureConfig captureConfig = CaptureConfig.getInstance();

        InstrumentMusicStyle instrumentMusicStyle = getSharedPreferencesHelper().getInstrumentMusicStyle();
        // Must come before the lookups below, which read defaults and lists from the style that is
        // now current.
        musicStyleHandler.updateMusicStyle(instrumentMusicStyle);

        int defaultOctave = instrumentMusicStyle.getDefaultOctave();
        // The style's default octave is used only when no octave has been saved.
        captureConfig.setDefaultOctave(getSharedPreferencesHelper().getDefaultOctave(defaultOctave));

        int microphoneSampleRate = getSharedPreferencesHelper().getMicrophoneSampleRate();
        VConfig vConfig = getVConfig();
        vConfig.setSampleRate(microphoneSampleRate);
        captureConfig.setTempo(getSharedPreferencesHelper().getTempo());
        captureConfig.setAutoDetectTempo(getSharedPreferencesHelper().getAutoDetectTempo());
        captureConfig.setAudioSrc(getSharedPreferencesHelper().getAudioSrc());

        Clef defaultClef  = musicStyleHandler.getWesternMusicStyle().getDefaultClef();
        int defaultClefId = null != defaultClef ? defaultClef.getId() : 0;
        int clefId = getSharedPreferencesHelper().getWesternClef(defaultClefId);
        // A stored clef id past the end of the current style's clef list falls back to index 0.
        // Example: stored id 5 with 3 clefs gives 0.
        if(clefId >= musicStyleHandler.getWesternMusicStyle().getClefs().size()) {
            clefId = 0;
        }
        captureConfig.setClef(musicStyleHandler.getWesternMusicStyle().getClef(clefId));

        TimeSignatureUI defaultTSign  = musicStyleHandler.getWesternMusicStyle().getDefaultTimeSignature();
        int defaultTSignId = null != defaultTSign ? defaultTSign.getId() : 0;
        int tSignId = getSharedPreferencesHelper().getWesternTimeSignature(defaultTSignId);
        captureConfig.setWesternTimeSignatureUI(musicStyleHandler.getWesternMusicStyle().getTimeSignature(tSignId));

        int ragaId = getSharedPreferencesHelper().getHindustaniRaga();
        // When no raga is saved, the default raga is written back to preferences, so later loads
        // take the else branch.
        if(ragaId == -1) {
            HindustaniRaga defaultRaga = (HindustaniRaga)musicStyleHandler.getHindustaniMusicStyle().getDefaultRaga();
            getSharedPreferencesHelper().setHindustaniRaga(defaultRaga);
            captureConfig.setHindustaniRaga(defaultRaga);
        } else {
            captureConfig.setHindustaniRaga((HindustaniRaga)musicStyleHandler.getHindustaniMusicStyle().getRaga(ragaId));
        }

        int taalId = getSharedPreferencesHelper().getHindustaniTala();
        // Unlike the raga, a default tala is not written back, so it is looked up again on every
        // load until one is saved.
        if(taalId == -1) {
            captureConfig.setHindustaniTala(musicStyleHandler.getHindustaniMusicStyle().getDefaultTala());
        } else {
            captureConfig.setHindustaniTala(musicStyleHandler.getHindustaniMusicStyle().getTala(taalId));
        }

        ragaId = getSharedPreferencesHelper().getCarnaticRaga();
        if(ragaId == -1) {
            CarnaticRaga defaultRaga = (CarnaticRaga)musicStyleHandler.getCarnaticMusicStyle().getDefaultRaga();
            getSharedPreferencesHelper().setCarnaticRaga(defaultRaga);
            captureConfig.setCarnaticRaga(defaultRaga);
        } else {
            captureConfig.setCarnaticRaga((CarnaticRaga)musicStyleHandler.getCarnaticMusicStyle().getRaga(ragaId));
        }
        String jatiId = getSharedPreferencesHelper().getCarnaticJati();
        // Carnatic jati and tala ids are strings, with null as the "not saved" marker instead of
        // -1.
        if(jatiId == null) {
            captureConfig.setCarnaticJati(musicStyleHandler.getCarnaticMusicStyle().getDefaultJati());
        } else {
            captureConfig.setCarnaticJati(musicStyleHandler.getCarnaticMusicStyle().getJati(jatiId));
        }
        String talaId = getSharedPreferencesHelper().getCarnaticTala();
        if(talaId == null) {
            captureConfig.setCarnaticTala(musicStyleHandler.getCarnaticMusicStyle().getDefaultTala());
        } else {
            captureConfig.setCarnaticTala(musicStyleHandler.getCarnaticMusicStyle().getTala(talaId));
        }
        captureConfig.setSensitivity(getSharedPreferencesHelper().getCaptureUserLevel());
        captureConfig.setEnableAnalysis(getSharedPreferencesHelper().getLogData());
    }

    /**
     * Empty hook that subclasses override to react when the instrument music style changes. The
     * base class does nothing.
     */
    protected void onMusicStyleChanged(InstrumentMusicStyle instrumentMusicStyle) {}

}

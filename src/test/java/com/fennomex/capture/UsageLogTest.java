/*
 * Checks what the app sends to a log server in a release build, using a LogServer stub started
 * before each test on the port from FennoMexBaseActivity.baseUrl and stopped after it. Tests run a
 * capture or a failing capture, then use entry to poll the server's stored JSON strings until one
 * with the wanted logType appears. While it waits, entry idles the main looper so work queued on
 * the main thread can continue. The second test also reports an engine error from a worker thread
 * and checks the alert text. It then sets the debuggable flag and checks that no info entry
 * arrives.
 */
package com.fennomex.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.stubs.LogServer;
import com.fennomex.vengine.datatype.ViolinException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a release build the capture's usage log and the app's errors reach the log server. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {
    /**
     * A new stub for each test, so entries from one test never show up in another.
     */
    private LogServer server;

    @Before
    public void startServer() throws Exception {
        // the pom points fennomex.baseUrl at a loopback port
        server = new LogServer(URI.create(FennoMexBaseActivity.baseUrl).getPort());
    }

    @After
    public void stopServer() {
        // Stopping frees the fixed port for the server the next test starts.
        server.stop();
    }

    @Test
    public void fileCaptureSendsItsInfoAndThenItsUpdate() throws Exception {
        CaptureActivityTest.captureSampleSong("c4-d4-e4-f4-g4.wav", null, false);
        // Each call waits up to 60 s for its entry, so a capture that logs nothing fails inside
        // entry.
        JsonObject info = entry("info"), update = entry("infoUpdate");
        assertEquals("capture", update.get("appType").getAsString());
        // The update carries the same createDate as its info entry, which ties the two together.
        assertEquals(info.get("createDate"), update.get("createDate"));
        assertEquals(53, info.getAsJsonObject("deviceInfo").get("fennoMexVersionCode").getAsInt());
    }

    @Test
    public void unreadableFileSendsAnErrorAndDebuggableBuildSendsNothing() throws Exception {
        // Storage permissions are granted before the start screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartCaptureActivity start = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        // Runs whatever the start screen posted while it was set up.
        shadowOf(Looper.getMainLooper()).idle();
        Uri song = CaptureActivityTest.mediaItem("a4-b4-cs5.wav");
        try (Cursor c = start.getContentResolver().query(song, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            // Deletes the file behind the media row and keeps the row. The Uri still resolves, but
            // reading it fails. The assertion needs both a row and a successful delete.
            assertTrue(c.moveToFirst() && new File(c.getString(0)).delete());
        }
        start.findViewById(R.id.chooseMediaButton).performClick();
        ShadowActivity shadowStart = shadowOf(start);
        // Hands the picked Uri back as the result of the picker request that the button started.
        shadowStart.receiveResult(shadowStart.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(song));
        // The start screen answers the result by starting CaptureActivity for the song; building
        // that activity from its intent runs the reader setup that fails.
        Robolectric.buildActivity(CaptureActivity.class, shadowStart.getNextStartedActivityForResult().intent).setup();
        String message = entry("error").get("message").getAsString();
        assertTrue(message, message.contains("Exception while initializing reader for file <a4-b4-cs5.wav>"));

        // an engine error reported from a worker thread is shown too
        Thread worker = new Thread(() -> start.sendErrorToClient(new ViolinException("Pitch detection failed")));
        // sendErrorToClient is called off the main thread and joined, so the alert can only appear
        // through work posted to the main looper.
        worker.start();
        worker.join();
        // Runs the posted work so the alert exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pitch detection failed. Context: backend", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The flag stays set on the application info for the rest of this test.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        CaptureActivityTest.captureSampleSong("c4-d4-e4-f4-g4.wav", null, false);
        // An absence cannot be polled for, so the capture's log traffic gets a fixed half second.
        // The check then scans the raw stored strings for an info logType.
        Thread.sleep(500);
        assertTrue(server.getEntries().toString(), server.getEntries().stream().noneMatch(e -> e.contains("\"logType\":\"info\"")));
    }

    /** Waits for the first entry of that log type that the server keeps. */
    private JsonObject entry(String logType) throws Exception {
        // A 60 s deadline for the whole wait.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            for (String entry : server.getEntries()) {
                JsonObject json = JsonParser.parseString(entry).getAsJsonObject();
                // Returns the first match in the server's order, so a repeated logType always
                // yields its earliest entry.
                if (json.get("logType").getAsString().equals(logType))
                    return json;
            }
            // After the deadline this fails and prints every entry received.
            assertTrue("log entries: " + server.getEntries(), System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Runs queued main-thread tasks between polls, so work posted there can move on to
            // sending its entry.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

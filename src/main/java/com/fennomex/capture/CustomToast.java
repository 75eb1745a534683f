/*
 * Reads the current capture configs, keeps each ROWS key that has a non-empty value under its
 * label in ROWS order, and renders the result as "Label: value" lines. show and
 * showToastForTestcase put that text in a long custom toast. getViewForPrint appends the capture
 * duration, and showAsDialog further appends the processing time before showing the text in an OK
 * dialog. Each call reads the configs afresh, and any exception from reading them reaches the
 * caller.
 */
package com.fennomex.capture;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.vengine.transform.AudioAnalysis;
import com.fennomex.vengine.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Summary of the current capture settings: as a toast, as the info dialog and as the rows of the
 * printed page.
 */
class CustomToast {
    // The getCaptureConfigs keys shown, each with its label. Keys the style does not have are left out.
    private static final String[][] ROWS = {{"instrument", "Instrument"}, {"musicStyle", "Music style"},
            {"refNote", "Reference note"}, {"clef", "Clef"}, {"timeSignature", "Time signature"},
            {"Raga", "Raga"}, {"Jati", "Jati"}, {"Tala", "Tala"}, {"tempoS", "Tempo"},
            {"audioSource", "Source"}, {"fileName", "File"}};
    private final FennoMexBaseActivity activity;

    CustomToast(FennoMexBaseActivity activity) {
        this.activity = activity;
    }

    void show(int gravity) throws Exception {
        showToast(toText(getSettings()), gravity);
    }

    void showToastForTestcase(String testCaseName) throws Exception {
        // The test case name becomes the first line, and this toast always sits at the bottom.
        showToast(testCaseName + "\n" + toText(getSettings()), Gravity.BOTTOM);
    }

    void showAsDialog(long captureDurationInMs, long processingTimeInMs) throws Exception {
        JsonObject rows = getViewForPrint(captureDurationInMs);
        // Gson's JsonObject keeps insertion order, so the processing time is the last line, after
        // the duration.
        rows.addProperty(activity.getString(R.string.processing_time_label), StringUtils.formatDuration(processingTimeInMs));
        new AlertDialog.Builder(activity, R.style.MyDialog)
                .setMessage(toText(rows))
                .setPositiveButton(R.string.alert_ok_button, null)
                .show();
    }

    /**
     * The settings rows plus the captured duration, as label and non-empty text.
     */
    JsonObject getViewForPrint(long captureDurationInMs) throws Exception {
        JsonObject rows = getSettings();
        rows.addProperty(activity.getString(R.string.capture_duration_label), StringUtils.formatDuration(captureDurationInMs));
        return rows;
    }

    private JsonObject getSettings() throws Exception {
        JsonObject configs = AudioAnalysis.getCaptureConfigs(null, false);
        JsonObject rows = new JsonObject();
        for (String[] row : ROWS) {
            JsonElement value = configs.get(row[0]);
            // Null, JSON null and empty values are skipped, e.g. a style with no "Raga" value
            // shows no Raga line.
            if (value != null && !value.isJsonNull() && !value.getAsString().isEmpty()) {
                rows.addProperty(row[1], value.getAsString());
            }
        }
        return rows;
    }

    private static String toText(JsonObject rows) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, JsonElement> row : rows.entrySet()) {
            text.append(row.getKey()).append(": ").append(row.getValue().getAsString()).append('\n');
        }
        // trim drops the final newline, and an object with no rows gives an empty string.
        return text.toString().trim();
    }

    private void showToast(String text, int gravity) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(android.R.drawable.toast_frame);
        Toast toast = new Toast(activity);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        // Only the gravity changes. The x offset is 0 and the toast's own y offset is kept.
        toast.setGravity(gravity, 0, toast.getYOffset());
        toast.show();
    }
}

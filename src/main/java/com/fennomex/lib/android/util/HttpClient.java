/*
 * Offers two static network helpers for the app: a connectivity check and a JSON-over-HTTP POST.
 * sendHttpPost opens the connection, writes the request body, reads the whole reply as text and
 * turns it into a JsonObject only when it looks like one.
 */
package com.fennomex.lib.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    private static final String TAG = "HttpClient";

    /**
     * Quick check for network connectivity
     *
     */
    public static boolean hasNetworkAccess(Context appContext) {
        ConnectivityManager cm = (ConnectivityManager)appContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as available, and reports false when there is
        // no active network at all.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static JsonObject sendHttpPost(String url, JsonObject data) throws Exception {
        // response received from the server as a JsonObject or whatever is required!
        JsonObject result = null;
        // Create URL
        URL endpoint = new URL(url);
        // http connector object to work with
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) endpoint.openConnection();

            // to write json to server, doOutput has to be set as true.
            connection.setDoOutput(true);
            // Send data
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // The body is the JSON's string form encoded as UTF-8; closing the writer before
            // reading finishes the request body.
            Writer wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            wr.write(data.toString());
            wr.close();

            // Get the server response
            InputStream stream = connection.getInputStream();
            StringBuilder builder = new StringBuilder();
            String line;
            if (stream != null) {
                // Create Buffered Reader
                reader = new BufferedReader(new InputStreamReader(stream));
                while ((line = reader.readLine()) != null) {
                    // Read the output
                    builder.append(line).append("\n");
                }
                // An empty body gives null.
                if (builder.length() == 0) {
                    return null;
                }
                String toBeParsed = builder.toString();
                Log.i(TAG, "Log response: " + toBeParsed);
                // Only a reply whose first character is '{' is parsed; anything else, such as a
                // JSON array or plain text, leaves the result null.
                if (toBeParsed.length() > 0 && toBeParsed.charAt(0) == '{'){
                    result = new JsonParser().parse(toBeParsed).getAsJsonObject();
                }
            } else {
                return null;
            }
        } finally {
            // Close the connection and the reader
            if (connection != null) {
                connection.disconnect();
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error closing stream", ioe);
                }
            }
        }
        return result;
    }
}

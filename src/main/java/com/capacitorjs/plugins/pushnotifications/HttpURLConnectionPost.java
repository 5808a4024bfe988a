/*
 * Each execute call starts its own thread, which builds the body, opens the connection, writes the
 * body and reads the status, then disconnects in finally whatever happened. Nothing is returned to
 * the caller and nothing is retried.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a rejected call's session id, as JSON {"session_id": ...}, to the push's reject URL on a
 * background thread. A failure is only logged.
 */
public class HttpURLConnectionPost {

    private static final String TAG = "HttpURLConnectionPost";

    /**
     * Returns at once, so a malformed url or an unreachable host shows up only inside the thread,
     * as a logged exception.
     */
    public void execute(String url, String sessionId) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("session_id", sessionId);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code completes the exchange, and the code is only logged,
                // so a 4xx or 5xx answer still counts as sent.
                Log.d(TAG, "Reject sent, response " + connection.getResponseCode());
            } catch (Exception e) {
                Log.e(TAG, "Failed to send reject: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}

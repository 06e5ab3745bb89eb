/*
 * Sends JSON by HTTP POST and reads answers as UTF-8 text. postData turns connection failures,
 * write failures and statuses of 400 or above into null rather than an exception, so callers must
 * check for null. An IOException can still escape while a successful body is being read. readAll
 * is shared with GetResponseForURL for draining GET answers.
 */
package com.torvirel.personalVehicleSUV.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ConnectionClass {

    /**
     * Thirty seconds, applied both to connecting and to each wait for data while reading.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * POSTs the JSON to url and returns the answer's body, or null when the server can't be reached
     * or answers an error status. isContentApi is true for the content API (CommonUtils.URL + a path).
     */
    public static String postData(String url, JSONObject json, boolean isContentApi) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            int status;
            try {
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is encoded as UTF-8 to match the charset declared in the header
                    // above.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // The status is read inside this try so that a refused connection or a timeout
                // also ends in null.
                status = connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // For example, 404 or 500 returns null without reading the error body.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            // An IOException here is not caught and reaches the caller.
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // Runs on every return path, including both null returns.
            connection.disconnect();
        }
    }

    /**
     * Behaves exactly like postData, to which it passes all three arguments.
     */
    public static String postSelfUpdate(String url, JSONObject json, boolean isContentApi) throws IOException {
        return postData(url, json, isContentApi);
    }

    /**
     * Reads in 8 KB chunks until end of stream and decodes everything at once, so a multi-byte
     * character split across two chunks stays intact. It does not close the stream: both callers
     * close it with try-with-resources.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        return body.toString("UTF-8");
    }
}

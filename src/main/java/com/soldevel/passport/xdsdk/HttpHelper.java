/*
 * Sends an HTTP request and reads the whole answer as UTF-8 text. get, post and postByte parse
 * that text into a JSONObject, while getWithString returns it as it is. All four go through
 * request, which switches to POST only when a body is given, and returns null for any non-2xx
 * status or I/O failure. toJson turns that null, or text that is not a JSON object, into the
 * fallback object.
 */
package com.soldevel.passport.xdsdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls on the caller's thread. The JSON calls never return null: a failed call or
 * an answer that is no JSON object gives {"ret":1}, which the callers read as a network error.
 */
public class HttpHelper {
    private static final String TAG = "SDK HttpHelper";
    /**
     * Used as both the connect and the read timeout, in milliseconds, so connecting and each read
     * may each wait up to 15 seconds.
     */
    private static final int TIMEOUT = 15000;

    public static JSONObject get(String url) {
        return toJson(request(url, null, null));
    }

    public static JSONObject post(String url, String post) {
        // The form string is sent as UTF-8 bytes exactly as given, so any URL-encoding of its
        // values must already be done by the caller.
        return toJson(request(url, post.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded"));
    }

    public static JSONObject postByte(String url, byte[] data) {
        return toJson(request(url, data, "application/octet-stream"));
    }

    /**
     * The body of a successful GET, or null.
     */
    public static String getWithString(String url) {
        return request(url, null, null);
    }

    private static String request(String url, byte[] body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Without a body the connection keeps its default method, GET, and writes nothing.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Integer division keeps only the status class: 200 and 299 give 2 and pass, while 304
            // gives 3 and 404 gives 4, and both of those return null.
            if (conn.getResponseCode() / 100 != 2) {
                Log.d(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Copies at most 4096 bytes per read until read reports the end of the stream.
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (IOException e) {
            Log.d(TAG, url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JSONObject toJson(String body) {
        if (body != null) {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                Log.d(TAG, "not a JSON object: " + body);
            }
        }
        JSONObject failed = new JSONObject();
        try {
            failed.put("ret", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return failed;
    }
}

/*
 * Sends a JSON body by HTTP POST to a path under one base address and returns the parsed JSON
 * answer. post runs postNow on a new thread and turns any exception into a null answer. It then
 * hands the result to the callback through a main-looper Handler, so the callback always runs on
 * the main thread. postNow writes the body as UTF-8, treats any status outside 200 to 299 as
 * failure, and reads the reply through Useful.readText.
 */
package com.easy.adri;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A tiny JSON client for one server.
 */
public class Api {
    private static final String TAG = "Api";
    private static final int TIMEOUT_MS = 15000;

    private final String mBaseUrl;

    public Api(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** Posts body to baseUrl + path off the main thread; cb gets the JSON answer, or null on failure, on the main thread. */
    public void post(final String path, final JSONObject body, final JavaHelpers.CallBackWithArg<JSONObject> cb) {
        new Thread(() -> {
            JSONObject answer = null;
            try {
                answer = postNow(path, body);
            } catch (Exception e) {
                Log.w(TAG, "POST " + path + " failed", e);
            }
            // answer is reassigned inside the try, so the lambda needs this effectively final
            // copy.
            final JSONObject result = answer;
            new Handler(Looper.getMainLooper()).post(() -> cb.call(result));
        }, "Api.post").start();
    }

    private JSONObject postNow(String path, JSONObject body) throws Exception {
        // The address is plain concatenation: no slash is added or removed between base and path.
        HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any 2xx counts as success, and a reply that is not a JSON object makes the parser
            // throw, which post turns into null.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "POST " + path + " answered " + code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(Useful.readText(in));
            }
        } finally {
            // Runs on every path, including the early null return and any exception.
            connection.disconnect();
        }
    }
}

/*
 * One HTTP call with an optional JSON body and the app token as the Authorization header.
 * callAsync runs the blocking call() on a new thread and posts the response back to the main
 * looper. RequestQueue builds its retries on that callback, and Stats and DeferredChecker receive
 * their answers through it.
 */
package io.jalvato.networking;

import android.os.Handler;
import android.os.Looper;

import io.jalvato.JalvaTo;
import io.jalvato.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * An HTTP request with a JSON body, sent off the calling thread with the app token.
 */
public class ABRequest {

    /**
     * Always invoked on the main thread, with the request itself so that a retry can resend it.
     */
    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }

    private final String method;
    private final String url;
    /**
     * Null means the request is sent with no body.
     */
    protected JSONObject param;
    /**
     * Sends after the first, counted by RequestQueue.
     */
    int retries = 0;

    public ABRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public ABRequest setParameter(Param param) {
        // Keeps the Param's own JSONObject, since toJson returns its field, so later puts on that
        // Param change this body.
        this.param = param.toJson();
        return this;
    }

    /**
     * Sends on a new thread; the callback, when given, runs on the main thread.
     */
    public void callAsync(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this background thread until the answer or a failure; call() never
                // throws.
                final ABResponse response = call();
                // Without a callback the response is dropped; nothing is posted.
                if (callback == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(ABRequest.this, response);
                    }
                });
            }
        }).start();
    }

    /**
     * Every failure, from connecting to reading, becomes ABResponse(0, null), so callers test
     * statusCode rather than catch.
     */
    private ABResponse call() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", JalvaTo.appToken);
            // Output is turned on only when there is a body to write; otherwise the method is sent
            // with no content.
            if (param != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(param.toString().getBytes("UTF-8"));
                out.close();
            }
            int statusCode = connection.getResponseCode();
            // Status 400 and up is read from the error stream, which may be null; the loop guard
            // then yields an empty body.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            Logger.d("[REQUEST] " + method + " " + url + " -> " + statusCode);
            // The body is decoded as UTF-8 whatever charset the server names.
            return new ABResponse(statusCode, body.toString("UTF-8"));
        } catch (Exception e) {
            Logger.e("[JalvaTo] Request failed: " + method + " " + url, e);
            return new ABResponse(0, null);
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Sends the tracking agent's requests to its collection server over HttpURLConnection. buildUrl
 * picks the server for a kind of request, and encode packs a body as gzip and then Base64. post,
 * get and send all go through request, which runs the call on a new thread or, when sync, on the
 * caller's thread. When a callback is given, exactly one of its methods runs per call: onSuccess
 * for any status, or onError when an exception is thrown.
 */
package com.zenratra.sdk.dataacqu.utils;

import app.tracking.SdkConfig;

import com.zenratra.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP calls of the tracking agent to its collection server.
 */
public class HttpClient {

    public static final int TIMEOUT_MILLIS = 15000;

    public interface HttpCallback {
        /** Any HTTP answer, whatever its status code. */
        void onSuccess(HttpResponse response);

        /** No answer: the request could not be sent or read. */
        void onError(HttpResponse response);
    }

    /**
     * error is set only on the onError path; statusCode is still set there if the exception came
     * while reading the body.
     */
    public static class HttpResponse {
        /** -1 when no answer came. */
        public int statusCode = -1;
        public String body = "";
        public String error;
    }

    /**
     * The endpoint of one kind of request: "V3DATA" goes to the v2 server, the others to the
     * app server (the .cn one for inland apps), e.g. ".../track/app/fid/APPID".
     */
    public static String buildUrl(String kind, String appId) {
        // For example, buildUrl("V3DATA", "a1") gives trackUrlV2 + "v3data/a1"; with a null appId,
        // no slash or id is added.
        String base = "V3DATA".equals(kind) ? SdkConfig.trackUrlV2
                : SdkConfig.getInstance().isInland ? SdkConfig.trackUrlCn : SdkConfig.trackUrl;
        return base + kind.toLowerCase(Locale.ROOT) + (appId == null ? "" : "/" + appId);
    }

    public static String buildUrl(String kind) {
        return buildUrl(kind, null);
    }

    /** Gzip, then Base64: the encoding of the uploaded data. */
    public static String encode(String text) throws IOException {
        // The gzip stream must be closed before toByteArray, because close writes the remaining
        // data and the trailer.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        return new String(Base64Encoder.encode(bytes.toByteArray()));
    }

    public static void post(String url, Map<String, String> headers, String body, boolean sync, HttpCallback callback) {
        request("POST", url, headers, body, sync, callback);
    }

    public static void get(String url, Map<String, String> headers, String body, boolean sync, HttpCallback callback) {
        // The body is never sent for a GET, because request writes it only for POST.
        request("GET", url, headers, body, sync, callback);
    }

    /** A POST when there is a body, else a GET. */
    public static void send(String url, Map<String, String> headers, String body, boolean sync, HttpCallback callback) {
        // An empty but non-null body still makes a POST.
        request(body == null ? "GET" : "POST", url, headers, body, sync, callback);
    }

    /** Runs on a new thread unless sync; the callback is called on that thread. */
    public static void request(final String method, final String url, final Map<String, String> headers,
                               final String body, boolean sync, final HttpCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpResponse();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Content-Type is set after the caller's headers, so it replaces one they
                    // pass.
                    if (body != null && "POST".equals(method)) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    response.statusCode = connection.getResponseCode();
                    // From status 400 on, getInputStream would throw, so getErrorStream is read
                    // instead; when that stream is null, the body stays empty.
                    InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                    response.body = in == null ? "" : readAll(in);
                    connection.disconnect();
                } catch (Exception e) {
                    response.error = String.valueOf(e);
                    LogUtils.d("http " + method + " " + url + " failed: " + e);
                    if (callback != null) {
                        callback.onError(response);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        };
        if (sync) {
            task.run();
        } else {
            // Each asynchronous call starts its own thread named DataAgent-http.
            new Thread(task, "DataAgent-http").start();
        }
    }

    /**
     * Reads the stream to its end and closes it. The bytes are decoded once at the end, so a
     * multi-byte character split across 4096-byte reads stays whole.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}

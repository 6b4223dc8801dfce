// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: sends requests to
// the channel backend (the loopback server stand-in under Constant.HOST) over HTTP. The backend
// answers {"code":0,"msg":..,"data":..}; code 0 is success.
package com.fenrotec.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenrotec.net.HttpRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DataManager {
    private static final String TAG = "quickgame_http";
    private static DataManager instance;

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Sends the request off the main thread (on a new thread when called from the main thread,
     * otherwise on the caller's thread, so a caller on a worker thread, such as the crash
     * reporter, returns only once it is sent) and calls onSuccess/onFailed on the main thread.
     */
    public void requestHttp(final HttpRequest<?> request) {
        Runnable send = new Runnable() {
            @Override
            public void run() {
                send(request);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(send, "quickgame-http").start();
        } else {
            send.run();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void send(final HttpRequest request) {
        int code;
        String msg;
        String data = null;
        try {
            String url = request.getUrl();
            boolean post = "POST".equals(request.getMethod());
            String body = request.getParameter();
            if (!post && !body.isEmpty()) {
                url = url + (url.contains("?") ? "&" : "?") + body;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(request.getMethod());
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            conn.disconnect();
            Log.d(TAG, request.getUrl() + " " + body + " -> " + status + " " + text);
            if (status != HttpURLConnection.HTTP_OK) {
                code = status;
                msg = "HTTP " + status + " " + text;
            } else {
                JSONObject answer = new JSONObject(text);
                code = answer.optInt("code", -1);
                msg = answer.optString("msg");
                if (code == 0) {
                    Object d = answer.opt("data");
                    data = d == null || d == JSONObject.NULL ? "" : d.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, request.getUrl() + " failed: " + e);
            code = -1;
            msg = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
        }
        final int resultCode = code;
        final String resultMsg = msg;
        final String result = data;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resultCode == 0) {
                    request.onSuccess(result);
                } else {
                    request.onFailed(resultCode, resultMsg);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

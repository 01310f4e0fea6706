/*
 * Runs each request on a shared cached thread pool and posts the result to the main looper. Every
 * request sends Accept: application/json, and only post writes a JSON body. Connecting and reading
 * each wait up to ten seconds. A status of 400 or more, or any exception such as a timeout or
 * unparsable JSON, ends in onFailure. Otherwise the answer text is parsed as one JSON object and
 * passed to onSuccess.
 */
package app.shared.network.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** HTTP GET and POST of JSON, off the main thread; the answer comes back on the main thread. */
public class ApiClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void get(String url, ApiCallback<JSONObject> callback) {
        send("GET", url, null, callback);
    }

    public static void post(String url, JSONObject body, ApiCallback<JSONObject> callback) {
        send("POST", url, body, callback);
    }

    private static void send(String method, String url, JSONObject body, ApiCallback<JSONObject> callback) {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Below 400 the body comes from the input stream, and from 400 up from the error
                // stream. The error stream can be null when the server sends no body; the text is
                // then empty.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(bytes);
                    in.close();
                }
                connection.disconnect();
                // The bytes are decoded as UTF-8, whatever charset the server names.
                String text = bytes.toString(StandardCharsets.UTF_8.name());
                if (code >= 400) {
                    MAIN.post(() -> callback.onFailure("HTTP " + code + ": " + text));
                } else {
                    JSONObject json = new JSONObject(text);
                    MAIN.post(() -> callback.onSuccess(json));
                }
            } catch (Exception e) {
                // A null exception message becomes the text "null" through String.valueOf.
                MAIN.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
            }
        });
    }
}

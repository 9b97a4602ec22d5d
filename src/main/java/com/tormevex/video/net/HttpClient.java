/*
 * Runs each GET on a cached thread pool and reads the whole body as text. It passes the body
 * through the optional parser and stores the outcome in an HttpResponse tagged with the request
 * code. The callback, if any, gets that response through a main-thread Handler. It gets onResult
 * for a status below 400, and onError for a higher status or for an exception thrown before the
 * status was read.
 */
package com.tormevex.video.net;

import android.os.Handler;
import android.os.Looper;

import com.tormevex.video.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
    /**
     * Adds a thread for each request that arrives while the others are busy.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Sends a GET off the main thread. The parser turns the body into the result, and the
     * callback, when given, hears the response on the main thread.
     */
    public static void request(final String url, final Map<String, String> headers, final int requestCode, final ResultCallback parser, final HttpResponse.HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = new HttpResponse(requestCode);
                boolean ok = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet())
                            connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    int status = connection.getResponseCode();
                    // Redirects that were not followed, the 3xx codes, count as success.
                    ok = status < 400;
                    // getErrorStream may give null, which read turns into an empty body.
                    String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
                    // The parser sees error bodies too, and with no parser the raw string is the
                    // result.
                    response.data = parser != null ? parser.parse(body) : body;
                    connection.disconnect();
                } catch (IOException e) {
                    Logger.log("HttpClient", "request " + url + " failed: " + e);
                    // The exception itself becomes the result.
                    response.data = e;
                }
                if (callback == null)
                    return;
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success)
                            callback.onResult(response);
                        else
                            callback.onError(response);
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; )
                out.write(buf, 0, n);
            // Decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

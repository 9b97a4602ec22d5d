/*
 * A Builder sets the thread count and takes the app context, from which the download folder is
 * found. add gives each request a rising id and hands it to the pool as a Task, and queued Tasks
 * are ordered by priority. A Task picks its target file, then repeats download until a try
 * succeeds, the retries run out or its sleep is interrupted. Every listener call goes through
 * post, which runs it on the main thread and drops it when the request has no listener.
 */
package com.tormevex.video.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormevex.video.util.Logger;
import com.tormevex.video.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP into the app's download folder, a pool of threads at a time, higher
 * priority first. Each request is retried as it asks, and its listener hears start, progress,
 * success with the file's path, or failure with the last HTTP status (0 when none came).
 */
public class DownloadManager {
    private final File downloadDir;
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1, so an id never equals the -1 that add returns for a refused request.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    private DownloadManager(Builder builder) {
        downloadDir = builder.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // A fixed-size pool over an unbounded priority queue: a Task waits only while all threads
        // are busy, and compareTo then decides which waiting Task runs next.
        executor = new ThreadPoolExecutor(builder.threadPoolSize, builder.threadPoolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /**
     * Queues the request and returns its id, or -1 when it has no URL.
     */
    public int add(DownloadRequest request) {
        if (TextUtils.isEmpty(request.url))
            return -1;
        int id = nextId.getAndIncrement();
        executor.execute(new Task(id, request));
        return id;
    }

    private class Task implements Runnable, Comparable<Task> {
        private final int id;
        private final DownloadRequest request;
        /**
         * Each try sets this before checking the code. It stays 0 if no response ever came, and a
         * later try that fails before answering leaves the earlier code in place.
         */
        private int status = 0;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            // Reversed, so the higher enum constant comes first: with this NORMAL and other HIGH,
            // HIGH.compareTo(NORMAL) is positive, so this Task sorts behind.
            return other.request.priority.compareTo(request.priority);
        }

        @Override
        public void run() {
            String name = Uri.parse(request.url).getLastPathSegment();
            // A URL with no last path segment, such as a bare host, is stored under the MD5 of the
            // URL. Two URLs with the same last segment share one file.
            final File file = new File(downloadDir, TextUtils.isEmpty(name) ? Md5Util.md5(request.url) : name);
            // retryTime counts the tries after the first: retryTime 2 allows up to three tries.
            for (int attempt = 0; ; attempt++) {
                try {
                    download(file);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            request.listener.onSuccess(id, file.getPath());
                        }
                    });
                    return;
                } catch (IOException e) {
                    Logger.log("DownloadManager", "download " + id + " try " + attempt + " failed: " + e);
                    if (attempt >= request.retryTime) {
                        final String message = String.valueOf(e.getMessage());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.listener.onFailure(id, status, message);
                            }
                        });
                        return;
                    }
                    try {
                        // Waits on the pool thread, which stays busy until the next try.
                        Thread.sleep(request.retryIntervalMillis);
                    } catch (InterruptedException interrupted) {
                        // An interrupt ends the task without telling the listener.
                        return;
                    }
                }
            }
        }

        private void download(File file) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + status);
                // -1 when the server gives no length, and the listener gets that as the total.
                final long total = connection.getContentLengthLong();
                post(new Runnable() {
                    @Override
                    public void run() {
                        request.listener.onStart(id, total);
                    }
                });
                file.getParentFile().mkdirs();
                long done = 0;
                long lastProgress = System.currentTimeMillis();
                // A new FileOutputStream truncates the file, so each retry writes from the first
                // byte.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // At most one report per interval, timed from the start of the try. A
                        // download quicker than the interval reports no progress, and the last
                        // bytes may go unreported before onSuccess.
                        if (System.currentTimeMillis() - lastProgress >= request.progressIntervalMillis) {
                            lastProgress = System.currentTimeMillis();
                            final long doneNow = done;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    request.listener.onProgress(id, doneNow, total);
                                }
                            });
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void post(Runnable callback) {
            if (request.listener != null)
                mainHandler.post(callback);
        }
    }

    public static class Builder {
        private Context context;
        private int threadPoolSize = 1;

        public Builder context(Context context) {
            // Only the application context is kept, so the manager holds no activity. The context
            // must be set before build, since the constructor reads it.
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}

/*
 * The Builder gathers the settings, and build copies them into final fields that DownloadManager's
 * tasks read directly. The defaults are no retry, no wait, progress each second and NORMAL
 * priority.
 */
package com.tormevex.video.downloader;

import java.util.concurrent.TimeUnit;

/**
 * One file to download: where from, who hears of it, how often a failed try is retried and how
 * long after, how often progress is told, and its priority.
 */
public class DownloadRequest {
    final String url;
    final DownloadListener listener;
    /**
     * The number of tries after the first, so 0 means a single try.
     */
    final int retryTime;
    final long retryIntervalMillis;
    final long progressIntervalMillis;
    /**
     * DownloadManager's tasks compare this, with the higher constant first.
     */
    final Priority priority;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        listener = builder.listener;
        retryTime = builder.retryTime;
        retryIntervalMillis = builder.retryIntervalMillis;
        progressIntervalMillis = builder.progressIntervalMillis;
        priority = builder.priority;
    }

    public static class Builder {
        private String url;
        private DownloadListener listener;
        private int retryTime = 0;
        private long retryIntervalMillis = 0;
        private long progressIntervalMillis = 1000;
        private Priority priority = Priority.NORMAL;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder downloadListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            // toMillis truncates: 500 microseconds becomes 0.
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Nothing is checked here: DownloadManager.add refuses a request with no URL, and one with
         * no listener downloads without callbacks.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}

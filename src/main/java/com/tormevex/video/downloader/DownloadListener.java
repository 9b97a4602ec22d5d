package com.tormevex.video.downloader;

/**
 * Hears a download's course on the main thread.
 */
public interface DownloadListener {
    void onStart(int downloadId, long totalBytes);

    void onProgress(int downloadId, long downBytes, long totalBytes);

    void onSuccess(int downloadId, String filePath);

    void onFailure(int downloadId, int statusCode, String errMsg);

    void onCancel(int downloadId);
}

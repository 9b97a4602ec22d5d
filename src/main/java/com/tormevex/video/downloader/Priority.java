package com.tormevex.video.downloader;

/**
 * Which waiting download starts first.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}

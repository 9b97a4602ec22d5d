package com.tormevex.video;

/**
 * Holds the video ad listener that the SDK's caller hands in.
 */
public class SdkHolder {
    private static final SdkHolder instance = new SdkHolder();
    private VideoAdListener listener;

    public static SdkHolder getInstance() {
        return instance;
    }

    public VideoAdListener getListener() {
        return listener;
    }

    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }
}

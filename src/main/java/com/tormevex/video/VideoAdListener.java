package com.tormevex.video;

/**
 * What the SDK's caller hears of a video ad.
 */
public interface VideoAdListener {
    void onVideoAdPlayFailed(String msg);

    void onVideoAdPlayComplete();

    void onVideoAdClose();

    void onVideoAdPlayProgress(int progress, int duration);
}

/*
 * Stand-in for the game's native library (libcocos2dcpp, not here): a Robolectric shadow of
 * CommonFunction's static native callbacks. Each call is recorded with its arguments and printed,
 * so a run shows what the game was told.
 */
package com.dorsatro.gameengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Under Robolectric, each native callback of CommonFunction becomes a call to tell. That call
 * appends one text per callback to told, in the order the calls arrive, and told is shared by
 * every thread and never cleared in this class.
 */
@Implements(CommonFunction.class)
public class ShadowCommonFunction {
    public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    private static void tell(String call) {
        told.add(call);
        System.out.println("game told: " + call);
    }

    @Implementation
    protected static void onAdsInterstitialStarted() {
        tell("onAdsInterstitialStarted");
    }

    @Implementation
    protected static void onAdsInterstitialReward() {
        tell("onAdsInterstitialReward");
    }

    @Implementation
    protected static void onAdsInterstitialClosed() {
        tell("onAdsInterstitialClosed");
    }

    @Implementation
    protected static void onAdsVideoReady() {
        tell("onAdsVideoReady");
    }

    @Implementation
    protected static void onAdsVideoStarted() {
        tell("onAdsVideoStarted");
    }

    @Implementation
    protected static void onAdsVideoReward() {
        tell("onAdsVideoReward");
    }

    @Implementation
    protected static void onAdsVideoClosed() {
        tell("onAdsVideoClosed");
    }

    @Implementation
    protected static void onAdsVideoFailed() {
        tell("onAdsVideoFailed");
    }

    @Implementation
    protected static void onAdsInterstitialReady() {
        tell("onAdsInterstitialReady");
    }

    @Implementation
    protected static void onAdsInterstitialFailed() {
        tell("onAdsInterstitialFailed");
    }

    @Implementation
    protected static void onCommonCallback(String key, String value) {
        tell("onCommonCallback(" + key + ", " + value + ")");
    }

    @Implementation
    protected static void onDownloadProgressCallback(long recvBytes, long totalBytes, long remainTime, float progress) {
        // A call with 512, 1024, 3 and 0.5f is recorded as "onDownloadProgressCallback(512, 1024,
        // 3, 0.5)".
        tell("onDownloadProgressCallback(" + recvBytes + ", " + totalBytes + ", " + remainTime + ", " + progress + ")");
    }

    @Implementation
    protected static void onDownloadStateChangedCallback(int state) {
        tell("onDownloadStateChangedCallback(" + state + ")");
    }
}

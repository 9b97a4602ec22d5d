/*
 * Stand-in for a Mintegral full-screen video unit (interstitial or reward video): every load
 * succeeds, and a loaded unit shows, plays to the end and closes. A show takes the loaded ad, so
 * the unit must load again before its next show. Answers come on the main thread.
 */
package com.mintegral.msdk.out;

import android.app.Activity;

public class MTGVideoHandler {
    public interface VideoListener {
        void onVideoLoadSuccess(String unitId);

        void onVideoLoadFail(String error);

        void onAdShow();

        void onShowFail(String error);

        void onAdClose(boolean isCompleteView);
    }

    private final String unitId;
    private VideoListener listener;
    private boolean ready = false;

    public MTGVideoHandler(Activity activity, String placementId, String unitId) {
        this.unitId = unitId;
    }

    public void setVideoListener(VideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        MIntegralSDK.handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null)
                    listener.onVideoLoadSuccess(unitId);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        final boolean loaded = ready;
        ready = false;
        MIntegralSDK.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (!loaded) {
                    listener.onShowFail("not loaded");
                    return;
                }
                listener.onAdShow();
                listener.onAdClose(true);
            }
        });
    }
}

/*
 * The game calls init once with its app id and key, then creates banners and the two video units,
 * checks readiness, and shows or hides them. Every call but getInstance and init does nothing, or
 * answers false, before init has run. Most calls also do nothing when no activity is current.
 * Banner work is posted to the UI thread, while the video units are made, loaded and shown on the
 * calling thread. Each VideoListener belongs to one handler field and reloads that field's handler
 * on close, so one unit keeps serving ads.
 */
package com.dorsatro.gameengine;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dorsatro.eatworld.SmartApplication;
import com.mintegral.msdk.out.MIntegralSDK;
import com.mintegral.msdk.out.MTGBannerView;
import com.mintegral.msdk.out.MTGVideoHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that wraps the Mintegral network as AdManager wraps Yomob: banners kept by id, one
 * interstitial and one reward video unit, and every outcome told to the game through
 * CommonFunction's callbacks. Nothing happens before init.
 */
public class MintegralManager {
    private static MintegralManager instance = null;

    /**
     * This is set before the SDK answers, and onInitFail only logs, so create calls go ahead even
     * when init fails. A call made with no current activity leaves it false, so init can be tried
     * again.
     */
    private boolean initialized = false;
    /**
     * The list is only touched inside UI-thread runnables, so adds and lookups never overlap.
     * Entries are never removed, so a reused id keeps both views in the layout.
     */
    private final List<BannerAd> bannerAds = new ArrayList<>();
    private MTGVideoHandler interstitial = null;
    /**
     * Read when the interstitial closes. createInterstitial and showInterstitial both write it,
     * and the later write wins.
     */
    private boolean interstitialReward = false;
    private MTGVideoHandler rewardVideo = null;

    /**
     * Reports the outcomes of one video unit to the game, as interstitial or as reward video. A
     * closed unit loads its next ad.
     */
    private class VideoListener implements MTGVideoHandler.VideoListener {
        private final boolean isRewardVideo;

        VideoListener(boolean isRewardVideo) {
            this.isRewardVideo = isRewardVideo;
        }

        @Override
        public void onVideoLoadSuccess(String unitId) {
            Log.i("AdsMintegral", "onVideoLoadSuccess " + unitId);
            if (isRewardVideo)
                CommonFunction.onAdsVideoReady();
            else
                CommonFunction.onAdsInterstitialReady();
        }

        @Override
        public void onVideoLoadFail(String error) {
            Log.i("AdsMintegral", "onVideoLoadFail " + error);
        }

        @Override
        public void onAdShow() {
            if (isRewardVideo)
                CommonFunction.onAdsVideoStarted();
            else
                CommonFunction.onAdsInterstitialStarted();
        }

        @Override
        public void onShowFail(String error) {
            Log.i("AdsMintegral", "onShowFail " + error);
            if (isRewardVideo)
                CommonFunction.onAdsVideoFailed();
            else
                CommonFunction.onAdsInterstitialFailed();
        }

        @Override
        public void onAdClose(boolean isCompleteView) {
            // A reward video grants the reward only when the ad was watched to the end, and the
            // reward is reported before the close.
            if (isRewardVideo) {
                if (isCompleteView)
                    CommonFunction.onAdsVideoReward();
                CommonFunction.onAdsVideoClosed();
                // Reloads whichever handler the field holds now, which is a newer one if
                // createVideo has run again since this listener's handler was made.
                rewardVideo.load();
            } else {
                // The interstitial ignores isCompleteView: whether it rewards depends only on the
                // flag from the last create or show call.
                if (interstitialReward)
                    CommonFunction.onAdsInterstitialReward();
                CommonFunction.onAdsInterstitialClosed();
                interstitial.load();
            }
        }
    }

    /**
     * Placed in screen px like AdManager's Yomob banners: the game gives the centre in its own
     * coordinates, y from the bottom, and the size in dp.
     */
    private class BannerAd implements MTGBannerView.BannerAdListener {
        private final int bannerId;
        private final MTGBannerView view;

        BannerAd(Activity act, int bannerId, String unitId, float posX, float posY, float width, float height, float actW, float actH, float scrW, float scrH) {
            this.bannerId = bannerId;
            float pxW = DisplayUtils.dpToPx(act, (int) width);
            float pxH = DisplayUtils.dpToPx(act, (int) height);
            // Tall screens (height over width at least 1.5) fit the banner by width, others by
            // height, and both sides share one scale, so the aspect ratio stays. Because pxW
            // cancels out, w = 2 * width / actW * scrW whatever the density: width 320, actW 640
            // and scrW 1080 give scale 1080 / pxW and w = 1080.
            float scale = (scrH / scrW) < 1.5f ? 2 * height / actH * scrH / pxH : 2 * width / actW * scrW / pxW;
            int w = (int) (pxW * scale);
            int h = (int) (pxH * scale);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.LEFT);
            // The centre x is mapped to screen px, less half the width: posX 320 of actW 640 on
            // scrW 1080 with w 1080 gives a left margin of 0.
            params.leftMargin = (int) (posX / actW * scrW) - w / 2;
            // Game y counts up from the bottom, so it is flipped into a distance from the top
            // before half the height is taken off.
            params.topMargin = (int) (scrH - h / 2 - posY / actH * scrH);

            view = new MTGBannerView(act);
            view.init(unitId);
            view.setBannerAdListener(this);
            view.setVisibility(View.GONE);
            // Placed in the layout SmartApplication keeps, at the margins worked out above; the ad
            // loads at once but stays hidden until showBanner.
            SmartApplication.getInstance().getLayout().addView(view, params);
            view.load();
        }

        @Override
        public void onLoadSuccessed() {
            Log.i("AdsMintegralBanner", "onLoadSuccessed " + bannerId);
        }

        @Override
        public void onLoadFailed(String msg) {
            Log.i("AdsMintegralBanner", "onLoadFailed " + bannerId + " " + msg);
        }
    }

    public static synchronized MintegralManager getInstance() {
        if (null == instance) {
            instance = new MintegralManager();
        }
        return instance;
    }

    private MintegralManager() {}

    /**
     * Shares the instance lock with getInstance, so two threads can't both pass the initialized
     * check.
     */
    public synchronized void init(String appId, String apkKey) {
        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (initialized || act == null)
            return;
        initialized = true;

        MIntegralSDK.init(act, appId, apkKey, new MIntegralSDK.InitListener() {
            @Override
            public void onInitSuccess() {
                Log.i("AdsMintegral", "init onSuccess");
            }

            @Override
            public void onInitFail(String error) {
                Log.i("AdsMintegral", "init onFailure " + error);
            }
        });
    }

    /**
     * Banners are made and looked up on the UI thread, in the order the calls come.
     */
    public void createBanner(final int bannerId, final String unitId, final float posX, final float posY, final float width, final float height, final float actW, final float actH, final float scrW, final float scrH) {
        // The activity is read now and captured, so the banner is built on it even if another
        // activity becomes current before the runnable runs.
        final Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (!initialized || act == null)
            return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runnables posted to the UI thread run in order, so a show or hide called after
                // createBanner finds the banner.
                bannerAds.add(new BannerAd(act, bannerId, unitId, posX, posY, width, height, actW, actH, scrW, scrH));
            }
        });
    }

    public void showBanner(int bannerId) {
        setBannerVisibility(bannerId, View.VISIBLE);
    }

    public void hideBanner(int bannerId) {
        setBannerVisibility(bannerId, View.GONE);
    }

    /**
     * With duplicate ids, only the first banner added is affected.
     */
    private void setBannerVisibility(final int bannerId, final int visibility) {
        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (!initialized || act == null)
            return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (BannerAd ad : bannerAds) {
                    if (ad.bannerId == bannerId) {
                        ad.view.setVisibility(visibility);
                        break;
                    }
                }
            }
        });
    }

    public void createInterstitial(String placementId, String unitId, boolean reward) {
        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (!initialized || act == null)
            return;

        // Stored before loading, so a close that follows uses this flag unless showInterstitial
        // replaces it.
        interstitialReward = reward;
        // Replaces any earlier unit; only the newest one is checked for readiness or shown.
        interstitial = new MTGVideoHandler(act, placementId, unitId);
        interstitial.setVideoListener(new VideoListener(false));
        interstitial.load();
    }

    public boolean isInterstitialReady() {
        return initialized && interstitial != null && interstitial.isReady();
    }

    /**
     * The reward flag given here replaces the one from create. A unit that is not ready reports
     * failure; with no current activity nothing is shown.
     */
    public void showInterstitial(boolean reward) {
        if (!initialized || interstitial == null || SmartApplication.getInstance().getCurrentActivity() == null)
            return;

        interstitialReward = reward;
        if (interstitial.isReady())
            interstitial.show();
        else
            CommonFunction.onAdsInterstitialFailed();
    }

    public void createVideo(String unitId) {
        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (!initialized || act == null)
            return;

        // The reward video is made with no placement id, unlike the interstitial.
        rewardVideo = new MTGVideoHandler(act, null, unitId);
        rewardVideo.setVideoListener(new VideoListener(true));
        rewardVideo.load();
    }

    public boolean isVideoReady() {
        return initialized && rewardVideo != null && rewardVideo.isReady();
    }

    public void showVideo() {
        if (!initialized || rewardVideo == null || SmartApplication.getInstance().getCurrentActivity() == null)
            return;

        if (rewardVideo.isReady())
            rewardVideo.show();
        else
            CommonFunction.onAdsVideoFailed();
    }
}

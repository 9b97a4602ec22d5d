/*
 * Wraps the TGSDK ad service as a lazily created singleton: init starts the SDK once with a
 * publisher id, the setup calls register banner, interstitial and reward video slots, and the show
 * calls display them, all returning early until init has run. The manager itself receives the
 * SDK's initialization, preload and ad-event callbacks. Those events carry only a scene string, so
 * each non-banner slot keeps a shown flag that the callbacks use to pick which CommonFunction
 * notice to send. Banners live in a list keyed by the caller's id and are touched only on the UI
 * thread. A failed preload is retried after 30 seconds.
 */
package com.dorsatro.gameengine;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.dorsatro.eatworld.SmartApplication;
import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.soulgame.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGBannerADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.soulgame.sgsdk.tgsdklib.ad.TGBannerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the three SDK callback interfaces, so one object receives the initialization result,
 * the preload results and the lifecycle events of every non-banner ad.
 */
public class AdManager implements TGSDKServiceResultCallBack, ITGADListener, ITGPreloadListener {
    private static AdManager instance = null;

    /**
     * Set once by init and never reset; every setup, show and readiness call returns early, or
     * returns false, while it is false.
     */
    private boolean initialized = false;

    /**
     * Static interstitial slot. rewardEnabled holds the flag from the latest show call and decides
     * whether closing grants a reward. shown marks this slot as the one on screen, so the shared
     * callbacks can attribute events to it.
     */
    private class InterstitialAd {
        private String adId;
        private boolean rewardEnabled;
        private boolean shown;

        InterstitialAd(String adId, boolean reward) {
            this.adId = adId;
            this.rewardEnabled = reward;
            this.shown = false;
        }

        public String getAdId() {
            return adId;
        }

        public boolean canShow() {
            return TGSDK.couldShowAd(adId);
        }

        public void markShown() {
            shown = true;
        }

        public void clearShown() {
            shown = false;
        }

        public boolean isShown() {
            return shown;
        }

        /**
         * Does nothing when no activity is current, not even a failure notice. When the SDK
         * reports the ad not ready, it reports failure at once instead of showing. Otherwise shown
         * is set before showAd, so the lifecycle callbacks can find this slot.
         */
        public void show(boolean reward) {
            rewardEnabled = reward;
            Activity act = SmartApplication.getInstance().getCurrentActivity();
            if (act != null) {
                if (canShow()) {
                    markShown();
                    TGSDK.showAd(act, adId);
                } else {
                    CommonFunction.onAdsInterstitialFailed();
                }
            }
        }

        /**
         * Called from onADClose after the ad closes; it reports a reward only when the most recent
         * show asked for one.
         */
        public void grantReward() {
            if (rewardEnabled)
                CommonFunction.onAdsInterstitialReward();
        }
    };

    /**
     * Behaves like InterstitialAd, but for the video slot; showInterstitial prefers it when both
     * slots exist and it is ready.
     */
    private class InterstitialVideoAd {
        private String adId;
        private boolean rewardEnabled;
        private boolean shown;

        InterstitialVideoAd(String adId, boolean reward) {
            this.adId = adId;
            this.rewardEnabled = reward;
            this.shown = false;
        }

        public String getAdId() {
            return adId;
        }

        public boolean canShow() {
            return TGSDK.couldShowAd(adId);
        }

        public void markShown() {
            shown = true;
        }

        public void clearShown() {
            shown = false;
        }

        public boolean isShown() {
            return shown;
        }

        public void show(boolean rewardEnabled) {
            this.rewardEnabled = rewardEnabled;
            Activity act = SmartApplication.getInstance().getCurrentActivity();
            if (act != null) {
                if (canShow()) {
                    markShown();
                    TGSDK.showAd(act, adId);
                } else {
                    CommonFunction.onAdsInterstitialFailed();
                }
            }
        }

        public void grantReward() {
            if (rewardEnabled)
                CommonFunction.onAdsInterstitialReward();
        }
    };

    /**
     * Reward video slot with no reward flag: the reward comes from the SDK award callback
     * registered in setupRewardVideo, not from closing.
     */
    private class RewardVideoAd {
        private String adId;
        private boolean shown;

        RewardVideoAd(String adId) {
            this.adId = adId;
            this.shown = false;
        }

        public String getAdId() {
            return adId;
        }

        public boolean canShow() {
            return TGSDK.couldShowAd(adId);
        }

        public void markShown() {
            shown = true;
        }

        public void clearShown() {
            shown = false;
        }

        public boolean isShown() {
            return shown;
        }

        /**
         * A not-ready ad is reported through the video-failed notice rather than the interstitial
         * one; as with the other slots, a missing activity makes this a no-op.
         */
        public void show() {
            Activity act = SmartApplication.getInstance().getCurrentActivity();
            if (act != null) {
                if (canShow()) {
                    markShown();
                    TGSDK.showAd(act, adId);
                } else {
                    CommonFunction.onAdsVideoFailed();
                }
            }
        }
    };

    /**
     * One banner placement, identified by the caller's bannerId. Its pixel rectangle is computed
     * once at construction and reused on every show.
     */
    private class BannerAd implements ITGBannerADListener {
        private String adId;
        private TGBannerType bannerType;
        private int bannerId;

        private int posX;
        private int posY;
        private int width;
        private int height;

        /**
         * posX and posY are positions in a space of actW by actH units, width and height are sizes
         * in dp, and scrW and scrH are the screen size used to map both into pixels.
         */
        BannerAd(int bannerId, String adUnitId, float posX, float posY, float width, float height, float actW, float actH, float scrW, float scrH) {
            SmartApplication application = SmartApplication.getInstance();
            this.bannerId = bannerId;
            this.adId = adUnitId;

            // The 300x250 check uses the size as passed, before any conversion; every other size
            // becomes a normal banner.
            if (width == 300 && height == 250) {
                bannerType = TGBannerType.TGBannerMediumRectangle;
            } else {
                bannerType = TGBannerType.TGBannerNormal;
            }

            float dpW = width;
            float dpH = height;

            // These assign the parameters, not the fields: from here width and height hold the
            // converted values that the scale below divides by.
            width = DisplayUtils.dpToPx(application, (int)dpW);
            height = DisplayUtils.dpToPx(application, (int)dpH);

            // Scale fixes the final size as a share of the screen along one axis. If height/width
            // is below 1.5, the final height is 2*dpH/actH*scrH; otherwise the final width is
            // 2*dpW/actW*scrW, and the other side keeps the converted aspect ratio. Example:
            // dpW=320, dpH=50, actW=720, actH=1280, scrW=1080 and scrH=1920 give a ratio of 1.78,
            // so width = 2*320/720*1080 = 960 and height is about 960*50/320 = 150.
            float scale;
            if ((scrH / scrW) < 1.5f) {
                scale = 2 * dpH / actH * scrH / height;
            } else {
                scale = 2 * dpW / actW * scrW / width;
            }

            this.height = (int)(height * scale);
            this.width = (int)(width * scale);

            // The input position is mapped to screen pixels and treated as the banner centre, so
            // half the size is subtracted on each axis; y is also mirrored against scrH. With the
            // numbers above, posX=360 and posY=40 give x = 540-480 = 60 and y = 1920-75-60 = 1785.
            this.posX = (int)(posX / actW * scrW) - this.width / 2;
            this.posY = (int)(scrH - this.height / 2  - posY / actH * scrH);

            Log.i("AdsYomobBanner", "Banner created.");
        }

        public int getBannerId() {
            return bannerId;
        }

        /**
         * Re-applies the stored config and registers this object as banner listener on every call,
         * before showing. If couldShowAd is false, the call ends silently, with no retry and no
         * failure notice.
         */
        public void show() {
            Activity act = SmartApplication.getInstance().getCurrentActivity();
            if (act != null) {
                Log.i("AdsYomobBanner", "show set config");
                TGSDK.setBannerConfig(adId, bannerType, posX, posY, width, height, 60);
                TGSDK.setBannerADListener(this);
                if (TGSDK.couldShowAd(adId)) {
                    Log.i("AdsYomobBanner", "show try to show");
                    TGSDK.showAd(act, adId);
                }
            }
        }

        public void hide() {
            Activity act = SmartApplication.getInstance().getCurrentActivity();
            if (act != null) {
                TGSDK.closeBanner(act, adId);
            }
        }

        @Override
        public void onBannerLoaded(String scene, String result) {
            Log.d("AdsYomobBanner", "onBannerLoaded " + scene + " " + result);
        }

        /**
         * Closes by the scene passed to the callback rather than by this banner's adId.
         */
        @Override
        public void onBannerFailed(String scene, String result, String error) {
            Log.d("AdsYomobBanner", "onBannerFailed " + scene + " " + result + " " + error);
            Activity act = SmartApplication.getInstance().getCurrentActivity();
            if (act != null) {
                TGSDK.closeBanner(act, scene);
            }
        }

        @Override
        public void onBannerClick(String scene, String result) {
            Log.d("AdsYomobBanner", "onBannerClick " + scene + " " + result);
        }

        @Override
        public void onBannerClose(String scene, String result) {
            Log.d("AdsYomobBanner", "onBannerClose " + scene + " " + result);
        }
    };

    /**
     * Created in init and only read or changed inside runOnUiThread runnables, so all list access
     * happens on the UI thread.
     */
    private List<BannerAd> bannerAds = null;
    /**
     * These three slots are null until the matching setup call; the callbacks below skip null
     * slots.
     */
    private InterstitialAd interstitialAd = null;
    private InterstitialVideoAd interstitialVideoAd = null;
    private RewardVideoAd rewardVideoAd = null;

    /**
     * Lazily creates the single instance; it is synchronized so that concurrent first calls share
     * one object.
     */
    public static synchronized AdManager getInstance() {
        if (null == instance) {
            instance = new AdManager();
        }
        return instance;
    }

    private AdManager() {}

    /**
     * Runs at most once. initialized is set before the activity check, so a later call returns
     * early even if no activity was current and the SDK was never started. The debug flag comes
     * from the manifest meta-data key debug_build and stays false when the package lookup fails.
     * Listeners are registered right after initialize, and then the first preload is requested.
     */
    public synchronized void init(String publisherId) {
        if (initialized)
            return;
        initialized = true;

        bannerAds = new ArrayList<>();

        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (act != null) {
            boolean debugBuild = false;
            try {
                ApplicationInfo ai = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
                debugBuild = ai.metaData.getBoolean("debug_build", false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            TGSDK.setDebugModel(debugBuild);
            TGSDK.initialize(act, publisherId, "10053", this);
            TGSDK.setADListener(this);
            preloadAd();
        }
    }

    @Override
    public void onSuccess(Object o, Map<String, String> map) {
        Log.i("AdsYomob", "TGSDK initialize onSuccess");
    }

    @Override
    public void onFailure(Object o, String s) {
        Log.i("AdsYomob", "TGSDK initialize onFailure");
    }

    public void checkInitialized() {
        if (!initialized)
            return;
    }

    /**
     * This is also the retry target of onPreloadFailed. Without a current activity the preload is
     * skipped, and no further retry is armed.
     */
    private void preloadAd() {
        if (!initialized)
            return;

        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (act != null) {
            TGSDK.preloadAd(act, this);
        }
    }

    @Override
    public void onPreloadSuccess(String result) {
        Log.i("AdsYomob", "onPreloadSuccess " + result);
    }

    @Override
    public void onPreloadFailed(String scene, String error) {
        Log.i("AdsYomob", "onPreloadFailed " + scene + " " + error);
        // Retries the whole preload once, 30 seconds later; the one-second ticks are ignored. Each
        // failure arms its own timer, so repeated failures keep retrying at 30-second intervals.
        CountDownTimer countdownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onFinish() {
                preloadAd();
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        };
        countdownTimer.start();
    }

    /**
     * Treated as the static interstitial having loaded: readiness is announced only when that slot
     * exists and the SDK confirms it can show.
     */
    @Override
    public void onCPADLoaded(String result) {
        Log.i("AdsYomob", "onCPADLoaded " + result);
        if (interstitialAd != null && TGSDK.couldShowAd(interstitialAd.getAdId())) {
            Log.i("AdsYomob", "onCPADLoaded interstitial");
            CommonFunction.onAdsInterstitialReady();
        }
    }

    /**
     * One load event can announce both the reward video and the interstitial video, each checked
     * separately against couldShowAd.
     */
    @Override
    public void onVideoADLoaded(String result) {
        if (rewardVideoAd != null && TGSDK.couldShowAd(rewardVideoAd.getAdId())) {
            Log.i("AdsYomob", "onVideoADLoaded video " + result);
            CommonFunction.onAdsVideoReady();
        }
        if (interstitialVideoAd != null && TGSDK.couldShowAd(interstitialVideoAd.getAdId())) {
            Log.i("AdsYomob", "onVideoADLoaded interstitialVideo " + result);
            CommonFunction.onAdsInterstitialReady();
        }
    }

    /**
     * The ad is chosen by shown flags in a fixed order: reward video, then interstitial video,
     * then static interstitial. If several flags are set, the first one wins. The flag stays set
     * here and is cleared on close or failure.
     */
    @Override
    public void onShowSuccess(String scene) {
        Log.i("AdsYomob", "onShowSuccess " + scene);
        if (rewardVideoAd != null && rewardVideoAd.isShown()) {
            Log.i("AdsYomob", "onShowSuccess video");
            CommonFunction.onAdsVideoStarted();
        } else if (interstitialVideoAd != null && interstitialVideoAd.isShown()) {
            Log.i("AdsYomob", "onShowSuccess interstitialVideo");
            CommonFunction.onAdsInterstitialStarted();
        } else if (interstitialAd != null && interstitialAd.isShown()) {
            Log.i("AdsYomob", "onShowSuccess interstitial");
            CommonFunction.onAdsInterstitialStarted();
        }
    }

    /**
     * Clears the matched slot's flag, so a later close or success event is not attributed to it,
     * then reports a failure of that kind.
     */
    @Override
    public void onShowFailed(String scene, String error) {
        Log.i("AdsYomob", "onShowFailed " + scene + " " + error);
        if (rewardVideoAd != null && rewardVideoAd.isShown()) {
            Log.i("AdsYomob", "onShowFailed video");
            rewardVideoAd.clearShown();
            CommonFunction.onAdsVideoFailed();
        } else if (interstitialVideoAd != null && interstitialVideoAd.isShown()) {
            Log.i("AdsYomob", "onShowFailed interstitialVideo");
            interstitialVideoAd.clearShown();
            CommonFunction.onAdsInterstitialFailed();
        } else if (interstitialAd != null && interstitialAd.isShown()) {
            Log.i("AdsYomob", "onShowFailed interstitial");
            interstitialAd.clearShown();
            CommonFunction.onAdsInterstitialFailed();
        }
    }

    @Override
    public void onADComplete(String scene) {
        Log.i("AdsYomob", "onADComplete " + scene);
    }

    @Override
    public void onADClick(String scene) {
        Log.i("AdsYomob", "onADClick " + scene);
    }

    /**
     * Clears the flag before granting the reward, so a duplicate close event finds no shown slot
     * and grants nothing twice. Closing a reward video never grants anything here; that reward
     * comes from the award listener.
     */
    @Override
    public void onADClose(String scene) {
        Log.i("AdsYomob", "onADClose " + scene);
        if (rewardVideoAd != null && rewardVideoAd.isShown()) {
            Log.i("AdsYomob", "onADClose video");
            rewardVideoAd.clearShown();
            CommonFunction.onAdsVideoClosed();
        } else if (interstitialVideoAd != null && interstitialVideoAd.isShown()) {
            Log.i("AdsYomob", "onADClose interstitialVideo");
            interstitialVideoAd.clearShown();
            interstitialVideoAd.grantReward();
            CommonFunction.onAdsInterstitialClosed();
        } else if (interstitialAd != null && interstitialAd.isShown()) {
            Log.i("AdsYomob", "onADClose interstitial");
            interstitialAd.clearShown();
            interstitialAd.grantReward();
            CommonFunction.onAdsInterstitialClosed();
        }
    }

    /**
     * The banner is built on the UI thread and appended without checking for an existing bannerId.
     * showBanner and hideBanner act only on the first match, so a later banner that repeats an id
     * is never reached.
     */
    public void addBanner(final int bannerId, final String bannerAdId, final float posX, final float posY, final float width, final float height, final float actW, final float actH, final float scrW, final float scrH) {
        if (!initialized)
            return;

        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BannerAd ad = new BannerAd(bannerId, bannerAdId, posX, posY, width, height, actW, actH, scrW, scrH);
                    bannerAds.add(ad);
                }
            });
        }
    }

    /**
     * Looks up the first banner with this id on the UI thread; unknown ids are ignored silently.
     */
    public void showBanner(final int bannerId) {
        if (!initialized)
            return;

        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (BannerAd ad : bannerAds) {
                        if (ad.getBannerId() == bannerId) {
                            ad.show();
                            break;
                        }
                    }
                }
            });
        }
    }

    public void hideBanner(final int bannerId) {
        if (!initialized)
            return;

        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (BannerAd ad : bannerAds) {
                        if (ad.getBannerId() == bannerId) {
                            ad.hide();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * The video slot is always replaced. The static slot is replaced only when interstitialId is
     * non-empty; otherwise any earlier one stays. Both get the same reward flag, which a later
     * show overwrites. When called off the UI thread the assignment is posted, so queries made
     * right after may still see the previous slots.
     */
    public void setupInterstitial(final String videoId, final String interstitialId, final boolean reward) {
        if (!initialized)
            return;

        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialVideoAd = new InterstitialVideoAd(videoId, reward);

                    if (!TextUtils.isEmpty(interstitialId)) {
                        interstitialAd = new InterstitialAd(interstitialId, reward);
                    }
                }
            });
        }
    }

    /**
     * True when either slot is set up and reported showable by the SDK.
     */
    public boolean canShowInterstitial() {
        if (!initialized) {
            return false;
        }

        return (interstitialVideoAd != null && interstitialVideoAd.canShow())
                || (interstitialAd != null && interstitialAd.canShow());
    }

    /**
     * Returns without any notice until setupInterstitial has run. With both slots set up, the
     * video is used when ready and the static ad otherwise; the static ad's show reports failure
     * if it is not ready either. Unlike showRewardVideo, this runs on the calling thread.
     */
    public void showInterstitial(final boolean reward) {
        if (!initialized || interstitialVideoAd == null)
            return;

        if (interstitialAd != null) {
            if (interstitialVideoAd.canShow()) {
                interstitialVideoAd.show(reward);
            } else {
                interstitialAd.show(reward);
            }
        } else {
            interstitialVideoAd.show(reward);
        }
    }

    /**
     * Runs on the calling thread and replaces both the slot and the SDK reward listener on each
     * call. The reward notice comes only from onADAwardSuccess; award failures are only logged.
     */
    public void setupRewardVideo(final String adId) {
        if (!initialized)
            return;

        rewardVideoAd = new RewardVideoAd(adId);

        TGSDK.setRewardVideoADListener(new ITGRewardVideoADListener() {
            @Override
            public void onADAwardSuccess(String scene) {
                Log.i("AdsYomob", "onADAwardSuccess " + scene);
                CommonFunction.onAdsVideoReward();
            }

            @Override
            public void onADAwardFailed(String scene, String error) {
                Log.i("AdsYomob", "onADAwardFailed " + scene + " " + error);
            }
        });
    }

    /**
     * False before init or before setupRewardVideo.
     */
    public boolean isRewardVideoReady() {
        if (!initialized || rewardVideoAd == null)
            return false;
        return rewardVideoAd.canShow();
    }

    /**
     * The show itself runs on the UI thread, where RewardVideoAd.show checks readiness again.
     */
    public void showRewardVideo() {
        if (!initialized || rewardVideoAd == null)
            return;

        Activity act = SmartApplication.getInstance().getCurrentActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rewardVideoAd.show();

                }
            });
        }
    }
}

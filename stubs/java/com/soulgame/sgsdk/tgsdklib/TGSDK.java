/*
 * Stand-in for the Yomob TGSDK ad network (an ad service, not served). It behaves as a network
 * with every requested ad available: initialize succeeds, preloadAd reports every kind loaded, and
 * from then on every scene can be shown. A shown ad reports shown, complete, the award to the
 * reward listener when one is set and the scene is a reward scene, and close. The network's scene
 * settings are rewardScenes, empty until a test or a run fills it. A scene with a banner config
 * shows as one plain placeholder view at that place and size. Every answer is posted to the main
 * thread, as the network's are.
 */
package com.soulgame.sgsdk.tgsdklib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGBannerADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.soulgame.sgsdk.tgsdklib.ad.TGBannerType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TGSDK {
    private static final String TAG = "TGSDK";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, FrameLayout.LayoutParams> bannerConfigs = new HashMap<>();
    /** The scenes that the network counts as reward scenes (its scene settings). */
    public static final Set<String> rewardScenes = new HashSet<>();

    private static boolean preloaded = false;
    private static ITGADListener adListener;
    private static ITGBannerADListener bannerListener;
    private static ITGRewardVideoADListener rewardListener;

    public static void setDebugModel(boolean debug) {
        Log.i(TAG, "debug " + debug);
    }

    public static void initialize(Activity activity, final String appId, final String channelId, final TGSDKServiceResultCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new HashMap<>();
                result.put("appId", appId);
                result.put("channelId", channelId);
                callBack.onSuccess(null, result);
            }
        });
    }

    public static void setADListener(ITGADListener listener) {
        adListener = listener;
    }

    public static void setBannerADListener(ITGBannerADListener listener) {
        bannerListener = listener;
    }

    public static void setRewardVideoADListener(ITGRewardVideoADListener listener) {
        rewardListener = listener;
    }

    public static void preloadAd(Activity activity, final ITGPreloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                preloaded = true;
                listener.onPreloadSuccess("");
                listener.onCPADLoaded("");
                listener.onVideoADLoaded("");
            }
        });
    }

    public static boolean couldShowAd(String scene) {
        return preloaded && scene != null && !scene.isEmpty();
    }

    public static void setBannerConfig(String scene, TGBannerType type, int x, int y, int width, int height, int interval) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        bannerConfigs.put(scene, params);
    }

    public static void showAd(final Activity activity, final String scene) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerConfigs.containsKey(scene)) {
                    if (activity.getWindow().getDecorView().findViewWithTag(scene) != null)
                        return;
                    TextView banner = new TextView(activity);
                    banner.setTag(scene);
                    banner.setText("Ad " + scene);
                    banner.setBackgroundColor(Color.DKGRAY);
                    banner.setTextColor(Color.WHITE);
                    activity.addContentView(banner, bannerConfigs.get(scene));
                    if (bannerListener != null)
                        bannerListener.onBannerLoaded(scene, "");
                    return;
                }
                if (adListener == null)
                    return;
                adListener.onShowSuccess(scene);
                adListener.onADComplete(scene);
                if (rewardListener != null && rewardScenes.contains(scene))
                    rewardListener.onADAwardSuccess(scene);
                adListener.onADClose(scene);
            }
        });
    }

    public static void closeBanner(final Activity activity, final String scene) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View banner = activity.getWindow().getDecorView().findViewWithTag(scene);
                if (banner == null)
                    return;
                ((ViewGroup) banner.getParent()).removeView(banner);
                if (bannerListener != null)
                    bannerListener.onBannerClose(scene, "");
            }
        });
    }
}

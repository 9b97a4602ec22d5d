/*
 * Requests an interstitial ad from the server, loads its HTML into a WebView and shows it as a
 * centered overlay window. show() checks the network, an 8-second gap since the last request, the
 * placement's status switch and its daily frequency cap, then posts the request with code 256.
 * onResult builds an AdWebView from the reply, and the page-load listener marks the ad ready.
 * display() then wraps the WebView with a close button, hands the layout to AdDialogManager on the
 * main thread and sends the impression URLs. loadingState is 1 from the request until the page
 * loads or the request fails, and show and display both refuse to run while it is 1.
 */
package com.tormevex.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;

import com.tormevex.video.net.HttpClient;
import com.tormevex.video.net.HttpResponse;
import com.tormevex.video.util.AdPrefs;
import com.tormevex.video.util.Logger;
import com.tormevex.video.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 插屏类
 */
public class InterstitialAd implements HttpResponse.HttpCallback {

    private String placementId;
    /**
     * -1 means unset; init replaces it with AdSizes.columnCount(), and it selects the dimensions
     * passed to AdSizes in both the request and display.
     */
    private int adSize = -1;

    private InterstitialAdListener listener;
    private Context context;
    /**
     * Set by the page-load listener once the HTML finishes loading, and cleared when a request
     * starts or the ad is shown.
     */
    private boolean ready;
    private AdInfo ad;
    protected AdWebView webView;
    /**
     * 1 while a request or page load is in flight, 0 otherwise.
     */
    protected int loadingState;
    private AdWebViewClient webViewClient;

    public InterstitialAd(Context context, String placementId) {
        init(context, placementId);
    }


    private void init(Context context, String placementId) {
        this.context = context;
        if (adSize == -1) {
            adSize = AdSizes.columnCount();
        }

        //检查网络是否可用
        if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
            if (null != listener)
                listener.onInterstitialAdFailed("Network Error");
        }

        // Spaces are removed and letters lowercased, so " Ab C" becomes "abc" for config lookups
        // and the request, while AdManager receives the raw argument.
        this.placementId = placementId.replace(" ", "").toLowerCase();
        AdManager.getInstance().init(context, placementId);

        // One client and listener are shared by every WebView created in onResult, so readiness
        // always flows back through PageLoadListener.
        webViewClient = new AdWebViewClient(context);
        webViewClient.listener = new PageLoadListener();

    }

    public boolean isReady() {
        return ready;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show() {

        try {

            //检查网络是否可用
            if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
                if (null != listener)
                    listener.onInterstitialAdFailed("network error!");
                return;
            }


            //距上次请求不足8秒则忽略
            if (Math.abs(AdManager.startTime - System.currentTimeMillis()) < 8000L) {
                return;
            }

            //正在加载中则忽略
            if (loadingState == 1) {
                return;
            }

            /**
             * 开关为false的时候则不获取广告
             */
            if (ConfigLoader.readConfigValue(placementId, "status") != null) {
                boolean status = Boolean.parseBoolean(ConfigLoader.readConfigValue(placementId, "status").toString());
                if (!status) {
                    return;
                }
            }


            //每天广告展示次数限制
            int frequency = 0;
            // the stored count is of the stored day; on a new day none have been shown
            int adShowTime = AdPrefs.getInstance(context).getDate() == DeviceInfo.dateKey() ? AdPrefs.getInstance(context).getShowCount() : 0;
            // Without a frequency value there is no cap; with frequency 3 and a count of 3 for
            // today, show returns silently, and a non-numeric value throws NumberFormatException,
            // which the catch reports as a failure.
            if (ConfigLoader.readConfigValue(placementId, "frequency") != null) {
                frequency = Integer.parseInt(ConfigLoader.readConfigValue(placementId, "frequency").toString());
                Logger.log("InterstitialAd", frequency + " <---> " + adShowTime);
                if (adShowTime >= frequency)
                    return;
            }

            // State changes only after every check passes, so a rejected call leaves an already
            // loaded ad usable.
            ready = false;
            loadingState = 1;

            JSONObject jsonObject = new JSONObject();
            JSONObject ad_object = new JSONObject();
            ad_object.put(AdKeys.magicKey, placementId);
            ad_object.put(AdKeys.adType, 3);
            jsonObject.put(AdKeys.adKey, ad_object);

            // App and device info must already be populated; otherwise the request fails and
            // loadingState is reset so a later show can retry.
            if (null != AppInfo.infoJson && null != DeviceInfo.deviceJson) {
                jsonObject.put(AdKeys.appKey, AppInfo.infoJson);
                jsonObject.put(AdKeys.deviceKey, DeviceInfo.deviceJson);
            } else {
                if (null != listener)
                    listener.onInterstitialAdFailed("参数错误");
                loadingState = 0;
                return;
            }

            jsonObject.put("adwidth", AdSizes.heightForSize(adSize));
            jsonObject.put("adheight", AdSizes.widthForSize(adSize));
            jsonObject.put(AdKeys.pageView, 3);

            Logger.log("interstitialAd", jsonObject.toString());
            // Request code 256 is what onResult and onError check to handle this reply, and
            // onResult expects the parsed data to be an AdInfo.
            HttpClient.post("https://adserver.example/Api/AdTrack/index", new StringEntity(jsonObject.toString(), "utf-8"), null, 256, new AdParser(), InterstitialAd.this);

            // The start time and show count are updated when the request is sent, not when the ad
            // appears, so a request that later fails still counts toward the 8-second gap and the
            // daily cap.
            AdManager.startTime = System.currentTimeMillis();

            int today = DeviceInfo.dateKey();
            // On a new day the count restarts at 1 and the stored date moves to today; otherwise
            // adShowTime from the check above is incremented.
            if (AdPrefs.getInstance(context).getDate() != today) {
                AdPrefs.getInstance(context).setShowCount(1);
                AdPrefs.getInstance(context).updateDate();
            } else {
                AdPrefs.getInstance(context).setShowCount(adShowTime + 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            loadingState = 0;
            if (null != listener)
                listener.onInterstitialAdFailed(e.getMessage());
        }
    }

    public void display(Activity activity) {

        // Nothing happens before onResult has created a WebView or while a load is still running;
        // ready itself is not consulted here.
        if (loadingState == 1 || null == webView) {
            return;
        }

        int adWidth = 0;
        int adHeight = 0;
        FrameLayout.LayoutParams layoutParams = null;
        int ori = context.getResources().getConfiguration().orientation;

        /**
         * 根据屏幕旋转方式调整广告比例
         */

        if (ori == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
            float density = context.getResources().getDisplayMetrics().density;
            int screenWidth = mDisplayMetrics.widthPixels;
            int screenHeight = mDisplayMetrics.heightPixels;
            // On a 1920x1080 display the height loses 55 px to 1025, which becomes the ad width,
            // and the height is widthForSize scaled by 1025 / heightForSize, e.g. 1025 / 300 ≈
            // 3.417 when heightForSize is 300.
            if (mDisplayMetrics.widthPixels >= mDisplayMetrics.heightPixels) {
                screenHeight -= 55;
                float multiple = Float.valueOf(screenHeight) / Float.valueOf(AdSizes.heightForSize(adSize));
                adWidth = screenHeight;
                adHeight = (int) (multiple * AdSizes.widthForSize(adSize));
            } else {
                screenWidth -= 55;
                float multiple = Float.valueOf(screenWidth) / Float.valueOf(AdSizes.heightForSize(adSize));
                adWidth = screenWidth;
                adHeight = (int) (multiple * AdSizes.widthForSize(adSize));
            }

            layoutParams = new LayoutParams(adWidth, adHeight, Gravity.CENTER);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
            float density = context.getResources().getDisplayMetrics().density;
            // Portrait sizes come from AdSizes in dp, converted by density; heightForSize sets the
            // width and widthForSize the height, in the same way as the request.
            adWidth = (int) (AdSizes.heightForSize(adSize) * density);
            adHeight = (int) (AdSizes.widthForSize(adSize) * density);

            //如果广告图片宽度大于屏幕宽度
            if (adWidth > mDisplayMetrics.widthPixels) {
                float multiple = Float.valueOf(mDisplayMetrics.widthPixels - 10) / Float.valueOf(AdSizes.heightForSize(adSize));
                adWidth = mDisplayMetrics.widthPixels - 10;
                adHeight = (int) (multiple * AdSizes.widthForSize(adSize));
            }
            layoutParams = new LayoutParams(adWidth, adHeight, Gravity.CENTER);
        }


        WindowManager.LayoutParams adDialogParams = null;

        FrameLayout dialogLayout = new FrameLayout(context);
        dialogLayout.setBackgroundColor(Color.argb(144, 0, 0, 0));
        dialogLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout imageLayout = new FrameLayout(context);
        imageLayout.removeAllViews();
        imageLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A view can have only one parent, so the WebView is detached from any earlier dialog
        // layout first; adding it again would otherwise throw IllegalStateException.
        if (null != webView.getParent())
            ((ViewGroup) webView.getParent()).removeView(webView);
        imageLayout.addView(webView, layoutParams);

        // Calls the loaded page's getShowUrl function before the dialog is shown.
        webView.loadUrl("javascript:getShowUrl()");

        DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        //param of close button on ad;
        try {
            Drawable drawable;
            ImageButton closeButton = new ImageButton(context);
            // If the close image asset cannot be opened, the IOException is caught and the ad is
            // still shown, without a close button.
            InputStream is = context.getAssets().open("tormevex_close.png");

            drawable = Drawable.createFromStream(is, "tormevex_close.png");
            is.close();
            int leftMargin = 0;
            int topMargin = 0;
            int adCloseButtonWidth = (int) (33.0 * mDisplayMetrics.density);
            int adCloseButtonHeight = (int) (33.0 * mDisplayMetrics.density);
            closeButton.setBackgroundDrawable(drawable);


            LayoutParams closeButtonParams = new LayoutParams(adCloseButtonWidth, adCloseButtonHeight, Gravity.TOP | Gravity.RIGHT);
            // setMargins takes left, top, right and bottom, so the 33 dp button sits 13 px below
            // the top and 13 px in from the right edge.
            closeButtonParams.setMargins(leftMargin, 13, 13, topMargin);
            imageLayout.addView(closeButton, closeButtonParams);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdDialogManager.dismiss(true);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

        dialogLayout.removeAllViews();
        dialogLayout.addView(imageLayout);
        // The window is sized to the computed ad width and height and centered, so the translucent
        // black background fills only that window.
        adDialogParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
        adDialogParams.width = adWidth;
        adDialogParams.height = adHeight;
        adDialogParams.gravity = Gravity.CENTER;
        AdDialogManager.prepare(context, dialogLayout, adDialogParams, listener);

        // The dialog work is posted to the main looper so display may be called from any thread;
        // any previous dialog is dismissed first, and errors there go to onInterstitialAdFailed.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    AdDialogManager.dismiss(false);
                    AdDialogManager.show();
                    reportImpressions();
                    // After showing, isReady reports false until a later request's page has
                    // loaded.
                    ready = false;
                } catch (Throwable e) {
                    if (null != listener)
                        listener.onInterstitialAdFailed(e.getMessage());
                }
            }
        });

    }

    private void reportImpressions() {
        try {
            // Impressions use request code 261, which onResult and onError do not handle, so their
            // outcome is ignored; a null imp list throws and is caught.
            for (String url : ad.imp) {
                HttpClient.get(url, null, 261, new Callback(), InterstitialAd.this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(Object result) {

        HttpResponse httpResponse = (HttpResponse) result;

        // Only replies to the ad request are handled; code 0 means success, and any other code
        // reports the server's msg.
        if (httpResponse.requestCode == 256) {
            AdInfo ad = (AdInfo) httpResponse.data;
            Logger.log(" onResult  ", "code " + ad.code);
            if (ad.code == 0) {
                String html = ad.html;
                webView = new AdWebView(context);
                webView.setAd(ad);
                webView.getSettings().setSupportZoom(false);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setWebViewClient(webViewClient);
                if (null != listener)
                    webView.setInterstitialAdListener(listener);

                webViewClient.setAd(ad);
                // Readiness is not set here; it comes from PageLoadListener when the page
                // finishes, and loadingState stays 1 until then.
                webView.loadDataWithBaseURL("", html,
                        "text/html", "UTF-8", "");
                this.ad = ad;
            } else {
                loadingState = 0;
                if (null != listener)
                    listener.onInterstitialAdFailed("error msg " + ad.msg);
            }
        }
    }

    @Override
    public void onError(Object result) {
        // result.toString() runs before the cast, so a null result throws here.
        Logger.log("InterstitialAd", "onError " + result.toString());
        HttpResponse httpResponse = (HttpResponse) result;
        if (httpResponse.requestCode == 256) {
            if (null != listener)
                listener.onInterstitialAdFailed("error msg " + httpResponse.error.message);
            loadingState = 0;
        }
    }

    /**
     * Connects the shared AdWebViewClient's page-finished event to this ad; it is the only place
     * that sets ready to true.
     */
    private class PageLoadListener implements AdPageListener {
        @Override
        public void onPageLoaded(WebView view) {
            ready = true;
            loadingState = 0;
            if (null != listener)
                listener.onInterstitialAdReady();
        }

        @Override
        public void onAdClicked() {

        }

    }

}

/*
 * Receives calls from an ad page's JavaScript and turns them into native actions: closing the ad,
 * firing tracking URLs and handling a click. The owner passes a Context to the constructor and
 * sets the ad and callbacks through setters, and the @JavascriptInterface methods then read those
 * fields. setAd must therefore run before adClick; otherwise the click throws inside its catch and
 * does nothing more. A click records the ad and opens its deep link, in-app page, download or
 * browser view. It then sends the ad's click URLs and hands the page's own URLs to the track
 * callback.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tormevex.video.net.HttpClient;
import com.tormevex.video.util.AdReport;
import com.tormevex.video.util.AdReporter;
import com.tormevex.video.util.IntentResolver;
import com.tormevex.video.util.Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * @description 用于javascript和native通信的接口类
 */
public class AdJsBridge {

    /**
     * Any callback field may stay null; every use is guarded, so an unset callback just skips that
     * step.
     */
    private TrackListener trackCallback;
    private Context context;
    private InterstitialAdListener adListener;
    private FullScreenAdListener closeCallback;
    private AdInfo ad;


    private AdTask clickCallback;

    public void setTrackCallback(TrackListener trackCallback) {
        this.trackCallback = trackCallback;
    }

    public AdJsBridge(Context context) {
        this.context = context;
    }

    public void setClickCallback(AdTask clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void setCloseCallback(FullScreenAdListener closeCallback) {
        this.closeCallback = closeCallback;
    }

    public void setAd(AdInfo ad) {
        // ad.toString() runs before the assignment, so a null ad throws here and the field keeps
        // its previous value.
        Logger.log("setAd ", ad.toString());
        this.ad = ad;
    }

    /**
     * dismiss and finish behave the same: both only forward to the close callback, if one is set.
     */
    @JavascriptInterface
    public void dismiss() {
        if (null != closeCallback)
            closeCallback.onAdClosed();
    }

    @JavascriptInterface
    public void finish() {
        if (null != closeCallback)
            closeCallback.onAdClosed();
    }

    @JavascriptInterface
    public void adShow(String urls) {

        try {

            ArrayList<String> trackedUrls = new ArrayList<>();

            // StringTokenizer treats each character of "@@" as a delimiter and skips empty tokens,
            // so "a@@b", "a@b" and "@a@@b@" all yield [a, b], and an empty string yields no URLs;
            // any failure, including a null string, is swallowed.
            StringTokenizer stringTokenizer = new StringTokenizer(urls, "@@");
            while (stringTokenizer.hasMoreTokens()) {
                trackedUrls.add(stringTokenizer.nextToken());
            }

            trackUrls(trackedUrls);

        } catch (Exception exception) {

        }
    }

    @JavascriptInterface
    public void adClick(String url) {
        try {
            // The callbacks fire before navigation, so they run even when opening the target fails
            // later.
            if (null != clickCallback)
                clickCallback.execute();
            if (null != adListener) {
                adListener.onInterstitialAdClick();
                AdDialogManager.dismiss(false);
            }
            // A deep link wins only if some activity can handle it; otherwise control falls
            // through to the landing-page handling below.
            if (!TextUtils.isEmpty(ad.deepLink)) {

                Uri deepLinkUri = Uri.parse(ad.deepLink);

                Intent intent = new Intent(Intent.ACTION_VIEW, deepLinkUri);
                if (IntentResolver.canResolve(context, intent)) {

                    // NEW_TASK is needed to start an activity from a non-Activity context, and
                    // CLEAR_TASK only takes effect together with it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    trackUrls(ad.click);
                    if (null != trackCallback) {
                        ArrayList<String> trackedUrls = new ArrayList<>();
                        StringTokenizer stringTokenizer = new StringTokenizer(url, "@@");
                        while (stringTokenizer.hasMoreTokens()) {
                            trackedUrls.add(stringTokenizer.nextToken());
                        }
                        trackCallback.onTrack(trackedUrls);
                    }


                    // Returning here skips the landing-page branch and the second tracking block,
                    // so the click URLs are sent once for this click.
                    return;
                }
            }


            String landingPage = ad.lpg;

            // adType 2 opens the landing page inside AdActivity, 1 starts a background download
            // with the landing page and package, and any other value hands the URL to whatever app
            // handles ACTION_VIEW; only 2 and 1 are recorded through recordAd.
            if (ad.adType == 2) {
                recordAd(context, ad);
                Intent intent = new Intent(context, AdActivity.class);
                intent.putExtra("url", landingPage);
                if (!TextUtils.isEmpty(ad.pkg))
                    intent.putExtra(AdKeys.packageName, ad.pkg);
                context.startActivity(intent);
            } else if (ad.adType == 1) {
                recordAd(context, ad);
                String message = "正在下载中...请稍候!";
                MessageUtil.showToast(context, message);
                Bundle bundle = new Bundle();
                bundle.putString(AdKeys.landingPage, landingPage);
                bundle.putString(AdKeys.packageName, ad.pkg);
                DownloadService.start(context, "b", bundle);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(ad.lpg));
                context.startActivity(intent);
            }

            // Reached only after the chosen target started, since an exception in any branch jumps
            // to the catch and skips all tracking.
            trackUrls(ad.click);

            if (null != trackCallback) {
                ArrayList<String> trackedUrls = new ArrayList<>();
                StringTokenizer stringTokenizer = new StringTokenizer(url, "@@");
                while (stringTokenizer.hasMoreTokens()) {
                    trackedUrls.add(stringTokenizer.nextToken());
                }
                trackCallback.onTrack(trackedUrls);
            }


        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Copies the ad's landing page, package, app name, notify flag and URL lists (joined into
     * strings), plus the host package and today's date key, into an AdReport and saves it via
     * AdReporter; exceptions are swallowed, so the click proceeds even if saving fails.
     */
    public void recordAd(Context context, AdInfo ad) {

        try {

            AdReport report = new AdReport();
            report.setLandingPage(ad.lpg);

            if (!TextUtils.isEmpty(ad.pkg))
                report.setPackageName(ad.pkg);

            report.setDownSuccUrls(MessageUtil.join(ad.downSuccUrls));
            report.setInstallSuccUrls(MessageUtil.join(ad.installSuccUrls));
            report.setActiveUrls(MessageUtil.join(ad.activeUrls));
            report.setNotify(ad.notify);
            report.setAppName(ad.appName);
            report.setHostPackage(context.getPackageName());
            report.setDate(DeviceInfo.dateKey());
            report.setReportUrls(MessageUtil.join(ad.reportUrls));
            report.setNotifyUrls(MessageUtil.join(ad.notifyUrls));

            AdReporter.saveReport(context, report);

        } catch (Exception exception) {

        }

    }


    /**
     * 上报数据
     *
     * @param urls 上报地址
     */
    public void trackUrls(ArrayList<String> urls) {

        try {
            for (String url : urls) {
                // Each URL is a GET with request code 260 and no result receiver; a null list or a
                // call that throws ends the loop there, leaving the remaining URLs unsent.
                HttpClient.get(url, null, 260, new Callback(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

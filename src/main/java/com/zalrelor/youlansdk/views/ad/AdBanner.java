/*
 * Shows a banner ad that asks AdManager for a creative and renders it either as a bitmap in an
 * ImageView or in a WebView, with two overlay images placed at its bottom corners. Each request
 * from loadAd answers through onSuccess or onFailed. Success loads the creative, sizes it with
 * layoutCreative, reports an impression and event code 2, then schedules the next request on a
 * RefreshTimer; failure also schedules a retry. The started, paused and closed flags gate this
 * loop: start begins it, window visibility pauses and resumes the timer, and detaching or closeAd
 * tells the listener once. A touch released inside the creative notifies the listener and passes
 * the response to AdClickHandler.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdCreative;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdBannerListener;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.AdClickHandler;
import com.zalrelor.youlansdk.utils.Downloader;
import com.zalrelor.youlansdk.utils.Downloader.DownloadResult;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.RefreshTimer;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;
import com.zalrelor.youlansdk.utils.impression.ImpressionTracker;

import java.io.IOException;

/**
 * Banner ad View
 */
public class AdBanner extends RelativeLayout implements AdRequestCallback {
    /**
     * Used to build the child views and passed to AdManager, Utils and the click handler;
     * readAttributes assigns the same value again.
     */
    private Context context;
    private String adSpaceId;
    private ImageView creativeImage;
    private WebView webView;
    private ImageView adIcon;
    private ImageView logoView;
    /**
     * Seconds between ad requests; starts at 30 and setRefreshTime only replaces it with values of
     * 1 or more.
     */
    private int refreshSeconds = 30;
    /**
     * Pending refresh countdown; scheduleRefresh cancels the previous one before replacing it, so
     * only one is held here, and onPause and start clear it.
     */
    private RefreshTimer refreshTimer;
    /**
     * Requested creative size passed to AdManager.requestAd; both stay 0 until setSize is called.
     */
    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * Response whose creative is shown; set in onSuccess before the creative finishes loading,
     * cleared by onFailed, and read by the click handler and onLayout.
     */
    private AdResponse adResponse;
    /**
     * True between onPause and onResume; this makes repeated calls to either one a no-op.
     */
    private boolean paused = false;
    /**
     * Set by start and cleared by stop; the refresh timer only requests a new ad while it is true.
     */
    private boolean started = false;
    private AdBannerListener listener;
    /**
     * Makes listener.closed() fire once per loaded ad; loadAd resets it.
     */
    private boolean closed = false;

    /**
     * Built in code, the banner has no ad space id until setAdSpaceId or start(String) supplies
     * one.
     */
    public AdBanner(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Attributes are read before initViews so the ad space id is set before any child view exists.
     */
    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        readAttributes(context, attrs);
        initViews();
    }

    /**
     * stop runs on every call so the refresh loop stops loading, but the listener hears closed
     * only the first time after each loadAd; a detach after closeAd does not repeat it.
     */
    private void notifyClosed() {
        stop();

        if (closed) return;
        closed = true;

        if (this.listener != null) {
            listener.closed();
        }
    }

    /**
     * Places the creative views and both overlays for a creative of the given pixel size. A zero
     * width or height returns at once, which also guards the division below. A missing measured
     * width falls back to the window width, and a missing height follows the creative's ratio:
     * width 1080 with a 640 by 100 creative gives 1080 * 100 / 640 = 168.
     */
    private void layoutCreative(int creativeWidth, int creativeHeight) {
        if (creativeWidth * creativeHeight == 0) return;
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        if (w == 0) {
            w = Utils.getWindowWidth(this.context);
        }
        if (h == 0) {
            h = w * creativeHeight / creativeWidth;
        }

        //AdSpace ad Rect
        Rect rect = Utils.calcuAdViewRect(w, h, creativeWidth,
                creativeHeight);
        // When calcuAdViewRect returns null, the children keep their current positions, yet the
        // overlays are still made visible below.
        if (rect != null) {
            // The icon starts at rect.left; its bottom edge is raised from h by half the gap
            // between h and rect.bottom, rounded, the same baseline the logo uses.
            adIcon.layout(
                    rect.left,
                    h - (int) Math.round((h - rect.bottom) / 2.0)
                            - adIcon.getMeasuredHeight(), rect.left + adIcon.getMeasuredWidth(), h
                    - (int) Math.round((h - rect.bottom) / 2.0)
                    - adIcon.getMeasuredHeight()
                    + adIcon.getMeasuredHeight());

            // The logo mirrors the icon: its right edge sits rect.left in from the right side of
            // this view.
            logoView.layout(
                    w - rect.left - logoView.getMeasuredWidth(),
                    h - (int) Math.round((h - rect.bottom) / 2.0)
                            - logoView.getMeasuredHeight(), w - rect.left
                            - logoView.getMeasuredWidth() + logoView.getMeasuredWidth(), h
                            - (int) Math.round((h - rect.bottom) / 2.0)
                            - logoView.getMeasuredHeight()
                            + logoView.getMeasuredHeight());
            // Both creative views get the same bounds because only one of them is made visible at
            // a time.
            this.creativeImage.layout(rect.left, rect.top,
                    rect.left + rect.right, rect.top + rect.bottom);

            this.webView.layout(rect.left, rect.top,
                    rect.left + rect.right, rect.top + rect.bottom);

        }

        // The overlays start INVISIBLE in initViews and appear only once a creative size is known.
        adIcon.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
    }

    /**
     * The null namespace reads the attribute as written without a prefix, as adspace_id in layout
     * XML; without it adSpaceId stays null.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            this.adSpaceId = attrs.getAttributeValue(null, "adspace_id");
            this.context = context;
        }
    }

    /**
     * Adds the children in drawing order: creative image, web view, then icon and logo on top.
     * Each overlay gets a fixed dp width and keeps its drawable's ratio; if dip2px gives 60 for a
     * 40 by 20 drawable, the icon height is 60 * 20 / 40 = 30.
     */
    private void initViews() {
        Drawable iconDrawable = getResources().getDrawable(
                ResourceHelper.getResourceId(
                        getContext(),
                        "ylsdk_ad"));
        this.adIcon = new ImageView(context);
        this.adIcon.setVisibility(View.INVISIBLE);

        this.adIcon.setImageDrawable(iconDrawable);

        int w = Utils.dip2px(getContext(), 30);
        int h = (int) Math.round(w * 1.00
                * iconDrawable.getIntrinsicHeight()
                / iconDrawable.getIntrinsicWidth());

        this.logoView = new ImageView(context);
        this.logoView.setVisibility(View.INVISIBLE);

        Drawable logoDrawable = getResources().getDrawable(
                ResourceHelper.getResourceId(
                        getContext(),
                        "ylsdk_logo"));

        logoView.setImageDrawable(logoDrawable);

        int lw = Utils.dip2px(getContext(), 40);
        int lh = (int) Math.round(lw * 1.00 / logoDrawable.getIntrinsicWidth()
                * logoDrawable.getIntrinsicHeight());

        // One listener is shared by the image and the web view so both report clicks the same way.
        OnTouchListener click = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event other than the release is consumed here and never reaches the view's
                // own touch handling.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                try {
                    // a release outside the view is not a click
                    if (event.getX() <= 0
                            || event.getY() <= 0
                            || event.getX() >= (v.getRight() - v.getLeft())
                            || event.getY() >= (v.getBottom() - v.getTop())) {
                        return true;
                    }

                    // The listener is told before tracking and click handling; an exception from
                    // any of these is logged and does not escape touch dispatch.
                    if (listener != null) {
                        listener.onClick();
                    }

                    EventTracker.getInstance().track(adResponse, 11);

                    AdClickHandler.handleClick(context, adResponse,
                            11, listener);
                } catch (Exception e) {
                    ErrorLogger.log(AdBanner.class, e);
                }
                // After a click it returns false, so the view's own onTouchEvent also sees the
                // release.
                return false;
            }
        };

        // The generated id lets the overlay rules below align to the image.
        this.creativeImage = new ImageView(context);
        this.creativeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.creativeImage.setId(Utils.generateViewId());

        this.creativeImage.setOnTouchListener(click);

        if (this.adHeight != 0) {
            addView(this.creativeImage, new ViewGroup.LayoutParams(
                    this.adWidth, this.adHeight));
        } else {
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            addView(this.creativeImage, params);
        }

        this.webView = new WebView(context);
        // Initial scale 1 with a wide viewport and overview mode lets page content shrink to fit
        // the banner.
        this.webView.setInitialScale(1);
        this.webView.setOnTouchListener(click);
        this.webView.setBackgroundColor(0x00000000);

        WebSettings settings = this.webView.getSettings();

        // setMediaPlaybackRequiresUserGesture exists only from API 17, which the version check
        // covers.
        if (Build.VERSION.SDK_INT > 16) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if (this.adHeight != 0) {
            addView(this.webView, new ViewGroup.LayoutParams(
                    this.adWidth, this.adHeight));
        } else {
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            addView(this.webView, params);
        }

        // The icon is aligned to the bottom-left of the creative image and the logo to its
        // bottom-right; layoutCreative later sets their positions directly.
        LayoutParams paramIcon = new LayoutParams(w, h);
        paramIcon.addRule(ALIGN_LEFT, this.creativeImage.getId());

        // ALIGN_START and ALIGN_END are API 17 rules, hence the check.
        if (Build.VERSION.SDK_INT > 16) {
            paramIcon.addRule(ALIGN_START, this.creativeImage.getId());
        }

        paramIcon.addRule(ALIGN_BOTTOM, this.creativeImage.getId());

        addView(this.adIcon, paramIcon);

        LayoutParams paramLogo = new LayoutParams(lw, lh);
        paramLogo.addRule(ALIGN_RIGHT, this.creativeImage.getId());

        if (Build.VERSION.SDK_INT > 16) {
            paramLogo.addRule(ALIGN_END, this.creativeImage.getId());
        }

        paramLogo.addRule(ALIGN_BOTTOM, this.creativeImage.getId());
        addView(this.logoView, paramLogo);
    }

    /**
     * Reopens the close notice for the new ad; the answer comes back through this object's
     * onSuccess or onFailed.
     */
    private void loadAd() {
        this.closed = false;
        AdManager.requestAd(this.context, this.adSpaceId, this.adWidth, this.adHeight, this);
    }

    /**
     * Each call replaces the pending timer with one of refreshSeconds * 1000 ms, ticking every
     * 1000 ms with ticks that do nothing.
     */
    private void scheduleRefresh() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }

        this.refreshTimer = new RefreshTimer(
                this.refreshSeconds * 1000,
                1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // If the interval ends while the banner is stopped or its window is hidden, the
                // timer is restarted instead of requesting, so after stop() it keeps rescheduling
                // each interval without loading.
                if (started && AdBanner.this.getWindowVisibility() == View.VISIBLE) {
                    if (listener != null) {
                        listener.onRefresh();
                    }
                    loadAd();
                } else {
                    scheduleRefresh();
                }
            }
        };
        this.refreshTimer.start();
    }

    /**
     * Tells the listener first, then removes the view through Utils.closeSelf; the detach that
     * follows finds closed already set.
     */
    public void closeAd() {
        notifyClosed();
        Utils.closeSelf(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching also ends the refresh loop, through stop inside notifyClosed.
        notifyClosed();
    }

    /**
     * Clears the response so onLayout stops sizing from it, schedules a retry after the normal
     * interval, then passes the error to the listener.
     */
    @Override
    public void onFailed(String errorInfo) {
        this.adResponse = null;

        if (this.refreshSeconds != 0)
            scheduleRefresh();

        if (this.listener != null) {
            this.listener.failed(errorInfo);
        }
    }

    /**
     * After the normal pass, reapplies layoutCreative using the decoded bitmap's size when the
     * image view holds one, otherwise the creative size from the response. A non-bitmap drawable
     * or null bitmap keeps the default layout; with neither, as before the first ad, nothing more
     * happens.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int creativeWidth;
        int creativeHeight;

        if (this.creativeImage != null && this.creativeImage.getDrawable() != null) {
            if (!(this.creativeImage.getDrawable() instanceof BitmapDrawable)) return;

            Bitmap bitmap = ((BitmapDrawable) this.creativeImage.getDrawable()).getBitmap();
            if (bitmap == null) return;

            creativeWidth = bitmap.getWidth();
            creativeHeight = bitmap.getHeight();
        } else if (this.adResponse != null) {
            AdCreative creative = this.adResponse.getCreative();
            if (creative == null) return;

            creativeWidth = creative.width;
            creativeHeight = creative.height;
        } else {
            return;
        }

        layoutCreative(creativeWidth, creativeHeight);
    }

    /**
     * A wrap_content (AT_MOST) side becomes the window width, or a height of w * 100 / 640; a
     * 1080-pixel window gives 168. Sides with an exact size keep what super.onMeasure set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int w = Utils
                .getWindowWidth(this.context);

        int h = w * 100 / 640;

        if (widthSpecMode == MeasureSpec.AT_MOST
                && heightSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(w, h);
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(w, heightSpecSize);
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSpecSize, h);
        }
    }

    /**
     * Drops the timer entirely so no refresh fires while hidden.
     */
    public void onPause() {
        if (this.paused) return;

        this.paused = true;

        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.refreshTimer = null;
    }

    /**
     * Acts only after a pause and restarts the countdown from a full interval, not from the time
     * that was left.
     */
    public void onResume() {
        if (!this.paused) return;

        this.paused = false;
        scheduleRefresh();
    }

    /**
     * Validates the response, then shows the creative by type: "img" is downloaded asynchronously,
     * "html5" loads its URL straight into the web view. A failed check or unknown type ends in
     * onFailed, which schedules a retry.
     */
    @Override
    public void onSuccess(AdResponse adResponse) {
        String error = null;

        if (adResponse == null) {
            error = "no response was found";
        } else {
            AdCreative creative = adResponse.getCreative();
            if (creative == null || Utils.isNullOrEmpty(creative.url)) {
                error = "no creative was found";
            } else {
                // Stored before the download completes, so a click during loading already uses the
                // new response.
                this.adResponse = adResponse;

                // Blanking the web view first stops any previous page, since both branches below
                // replace what is shown.
                this.webView.loadUrl("about:blank");
                if (creative.type.equals("img")) {
                    Downloader.download(
                            creative.url,
                            new ActionCallback<DownloadResult>() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void action(DownloadResult result,
                                                   int initiatorId, Exception exception) {
                                    // The download counts only if a result with a stream arrives
                                    // and initiatorId is 1; anything else is treated as a failure.
                                    if (result == null || initiatorId != 1
                                            || result.getStream() == null) {
                                        AdBanner.this
                                                .onFailed("failed to download creative");
                                        return;
                                    }

                                    try {
                                        byte[] data = Utils
                                                .convertStreamToByteArray(result
                                                        .getStream());
                                        Bitmap bitmap = Utils
                                                .convertByteArrayTobitmap(data);
                                        if (bitmap == null) {
                                            AdBanner.this
                                                    .onFailed("failed to decode image creative");
                                            return;
                                        }

                                        if (listener != null) {
                                            listener.onAdReady();
                                        }

                                        // GIF data is shown in the web view as an HTML page whose
                                        // img points at the download URL, with viewport and img
                                        // width set to the bitmap width; other images go into the
                                        // image view.
                                        if (Utils.isGif(data)) {
                                            AdBanner.this.layoutCreative(
                                                    bitmap.getWidth(),
                                                    bitmap.getHeight());
                                            String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><head><meta charset='UTF-8'/><meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/><style type=\"text/css\">html,body{width:100%%;height:100%%}html{display:table}body{display:table-cell;vertical-align:middle;text-align:center}*{margin:0;padding:0}</style></head><body><img id='img' width='%s' height='%s' src=\"%s\"/></body></html>";
                                            html = String
                                                    .format(html,
                                                            bitmap.getWidth(),
                                                            bitmap.getWidth(),
                                                            bitmap.getHeight(),
                                                            result.getUrl());
                                            AdBanner.this.webView
                                                    .loadDataWithBaseURL(
                                                            null,
                                                            html,
                                                            "text/html",
                                                            "utf-8", null);
                                            AdBanner.this.webView
                                                    .setVisibility(View.VISIBLE);
                                            AdBanner.this.creativeImage
                                                    .setVisibility(View.INVISIBLE);
                                        } else {
                                            AdBanner.this.creativeImage
                                                    .setImageBitmap(bitmap);
                                            AdBanner.this.layoutCreative(
                                                    bitmap.getWidth(),
                                                    bitmap.getHeight());
                                            AdBanner.this.webView
                                                    .setVisibility(View.INVISIBLE);
                                            AdBanner.this.creativeImage
                                                    .setVisibility(View.VISIBLE);
                                        }

                                        // Impression and event code 2 are reported only after the
                                        // creative is in place, and the next refresh is scheduled
                                        // last.
                                        ImpressionTracker.track(AdBanner.this);

                                        EventTracker
                                                .getInstance()
                                                .track(AdBanner.this.adResponse,
                                                        2);

                                        if (refreshSeconds != 0)
                                            scheduleRefresh();
                                    } catch (IOException e) {
                                        AdBanner.this
                                                .onFailed("failed to decode image creative");
                                    } finally {
                                        // Closes the download result on every path through the
                                        // try, including the early return when decoding fails.
                                        result.close();
                                    }
                                }
                            });
                } else if (creative.type.equals("html5")) {
                    this.webView.loadUrl(creative.url);
                    this.webView.setVisibility(View.VISIBLE);
                    this.creativeImage.setVisibility(View.INVISIBLE);

                    if (listener != null) {
                        listener.onAdReady();
                    }

                    // Uses the declared creative size when both sides are positive, otherwise this
                    // view's measured size; if that is still zero, layoutCreative does nothing.
                    int w;
                    int h;
                    if (creative.width * creative.height > 0) {
                        w = creative.width;
                        h = creative.height;
                    } else {
                        w = getMeasuredWidth();
                        h = getMeasuredHeight();
                    }

                    layoutCreative(w, h);

                    ImpressionTracker.track(AdBanner.this);

                    EventTracker.getInstance().track(this.adResponse,
                            2);

                    if (this.refreshSeconds != 0)
                        scheduleRefresh();
                } else {
                    error = "unknown creative type";
                }
            }
        }

        if (error != null) {
            this.onFailed(error);
        }
    }

    /**
     * Any state other than VISIBLE, such as INVISIBLE or GONE, pauses the refresh timer; becoming
     * visible resumes it.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            onResume();
        } else {
            onPause();
        }
    }

    /**
     * Assign ad space Id
     *
     * @param adSpaceId ad space Id
     */
    public void setAdSpaceId(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    /**
     * Null is allowed, since every use of the listener checks for it.
     */
    public void setListener(AdBannerListener listener) {
        this.listener = listener;
    }

    /**
     * Requested ad refresh interval setting
     *
     * @param refreshSeconds time interval in second
     */
    public void setRefreshTime(int refreshSeconds) {
        // Values below 1 are ignored and keep the previous interval; a new value takes effect when
        // the next timer is scheduled.
        if (refreshSeconds < 1) return;
        this.refreshSeconds = refreshSeconds;
    }

    /**
     * Set size of requested advertisment
     */
    public void setSize(int width, int height) {
        // Sent with each request through AdManager.requestAd; it does not resize the child views,
        // which initViews already added.
        this.adWidth = width;
        this.adHeight = height;
    }

    /**
     * Start ads information request and display
     */
    public void start() {
        // Does nothing below API 14 or when already started. Otherwise it cancels any pending
        // timer, so the new request drives the next refresh, and requests an ad.
        if (android.os.Build.VERSION.SDK_INT < 14) return;

        if (this.started) return;

        this.started = true;

        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }

        loadAd();
    }

    /**
     * If the banner is already started, only the id changes, and the next refresh request uses it.
     */
    public void start(String adSpaceId) {
        setAdSpaceId(adSpaceId);
        start();
    }

    /**
     * The listener is set before the request so it can receive the first result.
     */
    public void start(String adSpaceId, AdBannerListener listener) {
        setListener(listener);
        start(adSpaceId);
    }

    /**
     * Only clears started: a pending timer keeps running but reschedules instead of loading, and a
     * request already sent still delivers its result.
     */
    public void stop() {
        this.started = false;
    }
}

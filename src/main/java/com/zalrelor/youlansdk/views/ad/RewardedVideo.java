/*
 * Loads and shows a full-screen rewarded video ad, followed by an optional landing page. A start
 * call clears state and asks AdManager for an ad for the configured space, size and duration
 * range. onSuccess stores the response and downloads its media, and only then does hasAd turn true
 * and the listener receive onAdReady. showAd puts one shared layout holding the player, an ad mark
 * and a logo into a dialog, downloads the media again when that dialog shows, and plays it. Player
 * callbacks drive event tracking and listener calls, and on completion the video dialog closes and
 * any landing URL opens in a second dialog whose replay control runs showAd again with tracking
 * muted.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdCreative;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.listeners.AdWebViewListener;
import com.zalrelor.youlansdk.listeners.RewardedVideoListener;
import com.zalrelor.youlansdk.utils.Downloader;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;
import com.zalrelor.youlansdk.views.base.AdDialog;
import com.zalrelor.youlansdk.views.base.LandingWebView;
import com.zalrelor.youlansdk.views.base.VideoPlayerView;

public class RewardedVideo implements AdRequestCallback, VideoPlayerView.MediaPlayerListener {
    /**
     * May be null; every call on it is guarded by a null check.
     */
    RewardedVideoListener listener;

    /**
     * Null until the first onSuccess; kept across replays, so a replay shows the same creative.
     */
    AdResponse response;
    private RelativeLayout rootLayout;
    private VideoPlayerView videoView;
    private Context context;
    private ImageView adMark;
    private ImageView logoView;

    /**
     * These four values are passed unchanged to AdManager.requestAd; they stay 0 unless set before
     * start.
     */
    private int width = 0;
    private int height = 0;
    private int minDuration = 0;
    private int maxDuration = 0;

    private boolean progress50Reported = false;
    private boolean progress75Reported = false;
    private boolean progress25Reported = false;

    /**
     * Set by the landing page's replay controls and cleared only in requestAd, so tracking stays
     * muted for the rest of the current ad's life.
     */
    private boolean replaying = false;
    private boolean adReady = false;

    /**
     * The most recent video dialog; showAd checks it so a second dialog is not opened while one is
     * showing.
     */
    private AdDialog dialog;

    private String adSpaceId;

    /**
     * The views are built once here and reused by every showAd call.
     */
    public RewardedVideo(Context context) {
        this.context = context;
        buildViews(context);
    }

    /**
     * The ready state, replay and quartile flags are cleared before each request, so hasAd is false
     * until the new creative has downloaded.
     */
    private void requestAd() {
        adReady = false;
        replaying = false;
        progress25Reported = progress50Reported = progress75Reported = false;
        AdManager.requestAd(
                context,
                adSpaceId,
                width,
                height,
                minDuration,
                maxDuration,
                this
        );
    }

    /**
     * Sends the id for the current response, then tells the listener wasSuccessfulView when the id
     * equals the creative's successEvent. For example, with a successEvent of 23, completing
     * playback triggers wasSuccessfulView; during a replay neither the tracking nor the callback
     * happens.
     */
    private void trackEvent(int aid) {
        // events are not reported again while the ad is replayed
        if (replaying)
            return;

        EventTracker.getInstance().track(response, aid);

        if(response !=null){
            AdCreative creative = response.getCreative();
            if(creative != null && creative.successEvent == aid){
                if(listener!=null)
                    listener.wasSuccessfulView();
            }
        }
    }

    private void buildViews(Context context) {
        rootLayout = new RelativeLayout(context);

        videoView = new VideoPlayerView(this.context);
        videoView.setShowSoundButton(true);
        videoView.setShowCloseButton(false);
        videoView.setShowProgress(true);

        videoView.setAdMediaPlayerListener(this);

        RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(ps);
        rootLayout.addView(videoView);

        // The ad mark is 30dp wide, and its height keeps the drawable's aspect ratio.
        Drawable adIconDrawable = context.getResources().getDrawable(
                ResourceHelper.getDrawableId(context, "ylsdk_ad")
        );

        {
            adMark = new ImageView(this.context);
            adMark.setImageDrawable(adIconDrawable);

            int w = Utils.dip2px(context, 30);
            // Worked example: at density 2, w is 60; for a 40x20 drawable, h = 60 / 40 * 20 = 30.
            double h = w * 1.0 / adIconDrawable.getIntrinsicWidth() * adIconDrawable.getIntrinsicHeight();
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    w,
                    (int) Math.round(h)
            );
            lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            adMark.setLayoutParams(lps);

            rootLayout.addView(adMark);
        }

        Drawable logoDrawable = context.getResources().getDrawable(
                ResourceHelper.getDrawableId(context, "ylsdk_logo")
        );
        {
            int w = Utils.dip2px(context, 60);
            double h = w * 1.0 / logoDrawable.getIntrinsicWidth() * logoDrawable.getIntrinsicHeight();

            logoView = new ImageView(this.context);
            logoView.setImageDrawable(logoDrawable);

            // The logo height is the scaled height plus 15 raw pixels, not dips.
            RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(
                    w, ((int) Math.round(h)) + 15
            );
            logoLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            logoLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // ALIGN_PARENT_END is added only from API 17; older versions rely on
            // ALIGN_PARENT_RIGHT alone.
            if(Build.VERSION.SDK_INT > 16){
                logoLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
            }

            logoView.setLayoutParams(logoLayout);

            rootLayout.addView(logoView);

        }
    }

    /**
     * True only after the media download started by onSuccess has succeeded; each new request
     * clears it.
     */
    public boolean hasAd(){
        return  adReady;
    }

    @Override
    public void onCompletion() {
        // Order is tracking, then finished and closed, then the dialog dismissal, and last the
        // landing page, which opens only when the response has a non-empty landing URL.
        trackEvent(23);

        if (listener != null)
            listener.finished();

        if (listener != null)
            listener.closed();

        if(dialog!=null){
            dialog.dismiss();
        }

        if (response != null) {
            String url = response.getLandingUrl();
            if (!Utils.isNullOrEmpty(url)) {
                showLanding(url);
            }
        }
    }

    public void onDestroy() {
        videoView.destroyDrawingCache();
    }

    /**
     * The listener receives the message; the dialog is dismissed only if it is still showing.
     */
    @Override
    public void onError(int what, String message) {
        if (listener != null)
            listener.failed(message);

        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onFailed(String message) {
        if (listener != null)
            listener.failed(message);
    }

    public void onPause() {
        videoView.pause();
    }

    /**
     * The id is tracked before the listener receives the duration, which is passed through
     * unchanged.
     */
    @Override
    public void onPlayStarted(int duration) {
        trackEvent(22);
        if (listener != null)
            listener.onPlayStarted(duration);
    }

    @Override
    public void onProgress(int percent) {
        // each quartile event is reported once per request
        int aid = 0;
        // Thresholds are checked from the top down. One call at 80 sends only 31; a later call at
        // 60 then still sends 30 if it was not yet sent.
        if (percent >= 75) {
            if(progress75Reported)
                return;

            aid = 31;
            progress75Reported = true;
        } else if (percent >= 50) {
            if (progress50Reported)
                return;

            aid = 30;
            progress50Reported = true;
        } else if (percent >= 25) {
            if (progress25Reported)
                return;

            aid = 29;
            progress25Reported = true;
        }

        // Below 25 percent aid stays 0, and nothing is sent.
        if (aid > 0)
            trackEvent(aid);
    }

    public void onResume() {
        videoView.resume();
    }

    @Override
    public void onSuccess(AdResponse response) {
        // The response is stored before the null check, so a null reply replaces an earlier
        // response and showAd then fails.
        this.response = response;
        if (this.response == null) {
            onFailed("no response was found");
            return;
        }

        final AdCreative creative = response.getCreative();
        if (creative == null) {
            onFailed("no creative was found");
            return;
        }

        // Only a non-null result with errCode 1 counts as success. The result is released in the
        // finally block after readiness is flagged, and showAd downloads the media again.
        Downloader.download(creative.mediaUrl, new ActionCallback<Downloader.DownloadResult>() {
            @Override
            public void action(Downloader.DownloadResult result, int errCode, Exception error) {
                if (result == null || errCode != 1) {
                    onFailed("failed to download creative");
                    return;
                }

                try {
                    {
                        adReady = true;
                        if (listener != null)
                            listener.onAdReady();
                    }

                } catch (Exception ex) {
                    onFailed("failed get material");
                } finally {
                    result.release();
                }
            }
        });
    }

    /**
     * The setters take effect on the next start call, since they are read only when a request is
     * built.
     */
    public void setAdSpaceId(String id) {
        this.adSpaceId = id;
    }

    public void setListener(RewardedVideoListener listener) {
        this.listener = listener;
    }

    public void setMnd(int mnd) {
        this.minDuration = mnd;
    }

    public void setMxd(int mxd) {
        this.maxDuration = mxd;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Without a context, a response and a finished download, the listener receives failed; if the
     * video dialog is already visible, the call does nothing.
     */
    public void showAd() {
        if(context == null || response == null || !adReady){
            onFailed("no ad is ready");
            return;
        }

        if(dialog != null && dialog.isShowing()){
            return;
        }

        // The same rootLayout and videoView are placed in each new dialog, including the one
        // opened by replay, once taken out of the dialog before.
        dialog = new AdDialog(context);
        if (rootLayout.getParent() != null)
            ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
        // -1 is MATCH_PARENT for both width and height.
        dialog.setContentView(rootLayout, new RelativeLayout.LayoutParams(-1, -1));
        // With both of these false, the video dialog cannot be closed by the back key or by
        // touching outside it. It ends on completion or on error, or when its media fails.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The media is fetched only after the dialog is on screen. Any failure reports through
        // onFailed and dismisses the dialog, so the non-cancelable dialog does not stay open
        // empty.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (response == null) {
                    onFailed("failed to get response");
                    return;
                }

                final AdCreative creative = response.getCreative();
                if (creative == null) {
                    onFailed("failed to get creative");
                    return;
                }

                Downloader.download(creative.mediaUrl, new ActionCallback<Downloader.DownloadResult>() {
                    @Override
                    public void action(Downloader.DownloadResult result, int errCode, Exception error) {
                        if (result == null || errCode != 1) {
                            onFailed("failed to download creative");
                            dialog.dismiss();
                            return;
                        }

                        try {
                            // Event 2 is tracked only if play returns without throwing.
                            videoView.play(result.getSource());
                            trackEvent(2);
                        } catch (Exception ex) {
                            onFailed("failed get material");
                            dialog.dismiss();
                        } finally {
                            result.release();
                        }
                    }
                });

            }
        });

        dialog.show();

    }

    /**
     * Each call builds a new dialog and web view. The 25dp replay and close buttons sit in the
     * top-left and top-right corners with 15px margins.
     */
    public void showLanding(final String url) {
        if (context == null)
            return;

        final AdDialog landingDialog = new AdDialog(context);
        final LandingWebView landingView = new LandingWebView(context);

        RelativeLayout rl = new RelativeLayout(context);
        rl.addView(landingView, new RelativeLayout.LayoutParams(-1, -1));

        final ImageView replayButton = new ImageView(context);
        replayButton.setImageDrawable(context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "ylsdk_reward_replay")));
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                Utils.dip2px(context, 25),
                Utils.dip2px(context, 25)
        );
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp1.setMargins(15, 15, 15, 15);
        rl.addView(replayButton, lp1);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // replaying is set before showAd, so playback during the replay sends no events.
                // showAd still passes its checks because response and adReady remain from the last
                // request.
                replaying = true;
                if (landingDialog != null)
                    landingDialog.dismiss();
                showAd();
            }
        });

        final ImageView closeButton = new ImageView(context);
        closeButton.setImageDrawable(context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "ylsdk_reward_close")));
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                Utils.dip2px(context, 25),
                Utils.dip2px(context, 25)
        );
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.setMargins(15, 15, 15, 15);
        rl.addView(closeButton, lp2);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the back key path, closing here also tells the listener browserClosed.
                if (landingDialog != null)
                    landingDialog.dismiss();
                if (listener != null)
                    listener.browserClosed();
            }
        });

        // The page can close the dialog, hide either button or trigger a replay, with the same
        // effects as the buttons.
        landingView.setListener(new AdWebViewListener() {

            @Override
            public void close() {
                if (landingDialog != null)
                    landingDialog.dismiss();
                if (listener != null)
                    listener.browserClosed();
            }

            @Override
            public void hideClose() {
                if (closeButton != null)
                    closeButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void hideReplay() {
                if (replayButton != null)
                    replayButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void replay() {
                replaying = true;
                if (landingDialog != null)
                    landingDialog.dismiss();
                showAd();
            }
        });
        landingDialog.setCancelable(false);
        landingDialog.setCanceledOnTouchOutside(false);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        landingDialog.setContentView(rl, lp);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The URL is loaded only once the dialog is shown.
        landingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                landingView.requestFocus();
                landingView.load(url);
            }
        });

        // The web view is released on every dismissal, whether by close, replay or the back key.
        landingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                landingView.release();
            }
        });

        // Returns true for every key, so the dialog consumes them all. On back key-up it steps
        // back in web history while possible; otherwise it dismisses.
        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (landingView.canNavigateBack()) {
                        landingView.navigateBack();
                    } else {
                        dialog.dismiss();
                    }
                }
                return true;
            }
        };
        landingDialog.setOnKeyListener(keylistener);
        landingDialog.show();
    }

    /**
     * Below API 14 this returns without a request or any listener callback.
     */
    public void start() {
        if(Build.VERSION.SDK_INT < 14){
            return;
        }

        requestAd();
    }

    public void start(String adSpaceId){
        setAdSpaceId(adSpaceId);
        start();
    }

    /**
     * The listener is set before the request is made, so it can receive onAdReady or failed from
     * this request.
     */
    public void start(String adSpaceId, RewardedVideoListener listener){
        setListener(listener);
        start(adSpaceId);
    }

}

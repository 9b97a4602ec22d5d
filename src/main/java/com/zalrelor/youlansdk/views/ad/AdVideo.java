/*
 * Plays a video ad in a VideoPlayerView, with an ad badge at the bottom left and a logo at the
 * bottom right, and passes the player's events on. start asks AdManager for an ad within a minimum
 * and maximum duration. onSuccess downloads the creative and hands the downloaded URL to the
 * player. The player then calls back through MediaPlayerListener, and those callbacks send
 * tracking events and notify the AdVideoListener. requestAd resets the quartile flags and the
 * closed flag, so both apply per request.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdCreative;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.listeners.AdVideoListener;
import com.zalrelor.youlansdk.utils.AdClickHandler;
import com.zalrelor.youlansdk.utils.Downloader;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;
import com.zalrelor.youlansdk.views.base.VideoPlayerView;

/**
 * 视频广告
 */
public class AdVideo extends RelativeLayout implements AdRequestCallback, VideoPlayerView.MediaPlayerListener {
	private VideoPlayerView videoPlayer;
	private ImageView logoView;
	private ImageView adImageView;
	private AdResponse adResponse;

	private String adSpaceId;
	private Context context;
	private AdVideoListener listener;
	/**
	 * Passed to AdManager as they are, with no fallback to the window size when they are zero.
	 */
	private int requestWidth = 0, requestHeight = 0;
	/**
	 * Seconds, sent with each request together with maxDuration; setMnd and setMxd change them
	 * without any check.
	 */
	private int minDuration = 15;
	private int maxDuration = 60;

	/**
	 * Each quartile is tracked once per request.
	 */
	private boolean progress25Reported = false;
	private boolean progress50Reported = false;
	private boolean progress75Reported = false;

	private boolean closed = false;

	public AdVideo(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public AdVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		this.context = context;
		initViews();
	}

	private void initViews() {
		this.videoPlayer = new VideoPlayerView(context);
		videoPlayer.setShowSoundButton(false);
		videoPlayer.setShowCloseButton(false);
		videoPlayer.setShowProgress(true);
		videoPlayer.setAdMediaPlayerListener( this );
		// A tap tracks code 11 and passes the same code to AdClickHandler; any exception is logged
		// instead of thrown.
		videoPlayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if (listener != null){
						listener.onClick();
					}
					EventTracker.getInstance().track(adResponse, 11);

					AdClickHandler.handle(context, adResponse, 11, listener);
				} catch (Exception ex) {
					ErrorLogger.log(AdVideo.class, ex);
				}
			}
		});
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoPlayer.setLayoutParams(lp);
		addView(videoPlayer);
		Drawable adDrawable = getResources().getDrawable(ResourceHelper.getResourceId(getContext(), "ylsdk_ad"));
		this.adImageView = new ImageView(context);
		adImageView.setImageDrawable(adDrawable);
		int adWidth = Utils.dip2px(getContext(), 30);
		// Keeps the drawable's ratio at 30dp wide, then adds 15 px to the height.
		int adHeight = (int) Math.round((double) adWidth * 1.0 / (double) adDrawable.getIntrinsicWidth() * (double) adDrawable.getIntrinsicHeight()) + 15;
		LayoutParams adLp = new LayoutParams(adWidth, adHeight);
		adLp.addRule(ALIGN_PARENT_BOTTOM);
		adLp.addRule(ALIGN_PARENT_LEFT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			adLp.addRule(ALIGN_PARENT_START);
		}
		adImageView.setLayoutParams(adLp);
		addView(adImageView);
		Drawable logoDrawable = getResources().getDrawable(ResourceHelper.getResourceId(getContext(), "ylsdk_logo"));
		int w = Utils.dip2px(getContext(), 60);
		int h = (int) Math.round((double) w * 1.0 / (double) logoDrawable.getIntrinsicWidth() * (double) logoDrawable.getIntrinsicHeight()) + 15;
		logoView = new ImageView(context);
		logoView.setImageDrawable(logoDrawable);
		LayoutParams logoLp = new LayoutParams(w, h);
		logoLp.addRule(ALIGN_PARENT_BOTTOM);
		logoLp.addRule(ALIGN_PARENT_RIGHT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			logoLp.addRule(ALIGN_PARENT_END);
		}
		logoView.setLayoutParams(logoLp);
		addView(logoView);
	}

	@Override
	public void onSuccess(AdResponse adResponse) {
		// Stored before the checks, so even a null response replaces the earlier one.
		this.adResponse = adResponse;
		String errorMsg = "no response was found";
		do {
			if( adResponse == null )
				break;

			AdCreative creative = adResponse.getCreative();
			if( creative == null ) {
				errorMsg = "failed get material";
				break;
			}

			// Downloads the creative first; the player then gets result.getUrl(), not
			// creative.url.
			Downloader.download(creative.url, new ActionCallback<Downloader.DownloadResult>() {
				@Override
				public void action(Downloader.DownloadResult result, int resultCode, Exception ex) {
					do{
						// A null result or any code other than 1 breaks to the download failure
						// below.
						if (result == null  || resultCode != 1) break;

						try{
							if (listener != null) {
								listener.onAdReady();
							}

							// onAdReady fires before the URL is set, and the impression is tracked
							// once setVideoUrl returns.
							videoPlayer.setVideoUrl(result.getUrl());

							//notify track impression
							EventTracker.getInstance().track(AdVideo.this.adResponse, 2);

						}catch (Exception e){
							onFailed("failed get material");
						}finally {
							// Closes the result on success and on error; the return after it skips
							// the download failure call.
							result.close();
						}

						return;
					}while (false);

					onFailed("failed to download creative");
				}
			});
			return;
		} while (false);

		onFailed(errorMsg);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			setAdSpaceId(attrs.getAttributeValue(null, "adspace_id"));
			this.context = context;
		}
	}

	private void requestAd() {
		// Cleared for each request so the quartiles can be reported again.
		this.progress75Reported = false;
		this.progress50Reported = false;
		this.progress25Reported = false;
		closed = false;
		AdManager.requestAd(
				this.context,
				this.adSpaceId,
				requestWidth,
				requestHeight,
				minDuration,
				maxDuration,
				this);
	}

	/**
	 * Tells the listener once per request; no timer needs cancelling here.
	 */
	private void notifyClosed(){
		if (!closed){
			closed = true;
			if (this.listener != null) listener.closed();
		}
	}

	// set adspaceid
	public void setAdSpaceId(String adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	public void setListener(AdVideoListener listener) {
		this.listener = listener;
	}

	public void setMnd(int duration) {
		minDuration = duration;
	}

	public void setMxd(int duration) {
		maxDuration = duration;
	}

	public void setSize(int width, int height) {
		this.requestWidth = width;
		this.requestHeight = height;
	}

	public void start() {
		if (Build.VERSION.SDK_INT < 14) {
			return;
		}
		requestAd();
	}

	public void start(String adSpaceId) {
		setAdSpaceId(adSpaceId);
		start();
	}

	public void start(String adSpaceId, AdVideoListener listener) {
		setListener(listener);
		start(adSpaceId);
	}

	public void closeAd() {
		// This tracking call has no closed check and runs each time; the listener still hears
		// closed only once.
		EventTracker.getInstance().track(adResponse, 20);

		notifyClosed();
		Utils.closeSelf(this);
	}

	@Override
	public void onCompletion() {
		// Sends code 23 and tells the listener the video finished; the view stays open until
		// closed separately.
		EventTracker.getInstance().track(adResponse, 23);

		if (listener != null) {
			listener.finished();
		}
	}

	public void onDestroy() {
		videoPlayer.destroyDrawingCache();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		notifyClosed();
		videoPlayer.destroyDrawingCache();
	}

	/**
	 * Player errors reach the listener the same way as request failures.
	 */
	@Override
	public void onError(int errorCode, String errorMsg) {
		if (this.listener != null){
			listener.failed(errorMsg);
		}
	}

	@Override
	public void onFailed(String errorMsg) {
		if (this.listener != null){
			listener.failed(errorMsg);
		}
	}

	/**
	 * Only forwards to the player; the view has no lifecycle hooks of its own to pause playback.
	 */
	public void onPause() {
		videoPlayer.pause();
	}

	@Override
	public void onPlayStarted(int duration) {
		EventTracker.getInstance().track(adResponse, 22);

		if (listener != null) {
			listener.onPlayStarted( duration );
		}
	}

	@Override
	public void onProgress(int progress) {

		//notify video tracking event
		do {
			// Marks are checked from the highest down, so a single jump from 10 to 80 reports only
			// the 75 mark, and 25 and 50 are then never sent for that request.
			if( progress >= 75){
				if( progress75Reported ) return;
				progress75Reported = true;
				EventTracker.getInstance().track(adResponse, 31);
			}else if( progress >= 50){
				if( progress50Reported ) return;
				progress50Reported = true;

				EventTracker.getInstance().track(adResponse, 30);
			}else if( progress >= 25){
				if( progress25Reported ) return;
				progress25Reported = true;

				EventTracker.getInstance().track(adResponse, 29);
			}else{
				return;
			}
		}while (false);
	}

	public void onResume() {
		videoPlayer.resume();
	}
}

/*
 * Shows a full-screen ad: a static image goes in an ImageView, and a GIF or HTML5 creative goes in
 * a WebView. A logo sits at the top left and a tappable countdown at the top right. start asks
 * AdManager for an ad, and the answer comes back through onSuccess or onFailed. On success the
 * creative is downloaded or loaded, sized by layoutAd and tracked, and a MyCount timer starts. The
 * timer ending, a tap on the countdown, or detaching all close the view, and notifyClosed tells
 * the listener once, guarded by the closed flag that requestAd resets.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdCreative;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.ScaleType;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdFullScreenListener;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.AdClickHandler;
import com.zalrelor.youlansdk.utils.Downloader;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.EventTracker;
import com.zalrelor.youlansdk.utils.ResourceHelper;
import com.zalrelor.youlansdk.utils.Utils;

/**
 * 开屏广告
 */
public class AdFullScreen extends RelativeLayout implements AdRequestCallback {
	private ImageView adImageView;
	private WebView webView;

	private ImageView logoView;
	private TextView countdownView;
	private AdResponse adResponse;

	private String adSpaceId;
	private Context context;
	private AdFullScreenListener listener;
	/**
	 * Zero by default; requestAd uses these only when their product is positive, otherwise it asks
	 * for the window size.
	 */
	private int requestWidth = 0, requestHeight = 0;
	private int defaultDuration = 5;
	/**
	 * Seconds the countdown runs; setDuration never lets it fall below defaultDuration.
	 */
	private int duration = defaultDuration;
	/**
	 * Fit_X scales the image by width through a matrix; any other value places both creatives in a
	 * rect from Utils.calcuAdViewRect and uses FIT_CENTER.
	 */
	private ScaleType scaleType = ScaleType.Fit_X;

	/**
	 * Created afresh for each creative that loads; notifyClosed cancels it so onFinish cannot
	 * close the view again.
	 */
	private MyCount countDownTimer;
	/**
	 * Set by notifyClosed and cleared by requestAd, so the listener hears closed at most once per
	 * request.
	 */
	private boolean closed = false;

	public AdFullScreen(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public AdFullScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		// readAttributes stores the context only when attrs is non-null, so it is stored again
		// here before initViews needs it.
		readAttributes(context, attrs);
		this.context = context;
		initViews();
	}

	private void initViews() {
		logoView = new ImageView(context);
		// Hidden until layoutAd has placed an ad.
		logoView.setVisibility(View.INVISIBLE);
		Drawable d = getResources().getDrawable(ResourceHelper.getResourceId(getContext(), "ylsdk_logo"));
		logoView.setImageDrawable(d);
		int w = Utils.dip2px(getContext(), 60);
		// Keeps the drawable's aspect ratio at a width of 60dp: a 120x40 drawable gives h = w / 3.
		int h = (int)Math.round( (double)w * 1.0 / (double) d.getIntrinsicWidth() * (double) d.getIntrinsicHeight() );


		adImageView = new ImageView(context);
		adImageView.setScaleType( ImageView.ScaleType.MATRIX );
		adImageView.setId(Utils.generateViewId());
		// Shared by the image view and the web view, so a tap on either creative is handled the
		// same way.
		OnTouchListener onTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only ACTION_UP is handled; returning true for every other action, ACTION_DOWN
				// included, keeps the rest of the gesture coming to this listener.
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						try {
							// a click only counts when released inside the view
							if( event.getX() > 0 && event.getY() > 0 && event.getX() < (view.getRight() - view.getLeft()) && event.getY() < (view.getBottom() - view.getTop()) ){
								if (listener != null){
									listener.onClick();
								}
								EventTracker.getInstance().track(adResponse, 11);

								AdClickHandler.handle(context, adResponse, 11, listener);
								// Leaves the release unconsumed so the view's own touch handling
								// also sees it.
								return false;
							}
						}catch (Exception ex){
							ErrorLogger.log(AdFullScreen.class, ex);
							return false;
						}
				}
				// An UP outside the bounds falls through to here and is consumed without a click.
				return true;
			}
		};
		adImageView.setOnTouchListener(onTouchListener);
		// 广告区域
		LayoutParams adViewLp = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT  );
		addView(adImageView, adViewLp);

		//广告div
		this.webView = new WebView(context);
		// Together with the wide viewport and overview mode settings below, this lets the page
		// zoom out to fit the view's width.
		webView.setInitialScale(1);
		webView.setOnTouchListener(onTouchListener);
		// Transparent, so whatever is behind shows around a GIF that does not fill the area.
		webView.setBackgroundColor(0);
		WebSettings webSettings = webView.getSettings();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			// Lets HTML5 media start without a tap.
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// Added after the image view so it sits above it; onSuccess switches which of the two is
		// visible.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// LOGO
		LayoutParams logoLp = new LayoutParams(w, h);
		logoLp.addRule(ALIGN_PARENT_TOP);
		logoLp.addRule(ALIGN_PARENT_LEFT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			logoLp.addRule(ALIGN_PARENT_START);
		}
		addView(logoView, logoLp);


		// 倒计时
		countdownView = new TextView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ALIGN_PARENT_RIGHT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			lp.addRule(ALIGN_PARENT_END);
		}
		// Shows the duration at construction, normally the default 5; onTick overwrites it once
		// the timer runs.
		countdownView.setText(String.format("广告剩余%s秒", duration));
		// Uses the larger of 15 and 5dp converted to pixels.
		countdownView.setTextSize(Math.max(15, Utils.dip2px(context, 5)));
		countdownView.setTextColor(Color.WHITE);
		countdownView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The countdown label doubles as the skip control.
				closeAd();
			}
		});
		addView(countdownView, lp);
	}


	/**
	 * Counts down duration seconds in 500 ms steps, updating the label and closing the ad at the
	 * end.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			adImageView.setVisibility(View.INVISIBLE);
			countdownView.setVisibility(View.INVISIBLE);

			EventTracker.getInstance().track(adResponse, 21);

			Utils.closeSelf(AdFullScreen.this);
			notifyClosed();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Rounds to the nearest second: 4500 ms left shows 5, and 3900 ms shows 4.
			countdownView.setText(String.format("广告剩余%s秒",
					(int) Math.round( (double) millisUntilFinished / 1000.0)));
		}
	}

	public void closeAd() {
		// Ignores a second close, including one after the timer or a detach has already closed the
		// ad.
		if (closed) return;

		EventTracker.getInstance().track(adResponse, 20);

		// Runs before closeSelf, so the timer stops first and a later notifyClosed from detaching
		// finds closed already set.
		notifyClosed();
		Utils.closeSelf(this);
	}

	public int getDuration() {
		return this.duration;
	}

	public ScaleType getScaleType() {
		return this.scaleType;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching by any route counts as a close: the timer stops and the listener is told once.
		notifyClosed();
	}

	@Override
	public void onFailed(String errorMsg) {
		if (this.listener != null){
			listener.failed(errorMsg);
		}
	}

	/**
	 * targetW and targetH are the creative's natural size in pixels.
	 */
	private void layoutAd( int targetW, int targetH){
		if( scaleType.equals(ScaleType.Fit_X)){
			// The product check avoids dividing by a zero width. For example, a view 1080 wide and
			// an image 540 wide give a scale of 2.0 on both axes, so the width fills and the
			// height keeps the ratio.
			if( getMeasuredWidth() * targetW > 0){
				Matrix matrix = new Matrix();
				matrix.setScale( getMeasuredWidth() * 1.0f / targetW,  getMeasuredWidth() * 1.0f / targetW);
				adImageView.setImageMatrix(matrix);
			}
		}else {
			Rect rect = Utils.calcuAdViewRect(
					getMeasuredWidth(),
					getMeasuredHeight(),
					targetW,
					targetH );
			if (rect != null) {
				// rect.right and rect.bottom are added to left and top, so they act as width and
				// height here; the web view gets the same box.
				adImageView.layout(
						rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom);
				webView.layout(
						rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom);
			}
		}

		// The logo and countdown appear only once an ad has been laid out.
		logoView.setVisibility(View.VISIBLE);
		countdownView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int w = 0, h = 0;
		// After a size change with a bitmap showing, the size comes from the bitmap; otherwise it
		// comes from the creative's declared size.
		if (changed && adImageView != null && adImageView.getDrawable() != null){
			// A drawable that is not a bitmap ends the pass without calling layoutAd.
			if( !(adImageView.getDrawable() instanceof BitmapDrawable)) return;
			Bitmap bitmap = ((BitmapDrawable) adImageView.getDrawable()).getBitmap();
			if (bitmap == null) return;
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}else {
			if (adResponse == null) return;
			AdCreative creative = adResponse.getCreative();
			if( creative == null ) return;
			w = creative.width;
			h = creative.height;
		}
		// Repeated on each pass because super.onLayout places the children again, which would undo
		// the custom placement.
		layoutAd( w, h);
	}

	@Override
	public void onSuccess(AdResponse adResponse) {
		String errorMsg = "no response was found";
		// do/while(false) lets each check break to the single onFailed call at the end, carrying
		// its own message.
		do {
			if (adResponse == null) break;
			AdCreative creative = adResponse.getCreative();
			if (creative == null || Utils.isNullOrEmpty(creative.url)) {
				errorMsg = "no creative was found";
				break;
			}
			// Stored only after the checks pass; a rejected response leaves the field as it was.
			this.adResponse = adResponse;

			// Clears any page left from an earlier ad before the new creative loads.
			webView.loadUrl("about:blank");

			if(creative.type.equals("img")){
				Downloader.download(creative.url, new ActionCallback<Downloader.DownloadResult>() {
					@Override
					public void action(Downloader.DownloadResult result, int resultCode, Exception ex) {
						// A missing result or stream, or any code other than 1, counts as a failed
						// download.
						if( result == null || resultCode != 1 || result.getStream() == null){
							onFailed("failed to download creative");
							return;
						}

						try{
							byte[] bytes = Utils.convertStreamToByteArray(result.getStream());
							Bitmap bitmap = Utils.convertByteArrayTobitmap(bytes);
							if (bitmap == null){
								onFailed("failed to decode image creative");
								return;
							}

							if (listener != null){
								listener.onAdReady();
							}

							// A GIF is shown by the web view from its download URL, and the
							// decoded bitmap only supplies its size; other images go into the
							// image view.
							if( Utils.isGif(bytes)){
								layoutAd(bitmap.getWidth(), bitmap.getHeight());
								// GIF
								String html = String.format(
										scaleType.equals(ScaleType.Fit_X) ?
												"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><head><meta charset='UTF-8'/><meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/><style type=\"text/css\">html,body{width:100%%;height:100%%}html{display:table}body{display:table-cell;top:middle;text-align:center}*{margin:0;padding:0}</style></head><body><img id='img' width='%s' height='%s' src=\"%s\"/></body></html>"
												:
												"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><head><meta charset='UTF-8'/><meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/><style type=\"text/css\">html,body{width:100%%;height:100%%}html{display:table}body{display:table-cell;vertical-align:middle;text-align:center}*{margin:0;padding:0}</style></head><body><img id='img' width='%s' height='%s' src=\"%s\"/></body></html>",
										bitmap.getWidth(),
										bitmap.getWidth(),
										bitmap.getHeight(),

										TextUtils.htmlEncode(String.valueOf(result.getUrl())));
								// The page above gets the bitmap width as its viewport width, the
								// bitmap size on the img tag and the URL escaped by htmlEncode;
								// each %% in its styles is a literal percent sign.
								webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
								webView.setVisibility(View.VISIBLE);
								adImageView.setVisibility(View.INVISIBLE);
							}else{
								// Set again here because setScaleType may have run before this
								// creative arrived.
								adImageView.setScaleType(
										scaleType.equals(ScaleType.Fit_X) ? ImageView.ScaleType.MATRIX :
										ImageView.ScaleType.FIT_CENTER);
								adImageView.setImageBitmap( bitmap );
								layoutAd(bitmap.getWidth(), bitmap.getHeight());
								webView.setVisibility(View.INVISIBLE);
								adImageView.setVisibility(View.VISIBLE);
							}
							

							//notify track impression
							EventTracker.getInstance().track(AdFullScreen.this.adResponse, 2);

							// The impression and timer start only after a bitmap decodes; a
							// duration of 5 gives 5000 ms with a tick every 500 ms.
							countDownTimer = new MyCount(duration * 1000, 500);
							countDownTimer.start();
						}catch(Exception ex2){
							onFailed("failed to decode image creative");
						}finally {
							// Closes the download whether decoding worked or not.
							if( result != null ) result.close();
						}
					}
				});
			}else if(creative.type.equals("html5")){
				webView.loadUrl(creative.url);
				webView.setVisibility(View.VISIBLE);
				adImageView.setVisibility(View.INVISIBLE);

				if (listener != null) {
					listener.onAdReady();
				}

				// Uses the creative's declared size when width times height is positive, such as
				// 640x960, and the view's measured size otherwise.
				layoutAd(
						creative.width * creative.height > 0 ? creative.width : getMeasuredWidth(),
						creative.width * creative.height > 0 ? creative.height : getMeasuredHeight()
				);

				//notify track impression
				EventTracker.getInstance().track(AdFullScreen.this.adResponse, 2);

				countDownTimer = new MyCount(duration * 1000, 500);
				countDownTimer.start();
			}else {
				// The return below then skips the generic failure message.
				onFailed("unknown creative type");
			}

			return;
		}while (false);

		onFailed(errorMsg);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// Read with no namespace, as a plain adspace_id attribute in the layout XML.
			setAdSpaceId(attrs.getAttributeValue(null, "adspace_id"));
			this.context = context;
		}
	}

	private void requestAd() {
		closed = false;
		// For example, setSize(0, 1920) gives a product of 0, so the window size is requested
		// instead.
		if (this.requestWidth * this.requestHeight > 0) {
			AdManager.requestAd(this.context, this.adSpaceId, requestWidth, requestHeight, this);
		}else{
			AdManager.requestAd(this.context, this.adSpaceId, Utils.getWindowWidth(context),
					Utils.getWindowHeight(context), this);
		}
	}

	/**
	 * Synchronized and guarded by closed, so the timer ending, a skip tap and a detach together
	 * reach listener.closed at most once per request.
	 */
	private synchronized void notifyClosed(){
		if (!closed){
			closed = true;
			if (this.countDownTimer != null) this.countDownTimer.cancel();
			if (this.listener != null) listener.closed();
		}
	}

	// set adspaceid
	public void setAdSpaceId(String adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	public void setDuration(int duration) {
		// Clamps to at least 5 seconds: 3 becomes 5 and 8 stays 8. The timer reads duration when
		// it is created, so set it before the creative loads.
		this.duration = duration > defaultDuration ? duration : defaultDuration;
	}

	public void setListener(AdFullScreenListener listener) {
		this.listener = listener;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		// Fit_X needs MATRIX so the matrix layoutAd sets takes effect.
		adImageView.setScaleType(
				scaleType.equals(ScaleType.Fit_X) ? ImageView.ScaleType.MATRIX :
						ImageView.ScaleType.FIT_CENTER);
	}

	public void setSize(int width, int height) {
		this.requestWidth = width;
		this.requestHeight = height;
	}

	public void start() {
		// Below API 14 nothing is requested and no listener callback fires.
		if (Build.VERSION.SDK_INT < 14) {
			return;
		}
		requestAd();
	}

	public void start(String adSpaceId) {
		setAdSpaceId(adSpaceId);
		start();
	}

	public void start(String adSpaceId, AdFullScreenListener listener) {
		setListener(listener);
		start(adSpaceId);
	}
}

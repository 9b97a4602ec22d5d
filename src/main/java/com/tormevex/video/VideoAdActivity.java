/*
 * Shows a fullscreen video ad, then reveals a WebView with the ad's HTML, hurl page or landing
 * page when playback completes. onCreate reads all ad data from Intent extras and layers a
 * VideoPlayer over a hidden WebView container. It plays a cached file named by the video URL's MD5
 * when one exists. Player callbacks forward progress, completion and failure to SdkHolder's
 * listener and fire tracking URLs through HttpClient. Link clicks, touches and downloads that
 * resolve to an APK send click trackers, save an AdReport and start DownloadService. onDestroy
 * reports close or failure according to videoCompleted.
 */
package com.tormevex.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;

import com.tormevex.video.net.HttpClient;
import com.tormevex.video.util.AdReport;
import com.tormevex.video.util.AdReporter;
import com.tormevex.video.util.Logger;
import com.tormevex.video.util.Md5Util;
import com.tormevex.video.player.PlayerBase;
import com.tormevex.video.player.PlayerListener;
import com.tormevex.video.player.VideoPlayer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class VideoAdActivity extends Activity implements View.OnTouchListener, DownloadListener, PlayerListener {
	private WebView webView;
	private FrameLayout videoContainer;
	private VideoPlayer videoPlayer;
	private FrameLayout rootLayout;
	/**
	 * Set true only in onPlayerCompleted. It decides whether onDestroy reports a close or a
	 * failure, and stops pause and resume on the player.
	 */
	private boolean videoCompleted = false;
	private String htmlContent;
	private String videoHurl;
	private String videoUrl;
	private Context context;
	private boolean isTouch = false;
	private String landingPage;
	private int notifyMode;

	private ArrayList<String> impUrls = new ArrayList<String>();
	private ArrayList<String> clickUrls = new ArrayList<String>();
	private ArrayList<String> videoStartUrls = new ArrayList<String>();

	private ArrayList<String> downSuccUrls = new ArrayList<String>();
	private ArrayList<String> installSuccUrls = new ArrayList<String>();
	private ArrayList<String> reportUrls = new ArrayList<String>();
	private ArrayList<String> notifyUrls = new ArrayList<String>();
	private ArrayList<String> activeUrls = new ArrayList<String>();
	private String packageName;
	private String appName;
	/**
	 * When true, the close button is shown at once instead of only after the video ends.
	 */
	private boolean skipEnabled=false;
	private ImageButton closeButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.context = this;
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// requestFeature has to come before setContentView at the end of onCreate, or Android
			// throws.
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			if (getIntent().hasExtra(AdKeys.videoUrl)) {
				videoUrl = getIntent().getStringExtra(AdKeys.videoUrl);
			}

			if(TextUtils.isEmpty(videoUrl)){
				// finish() only schedules the close, so the setup below still runs with an empty
				// or null videoUrl.
				finish();
			}

			if (getIntent().hasExtra(AdKeys.impression)) {
				impUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.impression));
			}

			if (getIntent().hasExtra(AdKeys.click)) {
				clickUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.click));
			}

			if (getIntent().hasExtra(AdKeys.videoStart)) {
				videoStartUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.videoStart));
			}

			if (getIntent().hasExtra(AdKeys.downloadSucceeded)) {
				downSuccUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.downloadSucceeded));
			}

			if (getIntent().hasExtra(AdKeys.installSucceeded)) {
				installSuccUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.installSucceeded));
			}

			if (getIntent().hasExtra(AdKeys.active)) {
				activeUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.active));
			}

			if (getIntent().hasExtra(AdKeys.downloadStart)) {
				notifyUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.downloadStart));
			}

			if (getIntent().hasExtra(AdKeys.installStart)) {
				reportUrls.addAll(getIntent().getStringArrayListExtra(AdKeys.installStart));
			}

			if (getIntent().hasExtra(AdKeys.html)) {
				htmlContent = getIntent().getStringExtra(AdKeys.html);
			}
			if (getIntent().hasExtra(AdKeys.videoHurl)) {
				videoHurl = getIntent().getStringExtra(AdKeys.videoHurl);
			}
			if (getIntent().hasExtra(AdKeys.landingPage)) {
				landingPage = getIntent().getStringExtra(AdKeys.landingPage);
			}
			if (getIntent().hasExtra(AdKeys.isTouch)) {
				// Read as a boolean extra. An extra of another type yields the default false.
				isTouch = getIntent().getBooleanExtra(AdKeys.isTouch, false);
			}
			if (getIntent().hasExtra(AdKeys.packageName)) {
				packageName = getIntent().getStringExtra(AdKeys.packageName);
			}
			if (getIntent().hasExtra(AdKeys.appName)) {
				appName = getIntent().getStringExtra(AdKeys.appName);
			}
			if (getIntent().hasExtra(AdKeys.notify)) {
				notifyMode = getIntent().getIntExtra(AdKeys.notify, 0);
			}
			
			// A literal key, not one of AdKeys.
			if (getIntent().hasExtra("video_skip")) {
				skipEnabled = getIntent().getBooleanExtra("video_skip", false);
			}
			
			rootLayout = new FrameLayout(this);
			rootLayout.setBackgroundColor(Color.BLACK);

			videoCompleted = false;
			videoContainer = new FrameLayout(this);
			webView = new WebView(this);

			webView.setAnimationCacheEnabled(true);

			webView.setDrawingCacheEnabled(true);

			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// 禁止水平滚动条
			webView.setHorizontalScrollBarEnabled(false);
			// 保留垂直滚动条
			webView.setVerticalScrollBarEnabled(true);
			webView.setVerticalScrollbarOverlay(true);

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setGeolocationEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setSaveFormData(true);
			webSettings.setAppCacheEnabled(false);
			//是否支持访问本地缓存
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setLightTouchEnabled(true);

			webSettings.setSavePassword(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);

			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);

			// 优化 缓存
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			// 4.4
			if (sdkVersion < android.os.Build.VERSION_CODES.KITKAT) {
				webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
			}

			webSettings.setAppCacheMaxSize(80 * 1024 * 1024);
			File appPublicCacheDir = getCacheDir();
			if (appPublicCacheDir != null) {
				webSettings.setAppCachePath(appPublicCacheDir.getAbsolutePath());
			}

			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				webView.setScrollBarSize(2);
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			webView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

			webView.setWebViewClient(new VideoAdWebViewClient());
			webView.setWebChromeClient(new VideoAdChromeClient());
			webView.setDownloadListener(this);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");

			// Load priority is inline HTML, then the hurl page, then the landing page. The page
			// loads while its container is GONE, so it is ready when the video ends.
			if (TextUtils.isEmpty(htmlContent)) {
				if (!TextUtils.isEmpty(videoHurl)) {
					Logger.log("Debug","load video_hurl "+videoHurl) ;
					webView.loadUrl(videoHurl);
				} else {
					Logger.log("Debug","load lpg "+landingPage) ;
					webView.loadUrl(landingPage);
				}
			} else {
				// The empty base URL gives the inline HTML no origin for resolving relative links.
				webView.loadDataWithBaseURL("", htmlContent, "text/html", "UTF-8", "");
			}
			LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			videoContainer.addView(webView, webParams);
			videoContainer.setVisibility(View.GONE);
			LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout.addView(videoContainer, containerParams);

			videoPlayer = new VideoPlayer(this);
			rootLayout.addView(videoPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Prefer a cached copy of the video when one was downloaded earlier
			File videoCached = new File(DownloadService.cacheDir + Md5Util.md5(videoUrl));
			if(videoCached.exists()){
				videoPlayer.setVideoSource(videoCached.getPath());
			}else{
				videoPlayer.setVideoSource(videoUrl);
			}
			videoPlayer.setPlayerListener(this);
			setContentView(rootLayout);
			
			// If the asset cannot be loaded, the failure is swallowed. Adding the button later
			// then fails inside the handler's own catch.
			try {
				closeButton = new ImageButton(this);
				InputStream is = getAssets().open("tormevex_close.png");
				Drawable d = Drawable.createFromStream(is, "tormevex_close.png");
				is.close();
				closeButton.setBackgroundDrawable(d);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} catch (Exception e) {
			}
			// The touch handler is attached only for touch-enabled ads, so other ads react only
			// through link clicks and downloads.
			if (isTouch) {
				webView.setOnTouchListener(this);
			}

			if(skipEnabled){
				// Message 0 with no delay shows the close button on the next main-loop pass.
				// Without skip it appears only after completion.
				handler.sendEmptyMessageDelayed(0, 0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (SdkHolder.getInstance().getListener() != null) {
				SdkHolder.getInstance().getListener().onVideoAdPlayFailed(e.getMessage());
			}
			finish();
		}
	}

	/**
	 * Fires each URL once through HttpClient with a new Callback. An exception stops the remaining
	 * URLs, is printed, and is not rethrown.
	 */
	public void sendTrackingUrls(ArrayList<String> urls) {
		try {
			for (String url : urls) {
				HttpClient.request(url, null, 260, new Callback(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returning false for back skips Activity's own key handling, which is where the back key
	 * starts being tracked toward onBackPressed. Other keys go to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			if (v != webView) {
				return false;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (landingPage.endsWith(".apk")) {
					sendTrackingUrls(clickUrls);
					downloadApk(landingPage);
					finish();
					break;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Logger.log("onDownloadStart ", " --> " + url + mimetype);
		// Only APK downloads are handled. Any other MIME type is ignored and the WebView stays
		// open.
		if (mimetype.equals("application/vnd.android.package-archive") ){
			downloadApk(url);
			sendTrackingUrls(clickUrls);
			finish();
		}
	}

	/**
	 * The AdReport is saved before DownloadService starts, so the report exists when the download
	 * runs. The Bundle passes the APK URL under the landing-page key along with the package name.
	 */
	private void downloadApk(String url) {
		reportDownloadStart(context, url);
		MessageUtil.showToast(context, "正在下载中...请稍候!");
		Bundle b = new Bundle();
		b.putString(AdKeys.landingPage, url);
		b.putString(AdKeys.packageName, packageName);
		DownloadService.start(context, "b", b);
	}

	private class VideoAdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme().toLowerCase();
				if (scheme.equals("http") || scheme.equals("https")) {
					String path = uri.getPath().toLowerCase();
					if (path.endsWith(".apk")) {
						Logger.log("shouldOverrideUrlLoading ", " --> " + url);
						sendTrackingUrls(clickUrls);
						downloadApk(url);
						finish();
					} else {
						view.loadUrl(url);
						return true;
					}
					// Reached only on the APK branch, after finish() has been called.
					return false;
					
				} else if (scheme.equals("tel")) {
					sendTrackingUrls(clickUrls);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					return true;
					
				} else if (scheme.equals("sms")) {
					sendTrackingUrls(clickUrls);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					return true;
				} else {
					sendTrackingUrls(clickUrls);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					finish();
					return true;
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				return super.shouldOverrideUrlLoading(view, url);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
	}

	private class VideoAdChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Skips the dialog while closing, so no window is shown on a finishing activity.
			if (isFinishing())
				return true;
			new AlertDialog.Builder(VideoAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(message).setPositiveButton("确定", new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();

			// The alert is confirmed at once, so page script continues without waiting for the
			// dialog button.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			// Every confirm is answered with OK before the default handling runs.
			result.confirm();
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Every prompt is answered with its default value.
			result.confirm(defaultValue);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			VideoAdActivity.this.setTitle(title);

			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			VideoAdActivity.this.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Geolocation is always refused, with allow and retain both false, so the page is not
			// asked again for that origin.
			callback.invoke(origin, false, false);
		}
	}

	/**
	 * Builds an AdReport from this ad's callback lists, each flattened with MessageUtil.join, and
	 * stores it through AdReporter. The package name is set only when non-empty. Failures are
	 * swallowed so the download that follows still starts.
	 */
	public void reportDownloadStart(Context context, String url) {
		try {
			AdReport report = new AdReport();
			report.setUrl(url);
			if (!TextUtils.isEmpty(packageName)) {
				report.setPackageName(packageName);
			}

			report.setDownSuccUrls(MessageUtil.join(downSuccUrls));
			report.setInstallSuccUrls(MessageUtil.join(installSuccUrls));
			report.setActiveUrls(MessageUtil.join(activeUrls));
			report.setNotify(notifyMode);

			report.setAppName(appName);
			report.setHostPackage(context.getPackageName());
			report.setDate(DeviceInfo.dateKey());
			report.setReportUrls(MessageUtil.join(reportUrls));
			report.setNotifyUrls(MessageUtil.join(notifyUrls));
			AdReporter.save(context, report);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onPlayerPaused(PlayerBase player) {
	}

	@Override
	public void onPlayerResumed(PlayerBase player) {
	}

	@Override
	public void onPlayerCompleted(PlayerBase player) {
		try {
			if (SdkHolder.getInstance().getListener() != null) {
				SdkHolder.getInstance().getListener().onVideoAdPlayComplete();
			}
			videoCompleted = true;
			videoPlayer.setVisibility(View.GONE);
			webView.requestFocus();
			webView.requestLayout();
			videoContainer.setVisibility(View.VISIBLE);
			sendTrackingUrls(impUrls);

		} catch (Exception e) {
		}finally{
			handler.sendEmptyMessageDelayed(0, 0);
		}
	}

	@Override
	public void onPlayerError(PlayerBase player) {
		if (SdkHolder.getInstance().getListener() != null) {
			SdkHolder.getInstance().getListener().onVideoAdPlayFailed("Video player error");
		}
		// released here, so onDestroy does not report the failure again
		videoPlayer.releasePlayer();
		videoPlayer = null;
		finish();
	}

	@Override
	protected void onResume() {
		// After completion the player is hidden and left paused, so resume is limited to an
		// unfinished video.
		if (videoPlayer != null && !videoCompleted) {
			videoPlayer.resumePlayback();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (videoPlayer != null && !videoCompleted) {
			videoPlayer.pausePlayback();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (videoPlayer != null) {
				// A close before the video finished counts as a play failure, as does an early
				// finish() from onCreate.
				if (videoCompleted) {
					if (SdkHolder.getInstance().getListener() != null) {
						SdkHolder.getInstance().getListener().onVideoAdClose();
					}
				} else {
					if (SdkHolder.getInstance().getListener() != null) {
						SdkHolder.getInstance().getListener().onVideoAdPlayFailed("Video play error");
					}
				}
				videoPlayer.releasePlayer();
				videoPlayer = null;
			}
			if (webView != null)
				webView.destroy();
			System.gc();
		} catch (Throwable e) {
		}

		super.onDestroy();
	}

	/**
	 * Created during construction on the main thread, so it posts to that thread's Looper and may
	 * touch views.
	 */
	Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try {
					// Sizes scale with density: at density 2.0 the button is 58 px square and the
					// outer margins are 0. The top and right margins of 13 are raw pixels, not
					// scaled.
					float scale=context.getResources().getDisplayMetrics().density;
					int margin =(int) (0*scale);
					int size=(int) (29*scale);
					FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(size,size,Gravity.RIGHT|Gravity.TOP);
					layoutParams.setMargins(margin, 13, 13 , margin);
					// A second message finds closeButton already attached, so addView throws and
					// the catch leaves the layout unchanged.
					rootLayout.addView(closeButton,layoutParams);
					rootLayout.requestLayout();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
		
	};
	/**
	 * Guards the start trackers so a player prepared more than once still reports the start only
	 * once.
	 */
	boolean videoStartSent=false;
	@Override
	public void onPlayerProgress(PlayerBase player, int progress, int duration) {
		// Progress goes straight to the listener without touching local state.
		if (SdkHolder.getInstance().getListener() != null) {
			SdkHolder.getInstance().getListener().onVideoAdPlayProgress(progress, duration);
		}
	}

	@Override
	public void onPlayerPrepared(PlayerBase player) {
		if(!videoStartSent){
			sendTrackingUrls(videoStartUrls);
			videoStartSent=true;
		}
		
	}
}

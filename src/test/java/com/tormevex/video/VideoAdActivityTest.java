/*
 * Tests VideoAdActivity with a loopback LocalAdServer answering the tracking URLs and
 * ShadowMediaPlayer playing the video. setUp puts a VideoAdListener on SdkHolder that appends
 * "failed", "complete" and "close" to heard, so each test can check which callbacks fired and in
 * what order. videoAd builds the launching intent with the video, impression, start and click URLs
 * and registers a 3000 ms media entry for the video. Tests add an HTML end card, a player
 * exception, a cached file or APK landing-page extras on top of it. root is also used by
 * DownloadServiceTest to reach the layout.
 */
package com.tormevex.video;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.dorsatro.GameTestBase;
import com.tormevex.video.player.VideoPlayer;
import com.tormevex.video.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class VideoAdActivityTest extends GameTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Progress callbacks are ignored, so heard holds only failure, completion and close, in order.
     */
    private final List<String> heard = new ArrayList<>();
    private LocalAdServer server;

    @Before
    public void setUp() throws IOException {
        server = new LocalAdServer();
        SdkHolder.getInstance().setListener(new VideoAdListener() {
            public void onVideoAdPlayFailed(String msg) { heard.add("failed"); }
            public void onVideoAdPlayComplete() { heard.add("complete"); }
            public void onVideoAdClose() { heard.add("close"); }
            public void onVideoAdPlayProgress(int progress, int duration) { }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent videoAd() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/ad.mp4")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return new Intent(app, VideoAdActivity.class)
                .putExtra(AdKeys.videoUrl, server.url("/ad.mp4"))
                .putStringArrayListExtra(AdKeys.impression, new ArrayList<>(Arrays.asList(server.url("/imp"))))
                .putStringArrayListExtra(AdKeys.videoStart, new ArrayList<>(Arrays.asList(server.url("/start"))))
                .putStringArrayListExtra(AdKeys.click, new ArrayList<>(Arrays.asList(server.url("/click"))));
    }

    /**
     * The layout root is the first child of the content frame; the tests take child 0 as the end
     * card with its WebView first, child 1 as the VideoPlayer and child 2 as the close button.
     */
    static ViewGroup root(VideoAdActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void playsTheVideoThenShowsTheEndCard() throws Exception {
        ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class,
                videoAd().putExtra(AdKeys.html, "<p>Get the game</p>")).setup();
        VideoAdActivity activity = controller.get();
        // The start URL is reported once playback begins.
        LocalAdServer.await(() -> server.count("/start") == 1);

        // Four seconds is past the 3000 ms duration, so the video completes and the end card
        // replaces the player.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        ViewGroup root = root(activity);
        ViewGroup endCard = (ViewGroup) root.getChildAt(0);
        WebView web = (WebView) endCard.getChildAt(0);
        assertEquals(View.VISIBLE, endCard.getVisibility());
        assertEquals(View.GONE, ((VideoPlayer) root.getChildAt(1)).getVisibility());
        assertEquals("<p>Get the game</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        boolean[] located = {true};
        // located starts true, so the check below passes only if the client calls the callback
        // with allow false.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> located[0] = allow);
        assertFalse(located[0]);
        // The impression is reported after the video ends, and start is still counted once.
        LocalAdServer.await(() -> server.count("/imp") == 1);
        assertEquals(1, server.count("/start"));

        ImageButton close = (ImageButton) root.getChildAt(2);
        close.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Completion comes from the played video and close from the button, in that order.
        assertEquals(Arrays.asList("complete", "close"), heard);
    }

    @Test
    public void playerErrorTellsFailedAndFinishes() {
        Intent ad = videoAd();
        // The exception makes preparing the video URL fail, so the activity reports "failed" first
        // and finishes.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("/ad.mp4")), new IOException("unreadable"));
        VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, ad).setup().get();
        idle();
        assertEquals("failed", heard.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutVideoUrlItFinishes() {
        // With no extras at all the activity finishes during setup.
        VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, new Intent(app, VideoAdActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedCopyIsPlayedFirst() throws Exception {
        Intent ad = videoAd();
        // The cache file is DownloadService.cacheDir plus the MD5 of the video URL; the remote URL
        // is set to fail, so playback and the start report can only come from the cached copy.
        File cached = new File(DownloadService.cacheDir + Md5Util.md5(server.url("/ad.mp4")));
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("/ad.mp4")), new IOException("not cached"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, ad).setup().get();
        LocalAdServer.await(() -> server.count("/start") == 1);
        assertFalse(activity.isFinishing());
        // Deleted so the file does not affect later tests.
        cached.delete();
    }

    @Test
    public void apkClickSavesTheReportAndStartsTheDownload() throws Exception {
        String apk = server.url("/game.apk");
        VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, videoAd()
                .putExtra(AdKeys.landingPage, apk).putExtra(AdKeys.isTouch, true)
                .putExtra(AdKeys.packageName, "com.example.adgame").putExtra(AdKeys.appName, "Ad Game")).setup().get();

        WebView web = (WebView) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(0);
        // With isTouch set, a tap on the end card's WebView starts the APK flow.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        assertTrue(activity.isFinishing());
        assertEquals("正在下载中...请稍候!", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(app).getNextStartedService();
        // The service is started with the download action "b" and the landing page in the "extra"
        // bundle.
        assertEquals("b", download.getStringExtra("action"));
        assertEquals(apk, download.getBundleExtra("extra").getString(AdKeys.landingPage));
        // The saved report is found by its landing-page URL with a null package and carries the
        // app name.
        assertEquals("Ad Game", com.tormevex.video.util.AdReporter.find(app, apk, null).getAppName());
        // The click URL is reported once.
        LocalAdServer.await(() -> server.count("/click") == 1);
    }
}

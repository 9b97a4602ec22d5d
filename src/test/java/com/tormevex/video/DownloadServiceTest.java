/*
 * Tests DownloadService against a LocalAdServer on loopback that serves the APK and counts hits on
 * each tracking path. setUp saves an AdReport for PKG, the record the video ad screen keeps after
 * an APK click, and each test then starts one service instance with an "action" extra: "b" to
 * download, "e" to announce a finished download again, "d" for an installed package, plus an
 * optional "extra" bundle. Results are read from the next started activity, the notification
 * posted under PKG.hashCode() and the server's counts. Downloads and reports complete
 * asynchronously, so checks on them poll with LocalAdServer.await.
 */
package com.tormevex.video;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dorsatro.GameTestBase;
import com.tormevex.video.util.AdReport;
import com.tormevex.video.util.AdReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadServiceTest extends GameTestBase {
    private static final String PKG = "com.example.adgame";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private LocalAdServer server;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        server = new LocalAdServer();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // One service is created per test and every start goes straight to it through
        // onStartCommand, so state kept by one start is seen by the next.
        service = Robolectric.buildService(DownloadService.class).create().get();

        // the report that the video ad screen keeps on an APK click
        AdReport report = new AdReport();
        report.setUrl(server.url("/game.apk"));
        report.setPackageName(PKG);
        report.setAppName("Ad Game");
        // MessageUtil.join packs each URL list into the single string the report field holds.
        report.setNotifyUrls(MessageUtil.join(new java.util.ArrayList<>(Arrays.asList(server.url("/down_start")))));
        report.setReportUrls(MessageUtil.join(new java.util.ArrayList<>(Arrays.asList(server.url("/install_start")))));
        report.setDownSuccUrls(MessageUtil.join(new java.util.ArrayList<>(Arrays.asList(server.url("/down_succ")))));
        // Two install-success URLs, so the install test can check that each of them is hit once.
        report.setInstallSuccUrls(MessageUtil.join(new java.util.ArrayList<>(Arrays.asList(server.url("/install_succ"), server.url("/install_succ2")))));
        report.setActiveUrls(MessageUtil.join(new java.util.ArrayList<>(Arrays.asList(server.url("/active")))));
        // Saved before any start so the service can find the report by package when it downloads
        // and installs.
        AdReporter.save(app, report);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp.
        server.stop();
    }

    private void start(String action, Bundle extra) {
        // The "action" extra selects what the service does; "extra" is added only when a bundle is
        // given.
        Intent intent = new Intent(app, DownloadService.class).putExtra("action", action);
        if (extra != null)
            intent.putExtra("extra", extra);
        service.onStartCommand(intent, 0, 1);
    }

    private Bundle apkAd() {
        Bundle extra = new Bundle();
        extra.putString(AdKeys.landingPage, server.url("/game.apk"));
        extra.putString(AdKeys.packageName, PKG);
        return extra;
    }

    /** Downloads the APK and returns the installer intent that the service opened for it. */
    private Intent downloadApk() throws Exception {
        start("b", apkAd());
        // peek leaves the intent queued so the next line can take it; the wait ends once the
        // service opens the installer.
        LocalAdServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps the APK ad's end card in the video ad screen and runs the download service call it makes. */
    private void tapAd() {
        String video = server.url("/ad.mp4");
        // A 3000 ms entry is registered for the video URL so the shadow player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, new Intent(app, VideoAdActivity.class)
                .putExtra(AdKeys.videoUrl, video).putExtra(AdKeys.landingPage, server.url("/game.apk"))
                .putExtra(AdKeys.isTouch, true).putExtra(AdKeys.packageName, PKG).putExtra(AdKeys.appName, "Ad Game")).setup().get();
        ((ViewGroup) VideoAdActivityTest.root(activity).getChildAt(0)).getChildAt(0)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // startService from the activity only queues the intent in the shadow application, so the
        // test hands it to the same service instance, here with startId 2.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    private String notificationText() {
        // The notification is looked up by PKG.hashCode(); null means none is posted for the
        // package.
        Notification shown = notifications.getNotification(PKG.hashCode());
        return shown == null ? null : shadowOf(shown).getContentText().toString();
    }

    @Test
    public void downloadsOpensTheInstallerAndATapOnTheSameAdReusesTheApk() throws Exception {
        Intent installer = downloadApk();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("game.apk"));
        // The report saved in setUp now holds the downloaded file's path, found by package with an
        // empty URL.
        assertEquals(installer.getData().getPath(), AdReporter.find(app, "", PKG).getApkPath());
        assertEquals("Ad Game已下载完成,点击请安装!", notificationText());
        // The download reports download start, install start and download success once each.
        LocalAdServer.await(() -> server.count("/down_start") == 1 && server.count("/install_start") == 1 && server.count("/down_succ") == 1);

        tapAd();
        assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());
        tapAd();
        assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());
        // Two taps on the same ad open the installer for the same file while /game.apk was fetched
        // only once, so the finished APK is reused.
        assertEquals(1, server.count("/game.apk"));
    }

    @Test
    public void downloadsAnApkThatNoReportWasKeptFor() throws Exception {
        Bundle extra = new Bundle();
        // A query string and a different package mean no saved report matches, yet the download
        // still ends in the installer.
        extra.putString(AdKeys.landingPage, server.url("/game.apk?from=banner"));
        extra.putString(AdKeys.packageName, "com.example.other");
        start("b", extra);
        LocalAdServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void reannouncesAFinishedApkThenHandlesItsInstall() throws Exception {
        downloadApk();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        start("e", null);
        LocalAdServer.await(() -> notificationText() != null);
        assertEquals("Ad Game已下载完成,点击请安装!", notificationText());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(PKG, PKG + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity is registered for PKG so the package appears installed and
        // launchable; the "d" action is expected to start exactly this component.
        pm.addIntentFilterForActivity(main, launcher);
        Bundle installed = new Bundle();
        installed.putString("pkg", PKG);
        start("d", installed);

        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("Ad Game已安装成功,进去玩耍吧!", notificationText());
        // Both install-success URLs and the activation URL are reported once each.
        LocalAdServer.await(() -> server.count("/install_succ") == 1 && server.count("/install_succ2") == 1 && server.count("/active") == 1);
    }
}

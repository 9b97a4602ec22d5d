/*
 * Runs as a started Android service that downloads APK files from ad landing URLs, asks for their
 * installation, posts progress and completion notifications, and sends tracking URL lists at each
 * stage. Commands arrive as intents built by start with an action string: "b" queues a download or
 * re-prompts a stored APK, "d" handles an installed package, and "e" scans saved reports for APKs
 * still waiting to be installed. The DownloadManager calls back into this service through
 * DownloadListener. The static pendingTasks map links each download id to its AdReport until
 * success or failure, and enqueuedNames stops the same package from being queued twice.
 * Notifications for one package share the id key.hashCode(), so each new state replaces the
 * previous one.
 */
package com.tormevex.video;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tormevex.video.net.HttpClient;
import com.tormevex.video.util.AdReport;
import com.tormevex.video.util.AdReporter;
import com.tormevex.video.util.IntentResolver;
import com.tormevex.video.util.Logger;
import com.tormevex.video.downloader.DownloadListener;
import com.tormevex.video.downloader.DownloadManager;
import com.tormevex.video.downloader.DownloadRequest;
import com.tormevex.video.downloader.Priority;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements DownloadListener {
    /**
     * Static, so the manager and its queued downloads outlive a single service instance. It is
     * created lazily, with three download threads, by the first "b" command or check run.
     */
    private static DownloadManager downloadManager;
    private ThreadPoolExecutor executor;

    /**
     * Maps a DownloadManager id to the report for that download. Entries are added when a request
     * is queued and removed in onSuccess or onFailure.
     */
    private static ConcurrentHashMap<Integer, AdReport> pendingTasks = new ConcurrentHashMap<Integer, AdReport>();
    /**
     * Package names with a download in flight. The "b" branch checks it before queuing, and it is
     * cleared on success or on final failure.
     */
    private static HashSet<String> enqueuedNames = new HashSet<>();
    /**
     * Ids of downloads that are already a second attempt, so onFailure queues each report at most
     * once more.
     */
    private static HashSet<Integer> retriedTasks = new HashSet<>();
    /**
     * Built once when the class loads, from the external storage root plus a fixed subfolder.
     */
    public static final String cacheDir = Environment.getExternalStorageDirectory().toString() + File.separator + "TormeVexVideo/Cache/";
    private NotificationManager notificationManager;

    /**
     * executor is an instance field with no initializer, so it is still null here and a two-thread
     * pool is always created.
     */
    public DownloadService() {
        if (executor == null)
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
    }


    /**
     * Callers pass one of the action codes read by onStartCommand. extra carries the bundle that
     * the "b" and "d" branches read.
     */
    public static void start(Context context, String action, Bundle extra) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", action);
        if (extra != null)
            intent.putExtra("extra", extra);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        // shutdown lets a running or queued check finish but accepts no new work.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, is ignored.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        // All command handling sits inside one catch of Throwable, so a missing bundle or key
        // prints a stack trace and the service keeps running.
        try {
            String action = intent.getStringExtra("action");
            if ("b".equals(action)) {
                Bundle params = intent.getBundleExtra("extra");
                String url = params.getString(AdKeys.landingPage);
                String pkgName = params.getString(AdKeys.packageName);
                // Looks up a saved report by landing URL and package name. A non-null result means
                // this ad was handled before and may hold a stored APK path.
                AdReport report = AdReporter.find(this, url, pkgName);
                if (report != null) {
                    // APK already downloaded: prompt the install instead of downloading again
                    String packageName = getPackageNameFromApk(report.getApkPath(), this);
                    // getPackageNameFromApk returns null when the file is missing or cannot be
                    // parsed. A non-empty name therefore shows the stored APK is still usable;
                    // otherwise the code falls through and downloads it again.
                    if (!TextUtils.isEmpty(packageName)) {
                        openInstaller(this, report.getApkPath());
                        showDownloadCompleteNotification(this, packageName, report.getApkPath(), report.getAppName(), report.getNotifyMode());
                        if (!TextUtils.isEmpty(report.getInstallStartUrls()))
                            submitUrls(UrlParser.parse(report.getInstallStartUrls()));
                        return super.onStartCommand(intent, flags, startId);
                    }
                }
                // While a package is in flight, repeated "b" intents for it do nothing until
                // onSuccess or onFailure clears the name.
                if (!enqueuedNames.contains(pkgName)) {
                    if (report == null) {
                        report = new AdReport();
                        report.setUrl(url);
                        report.setPackageName(pkgName);
                    }
                    // Same lazy creation as in the check runnable; whichever runs first builds the
                    // shared manager.
                    if (downloadManager == null) {
                        downloadManager = new DownloadManager.Builder().context(this)
                                .threadPoolSize(3)
                                .build();
                    }
                    // The manager retries up to five times, five seconds apart. It reports
                    // progress every two seconds, which paces the onProgress notification updates.
                    DownloadRequest request = new DownloadRequest.Builder()
                            .url(url)
                            .downloadListener(this)
                            .retryTime(5)
                            .retryInterval(5L, TimeUnit.SECONDS)
                            .progressInterval(2L, TimeUnit.SECONDS)
                            .priority(Priority.HIGH)
                            .build();
                    int downloadId = downloadManager.add(request);
                    // An id of -1 means the request was not accepted, so no report is stored for
                    // it.
                    if (downloadId != -1) {
                        pendingTasks.put(downloadId, report);
                    }
                    enqueuedNames.add(pkgName);
                    if (!TextUtils.isEmpty(report.getDownloadStartUrls()))
                        submitUrls(UrlParser.parse(report.getDownloadStartUrls()));
                }
            } else if ("d".equals(action)) {
                if (intent.hasExtra("extra")) {
                    // The "pkg" key names the installed package. Its download-complete
                    // notification is cleared first, since both use the id pkg.hashCode().
                    String pkg = intent.getBundleExtra("extra").getString("pkg");
                    cancelNotification(this, pkg);
                    // The URL passed here is empty, so this lookup is keyed on the package name.
                    AdReport report = AdReporter.find(this, "", pkg);
                    if (report != null) {
                        if (!TextUtils.isEmpty(report.getInstalledUrls()))
                            submitUrls(UrlParser.parse(report.getInstalledUrls()));

                        if (!TextUtils.isEmpty(report.getOpenUrls())) {
                            Logger.log("DownloadService", report.getOpenUrls());
                            ArrayList<String> openUrls = UrlParser.parse(report.getOpenUrls());
                            // The app is launched and the open URLs are sent only when the list is
                            // non-empty and the package has a launch intent.
                            if (openUrls.size() > 0) {
                                Intent launchApp = getPackageManager().getLaunchIntentForPackage(pkg);
                                if (launchApp != null) {
                                    launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    this.startActivity(launchApp);
                                    submitUrls(openUrls);
                                }
                            }
                        }
                        // Replaces the cleared notification with one that opens the installed app.
                        showInstalledNotification(this, pkg, report.getApkPath(), report.getAppName());
                    }
                }
            } else if ("e".equals(action)) {
                // Creates a single-thread pool only if none exists; the constructor has normally
                // made one already.
                if (executor == null) {
                    executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
                }
                scheduleCheck();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void scheduleCheck() {
        // Skips queuing when the same runnable is already waiting, so repeated "e" commands do not
        // stack up checks. A check that is already running is no longer in the queue, so one more
        // can be queued behind it.
        if (!executor.getQueue().contains(mCheckUnfinishedRunnable)) {
            executor.execute(mCheckUnfinishedRunnable);
        }
    }

    /**
     * Runs on the executor because loading every saved report and parsing each APK reads storage.
     */
    private Runnable mCheckUnfinishedRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<AdReport> reports = AdReporter.loadAll(DownloadService.this);
            if (downloadManager == null) {
                downloadManager = new DownloadManager.Builder().context(DownloadService.this)
                        .threadPoolSize(3)
                        .build();
            }
            Logger.log("mCheckUnfinishedRunnable", "size " + reports.size());
            for (AdReport report : reports) {
                String pkg = report.getPackageName();
                if (!TextUtils.isEmpty(pkg)) {
                    // A report counts as pending only when its package is not installed and its
                    // APK still parses. For those reports, the ready-to-install notification is
                    // shown again if the report has an app name.
                    boolean canInstall = !IntentResolver.isInstalled(DownloadService.this, pkg);
                    if (canInstall) {
                        String packageName = getPackageNameFromApk(report.getApkPath(), DownloadService.this);
                        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(report.getAppName())) {
                            showDownloadCompleteNotification(DownloadService.this, packageName, report.getApkPath(), report.getAppName(), report.getNotifyMode());
                        }
                    }
                }
                Logger.log("mCheckUnfinishedRunnable", report.toString());
            }
        }
    };

    private void showInstalledNotification(Context context, String key, String apkPath, String appName) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Falls back to an empty intent when the package has no launcher activity, so the
            // notification still gets a content intent.
            Intent launchApp = getPackageManager().getLaunchIntentForPackage(key);
            if (launchApp == null)
                launchApp = new Intent();
            launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setWhen(System.currentTimeMillis());
            builder.setOnlyAlertOnce(true);
            // Uses the app name for title and text when one is set, otherwise the package name.
            // The text is fixed Chinese wording.
            if (TextUtils.isEmpty(appName)) {
                builder.setContentTitle(key);
                builder.setContentText(key + "已安装成功,进去玩耍吧!");
                builder.setContentIntent(PendingIntent.getActivity(context, 0, launchApp, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentTitle(appName);
                builder.setContentText(appName + "已安装成功,进去玩耍吧!");
                builder.setContentIntent(PendingIntent.getActivity(context, 0, launchApp, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // key.hashCode() is the id the other notification methods use, so this replaces the
            // package's earlier notification.
            notificationManager.notify(key.hashCode(), builder.build());
        } catch (Exception e) {
        }

    }

    private void cancelNotification(Context context, String key) {
        try {
            // Any exception, such as a null key, is swallowed so that cancelling never disturbs
            // the caller.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(key.hashCode());
            Logger.log("cancelNotification ", key + " " + key.hashCode());
        } catch (Exception e) {
        }
    }

    /**
     * Sends each URL through HttpClient with the value 260 and a new Callback, and reads no
     * response here. An exception stops the rest of the list and prints a stack trace.
     */
    public void submitUrls(ArrayList<String> urls) {
        try {
            for (String url : urls) {
                HttpClient.request(url, null, 260, new Callback(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openInstaller(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private String getPackageNameFromApk(String path, Context context) {
        String pkgName = null;
        try {
            // getPackageArchiveInfo parses the file without installing it. It returns null for a
            // missing or invalid archive, which leaves pkgName null.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            if (info != null)
                pkgName = info.packageName;
        } catch (Throwable e) {
        }
        return pkgName;
    }


    @Override
    public void onStart(int downloadId, long totalBytes) {
    }

    @Override
    public void onProgress(int downloadId, long downBytes, long totalBytes) {
        // Only downloads queued by this service update a notification; other ids are ignored.
        if (pendingTasks.containsKey(downloadId)) {
            AdReport record = pendingTasks.get(downloadId);

            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(0);
            float per = downBytes;
            // The formatter rounds to a whole number: 1,500,000 of 3,000,000 bytes gives 50 and
            // the text "50%". A total of zero or less shows "0%".
            per = totalBytes > 0 ? (per / totalBytes) * 100 : 0;
            String ratio = formatter.format(per) + "%";
            showDownloadingNotification(this, record.getPackageName(), record.getAppName(), ratio);
            Logger.log("onProgress " + ratio, record.getPackageName() + " downloadId " + downloadId + " bytesWritten " + downBytes + " totalBytes " + totalBytes + " appname " + record.getAppName());
        }
    }

    private void showDownloadingNotification(Context context, String key, String appName, String ratio) {
        try {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setWhen(System.currentTimeMillis());
            builder.setOnlyAlertOnce(true);
            Intent nullIntent = new Intent();
            if (TextUtils.isEmpty(appName)) {
                builder.setContentTitle(key);
                builder.setContentText(key + "已下载" + ratio);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, nullIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentTitle(appName);
                builder.setContentText(appName + "已下载" + ratio);
                builder.setContentIntent(PendingIntent.getActivity(context, 0, nullIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            notificationManager.notify(key.hashCode(), builder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSuccess(int downloadId, String filePath) {
        Logger.log("onSuccess " + downloadId, " --> " + filePath);
        // The package is released from enqueuedNames before any checks, so it can be queued again
        // even if the file turns out not to be a valid APK.
        AdReport task = pendingTasks.get(downloadId);
        if (task != null)
            enqueuedNames.remove(task.getPackageName());
        try {
            if (pendingTasks.containsKey(downloadId)) {
                File apkFile = new File(filePath);
                String packageName = getPackageNameFromApk(apkFile.getPath(), this);
                // If the downloaded file does not parse as an APK, no URLs are sent and no
                // installer opens; the finally block still drops the id.
                if (!TextUtils.isEmpty(packageName)) {
                    AdReport record = pendingTasks.get(downloadId);
                    if (record != null) {

                        // The install-start and download-done URLs are sent before the installer
                        // opens.
                        if (!TextUtils.isEmpty(record.getInstallStartUrls()))
                            submitUrls(UrlParser.parse(record.getInstallStartUrls()));

                        if (!TextUtils.isEmpty(record.getDownloadDoneUrls()))
                            submitUrls(UrlParser.parse(record.getDownloadDoneUrls()));

                        openInstaller(this, filePath);
                        showDownloadCompleteNotification(this, packageName, filePath, record.getAppName(), record.getNotifyMode());
                        pendingTasks.remove(downloadId);
                        // A fresh report holding only the file path, date and host package is
                        // saved under the package name. Later "b" commands and the check runnable
                        // find it there and reuse the APK instead of downloading again.
                        record = new AdReport();
                        record.setApkPath(filePath);
                        record.setDate(DeviceInfo.dateKey());
                        record.setHostPackage(getPackageName());
                        AdReporter.save(this, record, packageName);
                    } else {
                        openInstaller(this, filePath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pendingTasks.remove(downloadId);
        }
    }

    @Override
    public void onFailure(int downloadId, int statusCode, String errMsg) {
        // The report is taken out at once. Example: when id 7 first fails, a new request gets id 9
        // and 9 is recorded. When 9 fails, retriedTasks.remove(9) returns true, so the package is
        // released and nothing more is queued.
        AdReport report = pendingTasks.remove(downloadId);
        // a download is enqueued once more after its retries fail; after that it is given up
        if (report == null || retriedTasks.remove(downloadId)) {
            if (report != null)
                enqueuedNames.remove(report.getPackageName());
            return;
        }
        // The second attempt uses the report's download URL rather than the landing URL, with
        // progress every second.
        DownloadRequest request = new DownloadRequest.Builder()
                .url(report.getDownloadUrl())
                .downloadListener(this)
                .retryTime(5)
                .retryInterval(5L, TimeUnit.SECONDS)
                .progressInterval(1L, TimeUnit.SECONDS)
                .priority(Priority.HIGH)
                .build();
        int did = downloadManager.add(request);
        pendingTasks.put(did, report);
        retriedTasks.add(did);
    }

    @Override
    public void onCancel(int downloadId) {
    }

    private void showDownloadCompleteNotification(Context context, String key, String apkPath, String appName, int notiMode) {
        try {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setWhen(System.currentTimeMillis());
            // Mode 1 makes the notification ongoing, so it cannot be swiped away, and applies the
            // default sound, vibration and lights. Any other mode alerts only the first time.
            if (notiMode == 1) {
                builder.setOngoing(true);
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                builder.setOnlyAlertOnce(true);
            }
            Intent installerIntent = new Intent(Intent.ACTION_VIEW);
            installerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installerIntent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
            builder.setContentTitle(appName);
            builder.setContentText(appName + "已下载完成,点击请安装!");
            // Tapping the notification starts the same installer intent that openInstaller builds.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, installerIntent, 0));
            notificationManager.notify(key.hashCode(), builder.build());

        } catch (Exception e) {
        }


    }
}

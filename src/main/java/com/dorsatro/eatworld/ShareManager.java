/*
 * Builds and starts share and mail intents for the game through one lazily created instance. init
 * must be called first; until then setInfo, showSheet and showMail only log and return. setInfo
 * stores a message joined from three parts plus an optional file path, and showSheet turns that
 * path into a file, filters installed ACTION_SEND handlers down to a fixed set of composers and
 * opens a chooser for result with request code 13579, which onActivityResult maps to a "GameShare"
 * callback of "1" or "0". showMail sends to the first installed mail app matching a package
 * fragment, or opens a store page when none matches. Context and the current activity always come
 * from SmartApplication.
 */
package com.dorsatro.eatworld;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import com.dorsatro.gameengine.CommonFunction;
import com.dorsatro.gameengine.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareManager {

    /**
     * Created on the first getInstance call; the synchronized getter keeps concurrent first calls
     * from creating two instances.
     */
    private static ShareManager instance = null;

    private String shareText;
    private String filePath;
    /**
     * Stays false until init runs, and every public entry point checks it first.
     */
    private boolean initialized = false;

    private ShareManager() {
        // prevent creation without singleton
    }

    public static synchronized ShareManager getInstance() {
        if (null == instance)
            instance = new ShareManager();
        return instance;
    }

    /**
     * Calling init again clears any text and path stored by an earlier setInfo.
     */
    public void init() {
        shareText = "";
        filePath = "";
        initialized = true;
    }

    public void setInfo(final String title, final String message, final String source, final String filePath) {
        if (!initialized) {
            Log.d("GameShare", "setInfo return [NotInited]");
            return;
        }
        // For example ("Hi", "Play now", "src") gives "Hi\nPlay now\nsrc"; a null part is
        // concatenated as the text "null".
        shareText = title + "\n" + message + "\n" + source;
        // A null or empty path makes showSheet share text only.
        this.filePath = filePath;
    }

    /**
     * 显示分享面板
     */
    public void showSheet() {
        if (!initialized) {
            Log.d("GameShare", "showSheet return [NotInited]");
            return;
        }

        String shareType = "text/plain";
        File file = null;
        // Blank or whitespace-only paths skip the file step, so the share stays text/plain.
        if (null != filePath && !filePath.trim().equals("") && !filePath.isEmpty()) {
            // The path is first tried as a bundled asset copied to internal storage; if that fails
            // it is treated as a file-system path, and if neither exists the file is dropped and
            // only text is shared.
            file = copyAssetToFile(filePath);
            if (null == file) file = new File(filePath);
            if (file.exists()) {
                shareType = "image/*";
            } else {
                file = null;
            }
        }

        Intent sIntent = new Intent(Intent.ACTION_SEND);
        sIntent.setType(shareType);
        List<ResolveInfo> resInfo = null;
        try {
            // The query uses the same MIME type, so only apps that accept text, or images when a
            // file is attached, are listed; any exception leaves resInfo null and nothing is
            // shown.
            resInfo = SmartApplication.getInstance().getPackageManager().queryIntentActivities(sIntent, 0);
        } catch (Exception e) {
        }

        List<Intent> intentList = new ArrayList<>();
        if (null != resInfo) {
            for (ResolveInfo info : resInfo) {
                final String packageName = info.activityInfo.packageName;
                // Targets are kept by substring match on the activity class name, or on the
                // package name for the email fragment; every other handler is dropped.
                final String className = info.activityInfo.name;

                // only keep the known share targets
                if (className.contains("com.twitter.composer")
                        || className.contains("com.facebook.composer.shareintent")
                        || className.contains("com.google.android.gm.Compose")
                        || packageName.contains("android.email")
                        || className.contains("com.sina.weibo.composerinde")
                        || className.contains("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {

                    // Each kept target gets its own intent, pinned to that activity by
                    // setComponent below, so the chooser lists exactly these targets.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.setType(shareType);
                    if (null != file) {

                        Context appContext = SmartApplication.getInstance();

                        // The file is passed as a content URI from the engine's FileProvider under
                        // a fixed authority instead of a raw file path.
                        Uri uri = FileProvider.getUriForFile(appContext, "com.dorsatro.eatworld.gameshare.fileprovider", file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // On API 21 and later the permission flag travels on the intent; below
                        // that, read access is granted directly to the target package.
                        if (Build.VERSION.SDK_INT >= 21) {
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        } else {
                            appContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    intent.setComponent(new ComponentName(packageName, className));
                    intentList.add(intent);
                }
            }

            Log.d("GameShare", "44444");
            // With no matching targets no chooser appears and no callback is sent.
            if (!intentList.isEmpty()) {
                Activity activity = SmartApplication.getInstance().getCurrentActivity();

                if (null != activity) {
                    // The last intent is removed and becomes the chooser's main intent, and the
                    // rest go in as initial intents, so three targets give one main and two extra
                    // entries without listing any twice.
                    Intent chooser = Intent.createChooser(
                            intentList.remove(intentList.size() - 1),
                            activity.getText(R.string.share_via)
                    );

                    chooser.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            intentList.toArray(new Parcelable[0])
                    );

                    // The request code ties the result to onActivityResult; with no current
                    // activity nothing starts.
                    activity.startActivityForResult(chooser, 13579);
                }
                Log.d("GameShare", "55555");
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; RESULT_OK with non-null data reports "1", anything
        // else, cancel included, reports "0".
        if (requestCode == 13579) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                CommonFunction.onCommonCallback("GameShare", "1");
            } else {
                CommonFunction.onCommonCallback("GameShare", "0");
            }
        }
    }

    /**
     * 显示邮件
     *
     * @param email   接收对象
     * @param subject 主题
     * @param body    邮件内容
     */
    public void showMail(final String email, final String subject, final String body) {
        if (!initialized) {
            Log.d("GameShare", "showMail return [NotInited]");
            return;
        }

        // Only the init check happens here; sendMail does all the work.
        sendMail(email, subject, body);
    }

    /**
     * 显示邮件
     *
     * @param email   接收对象
     * @param subject 主题
     * @param body    邮件内容
     */
    private void sendMail(final String email, final String subject, final String body) {

        Activity activity = SmartApplication.getInstance().getCurrentActivity();
        // With no registered activity the call does nothing.
        if (null == activity) return;

        try {
            // Fragments are matched with contains against installed package names, and the first
            // match in query order wins.
            String[] supportMailPkgs = new String[]{"android.gm", "android.email"};
            Intent resolvedIntent = findMailIntent(supportMailPkgs, "text/plain");
            if (null == resolvedIntent) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // The store link is built from the first fragment.
                marketIntent.setData(Uri.parse("market://details?id=com.google." + supportMailPkgs[0]));
                activity.startActivity(marketIntent);
            } else {
                resolvedIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // EXTRA_EMAIL takes an array, so the single address is wrapped.
                resolvedIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                resolvedIntent.putExtra(Intent.EXTRA_TEXT, body);
                resolvedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                activity.startActivity(resolvedIntent);
            }
        } catch (Exception e) {
            // Any exception, including one from starting the activity, is printed and goes no
            // further.
            e.printStackTrace();
        }
    }

    private File copyAssetToFile(String filename) {
        Context context = SmartApplication.getInstance();
        // The copy lands in the internal files directory under the same relative name and
        // overwrites any earlier copy; a name with subdirectories needs them to exist there
        // already, or opening the output fails and null is returned.
        File outFile = new File(context.getFilesDir(), filename);

        try (InputStream is = context.getAssets().open(filename);
             OutputStream os = new FileOutputStream(outFile)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
            return null;
        }

        return outFile;
    }

    /**
     * The outer loop runs over resolved activities and the inner over fragments, so the order of
     * the resolved list decides the winner, not the order of packageList; if an "android.email"
     * app is listed before an "android.gm" one, the email app is chosen.
     */
    private Intent findMailIntent(final String[] packageList, final String contentType) {

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType(contentType);
        List<ResolveInfo> resInfo = null;

        try {
            resInfo = SmartApplication.getInstance().getPackageManager().queryIntentActivities(mailIntent, 0);
        } catch (Exception e) {
        }
        if (null != resInfo) {
            for (ResolveInfo resolveInfo : resInfo) {
                for (String targetPkg : packageList) {
                    final String packageName = resolveInfo.activityInfo.packageName;
                    if (packageName.contains(targetPkg)) {
                        // The same query intent is returned with its component set, and the caller
                        // adds subject, recipient and body.
                        mailIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                        return mailIntent;
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Runs the game's host activity and relays its life to the CommonFunction engine singleton. On
 * creation a task-root instance registers itself and a new overlay layout with SmartApplication,
 * starts CommonFunction, creates the notification channel and handles launch extras, then turns on
 * crash reporting unless application meta-data marks a debug build. Start, resume, pause, stop,
 * activity results, saved state and permission results are forwarded to CommonFunction. onDestroy
 * compares this instance with SmartApplication's current activity to decide whether to tear down,
 * and tearing down the registered one kills the process. Extras from launch or onNewIntent are
 * logged, and an "openurl" extra opens that address in a browsable activity.
 */
package com.dorsatro.eatworld;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.dorsatro.gameengine.CommonFunction;
import com.sdkbox.plugin.SDKBoxActivity;

import io.fabric.sdk.android.Fabric;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * 游戏标准activity类
 */
public class AppActivity extends SDKBoxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // only the root task sets up the game
        if (!isTaskRoot()) {
            // A non-root instance stops here without calling setActivity, which is what lets
            // onDestroy recognise it later and skip the teardown.
            return;
        }

        // application start
        SmartApplication.getInstance().setActivity(this);

        // A second, non-focusable layout is stacked on the base frame layout so it never takes
        // focus from the GL view, which onBackPressed depends on; SmartApplication keeps a weak
        // reference so other code can reach it through getLayout.
        FrameLayout layout = new FrameLayout(this);
        layout.setFocusable(false);
        mFrameLayout.addView(layout);
        SmartApplication.getInstance().setLayout(layout);

        getGLSurfaceView().setMultipleTouchEnabled(true);

        // initialize singleton
        CommonFunction.getInstance().initInstance();
        // initInstance runs before the saved state is handed to the engine's onCreate.
        CommonFunction.getInstance().onCreate(savedInstanceState);

        // add push notifications
        setupNotifications();

        // enable fabric unless this is a debug build
        boolean debugBuild = false;
        // The flag comes from the application's meta-data key "debug_build"; a missing key reads
        // as false, so crash reporting is on by default.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            debugBuild = ai.metaData.getBoolean("debug_build", false);
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure debugBuild stays false and crash reporting is still enabled.
            e.printStackTrace();
        }

        if (!debugBuild) {
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running instance gets the same extras handling as the
        // launch intent, so an "openurl" extra works in both cases.
        handleIntentExtras(intent.getExtras());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After the engine is told, every notification this app has posted is cleared each time
        // the activity becomes visible.
        CommonFunction.getInstance().onStart();

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CommonFunction.getInstance().onResume();
    }

    @Override
    protected void onPause() {

        // Here the engine is notified before super, the reverse of onStart and onResume, so it
        // hears of pause and stop first and of start and resume last.
        CommonFunction.getInstance().onPause();

        super.onPause();
    }

    @Override
    protected void onStop() {

        CommonFunction.getInstance().onStop();

        super.onStop();
    }

    @Override
    public void onDestroy() {

        // a duplicate that is not the task root set up nothing, so it tears nothing down
        if (SmartApplication.getInstance().getCurrentActivity() != this) {
            // A non-root duplicate never registered itself, so the comparison fails and it only
            // runs the base teardown, leaving the registered activity and the engine untouched.
            super.onDestroy();
            return;
        }

        // Teardown order: engine first, then the registration is cleared, then super, and only
        // then the process is killed.
        CommonFunction.getInstance().onDestroy();

        SmartApplication.getInstance().setActivity(null);

        // destroy root activity should kill process
        super.onDestroy();
        // Killing the process means the next launch starts a new process, so static singletons
        // such as CommonFunction and ShareManager start over.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed() {
        // give focus back to the GL view before handling back
        if (!Cocos2dxGLSurfaceView.getInstance().hasFocus()) {
            // A back press while the GL view lacks focus only moves focus back to it; a second
            // press then reaches the default back handling.
            Cocos2dxGLSurfaceView.getInstance().requestFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The engine sees the result after the base activity has processed it.
        CommonFunction.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        CommonFunction.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        CommonFunction.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setupNotifications() {

        // check NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later posted notifications need a channel; creating it again with the
            // same id on each root start leaves a single channel of low importance.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // Handles the extras of the intent that started this activity, so a launch carrying
        // "openurl" opens that address right away.
        Bundle bundle = getIntent().getExtras();
        handleIntentExtras(bundle);
    }

    private void handleIntentExtras(final Bundle bundle) {

        // getExtras is null when the intent carries no extras at all.
        if (bundle == null) {
            return;
        }

        // handle intent extras
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Log.d("AppActivity", "Key: " + key + " Value: " + value);
        }

        if (bundle.containsKey("openurl")) {
            // Because the key is present, the fallback address is used only when the stored value
            // is null or not a String.
            String urlstring = bundle.getString("openurl", "http://studio-page.example/");

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(urlstring));
            i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
        }
    }
}

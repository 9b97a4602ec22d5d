package com.dorsatro;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.dorsatro.eatworld.AppActivity;
import com.dorsatro.eatworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, on Robolectric: the launcher intent from the manifest (extra
 * openurl from -Dopenurl=...), AppActivity through its whole lifecycle, the app's log and what the
 * game was told printed. Run: mvn -q test -Dtest=StartApp [-Dopenurl=http://localhost/x]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("openurl") != null)
            launch.putExtra("openurl", System.getProperty("openurl"));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        System.out.println("notification channel: " + nm.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; )
            System.out.println("started activity: " + started.getAction() + " " + started.getData());

        controller.pause().stop().destroy();
        System.out.println("finished");
    }
}

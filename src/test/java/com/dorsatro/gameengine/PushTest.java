/*
 * Tests the app's push handling under Robolectric by delivering Firebase messaging and instance-ID
 * intents the way the system would. deliver resolves each intent through the package manager to
 * the single service the manifest declares for its action and runs that service's create and start
 * steps. Results are then read through shadows: the posted notification and the intent wrapped in
 * its content PendingIntent, the service the handler starts, and log lines matched by logged. A
 * data-only push must post nothing and start MyJobService, which is then delivered the same way.
 */
package com.dorsatro.gameengine;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorsatro.GameTestBase;
import com.dorsatro.eatworld.AppActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends GameTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push as the system does: to the service that the manifest registers for the action. */
    private void deliver(Intent push) throws Exception {
        // Limiting the intent to this app's package keeps services of other packages known to the
        // package manager from matching the action.
        push.setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(push, 0);
        // Exactly one service must claim the action; a manifest with none or with two fails here
        // instead of starting the wrong one.
        assertEquals(1, services.size());
        Class<?> service = Class.forName(services.get(0).serviceInfo.name);
        // Runs onCreate and then onStartCommand with flags 0 and startId 1, the order a system
        // start uses.
        Robolectric.buildService((Class<? extends android.app.Service>) service, push).create().startCommand(0, 1);
    }

    /**
     * Only an exact match of the whole message for the tag counts; with no entries for the tag it
     * returns false.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    @Test
    public void notificationPushOpensAppWithItsData() throws Exception {
        // The earlier push exists so that checking notification id 0 proves the later push
        // replaced it, since title, text and openurl must all come from the second one.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender")
                .putExtra("gcm.notification.body", "Earlier push")
                .putExtra("openurl", "http://localhost/earlier"));
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender")
                .putExtra("gcm.notification.title", "Sale")
                .putExtra("gcm.notification.body", "Half price today")
                .putExtra("openurl", "http://localhost/sale"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(0);
        assertEquals("Sale", shadowOf(shown).getContentTitle());
        assertEquals("Half price today", shadowOf(shown).getContentText());
        // getSavedIntent exposes the intent inside the PendingIntent, so the test can see that
        // tapping opens AppActivity with the sale URL as extra.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://localhost/sale", open.getStringExtra("openurl"));
    }

    @Test
    public void dataPushRunsTheJob() throws Exception {
        // No gcm.notification keys here, so the push carries data only.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender").putExtra("level", "5"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        // The intent the handler started is sent back through deliver, so it too must resolve to
        // exactly one service.
        deliver(job);
        assertTrue(logged("MyJobService", "Performing long running task in scheduled job"));
    }

    @Test
    public void tokenRefreshLogsTheToken() throws Exception {
        deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        // The expected token is read from FirebaseInstanceId when the check runs, so the logged
        // line must carry the same value the instance returns.
        assertTrue(logged("MyFirebaseIIDService", "Refreshed token: " + FirebaseInstanceId.getInstance().getToken()));
    }
}

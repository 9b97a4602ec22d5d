/*
 * Exercises CommonFunction's local notification scheduling and registration on a launched app.
 * Scheduled entries are read through the shadow AlarmManager, matched by the NotifTag extra on
 * each alarm's saved intent. They are also read through getScheduledNotifications, which lists one
 * tag and id per line. Delivery goes through NotificationReceiver broadcasts, which are expected
 * to need a NotifID extra and to be blocked by NotifReg set to false.
 */
package com.dorsatro.gameengine;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorsatro.GameTestBase;
import com.dorsatro.eatworld.R;
import com.dorsatro.eatworld.SmartApplication;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends GameTestBase {
    private Application app;
    private NotificationManager nm;
    private ShadowAlarmManager alarms;
    private CommonFunction game;

    @Before
    public void setUp() {
        startApp(null);
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        game = CommonFunction.getInstance();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
        return alarms.getScheduledAlarms();
    }

    /**
     * Returns the first alarm whose pending intent carries that tag, or null, which lets a test
     * confirm that a cancel removed it.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String tag) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduledAlarms())
            if (tag.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("NotifTag")))
                return alarm;
        return null;
    }

    @Test
    public void scheduleDeliverAndCancel() throws Exception {
        game.scheduleNotification("Your food is ready", "DAILY_FOOD", 5, 0, false, 0);
        // Only this call passes true and 90, and its alarm is expected to repeat every 90 minutes,
        // in milliseconds.
        game.scheduleNotification("Come back", "WEEKLY_ABSOLUTE", 0, 30, true, 90);

        assertEquals(2, scheduledAlarms().size());
        assertEquals(90 * 60 * 1000L, alarmFor("WEEKLY_ABSOLUTE").interval);
        // Ids count up from 1 in scheduling order, and isNotificationScheduled matches part of a
        // tag, as FOOD finds DAILY_FOOD.
        assertEquals("DAILY_FOOD 1\nWEEKLY_ABSOLUTE 2\n", game.getScheduledNotifications());
        assertTrue(game.isNotificationScheduled("FOOD"));
        assertFalse(game.isNotificationScheduled("MONTHLY"));

        // Firing the alarm's PendingIntent is expected to show id 1 on the default channel and
        // drop DAILY_FOOD from the list.
        alarmFor("DAILY_FOOD").operation.send();
        idle();

        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("Your food is ready", shadowOf(shown).getContentText());
        assertEquals(app.getString(R.string.default_notification_channel_id), shown.getChannelId());
        assertEquals("WEEKLY_ABSOLUTE 2\n", game.getScheduledNotifications());

        game.scheduleNotification("Lunch", "LUNCH", 1, 0, false, 0);
        game.cancelNotification("LUNCH");
        assertNull(alarmFor("LUNCH"));
        assertEquals("WEEKLY_ABSOLUTE 2\n", game.getScheduledNotifications());

        game.scheduleNotification("Dinner", "DINNER", 1, 0, false, 0);
        // Cancelling all is expected to remove DINNER but keep the repeating WEEKLY_ABSOLUTE,
        // leaving one entry in the list.
        game.cancelAllNotifications();
        assertEquals("WEEKLY_ABSOLUTE 2\n", game.getScheduledNotifications());
        assertEquals(1, game.getNotificationList().size());
    }

    @Test
    public void deliveryNeedsValidIdAndSwitchOn() {
        Intent noId = new Intent(app, NotificationReceiver.class).putExtra("NotifMsg", "hi");
        app.sendBroadcast(noId);
        idle();
        assertEquals(0, shadowOf(nm).size());

        // With NotifReg false, a broadcast that does carry an id is still expected to show
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("NotifReg", false).commit();
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("NotifID", "3").putExtra("NotifMsg", "hi"));
        idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void registerWithSystemNotificationsOffAsksForSettings() {
        // With system notifications off, registering fails and shows a dialog on the current
        // activity. Its positive button opens the app's notification settings, and NotifReg stays
        // unwritten.
        shadowOf(nm).setNotificationsEnabled(false);

        assertFalse(game.checkNotificationsPermission());
        assertFalse(game.registerNotifications());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertSame(SmartApplication.getInstance().getCurrentActivity(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("NotifReg"));
    }

    @Test
    public void registerAndUnregister() {
        // Registering turns on Firebase Messaging auto-init and stores NotifReg true, and
        // unregistering turns both off.
        assertTrue(game.registerNotifications());
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NotifReg", false));

        game.unregisterNotifications();
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NotifReg", true));
    }
}

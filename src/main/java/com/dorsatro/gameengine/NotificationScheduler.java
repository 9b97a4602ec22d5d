/*
 * Schedules local notifications as AlarmManager broadcasts to NotificationReceiver and records
 * each one as a (tag, id) pair. The pairs are persisted in the default SharedPreferences as a
 * string of tag,id: entries. The methods that touch the list reload it from storage first, so
 * lastId tracks the id of the last stored entry, and a new notification takes that id plus one.
 * That id doubles as the PendingIntent request code, which isScheduled and the cancel methods
 * rebuild to find the alarm. The class also switches Firebase messaging auto-init and analytics
 * collection on or off and stores that choice under its own key.
 */
package com.dorsatro.gameengine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.util.Pair;

import com.dorsatro.eatworld.R;
import com.dorsatro.eatworld.SmartApplication;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationScheduler {
    private static NotificationScheduler instance = null;

    /**
     * Guards only load; the scheduling and query methods reload the list themselves and do not
     * check it.
     */
    private boolean initialized = false;
    private final String regPrefKey = "NotifReg";
    private final String listPrefKey = "NotifList";

    /**
     * The user's stored opt-in, true by default; the enable and disable calls write it, and load
     * reads it back.
     */
    private boolean enabled;

    private int lastId;
    /**
     * Null until the first load or list operation; each reload replaces it with a new list.
     */
    private List<Pair<String, String>> scheduled;

    public static synchronized NotificationScheduler getInstance() {
        if (null == instance) {
            instance = new NotificationScheduler();
        }
        return instance;
    }

    public NotificationScheduler() {
        enabled = true;
        lastId = 0;
        scheduled = null;
    }

    /**
     * Reads the opt-in flag and the stored list once; later calls do nothing.
     */
    public synchronized void load() {
        if (initialized)
            return;

        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(SmartApplication.getInstance());
        enabled = storage.getBoolean(regPrefKey, true);

        loadFromPrefs();

        initialized = true;
    }

    /**
     * Returns the live list. The next reload clears that list before replacing it, so a reference
     * kept by a caller becomes empty after any scheduling, query or cancel call. It is null before
     * the first load.
     */
    public List<Pair<String, String>> getScheduled() {
        return scheduled;
    }

    public boolean areNotificationsEnabled() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(SmartApplication.getInstance());
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * When the system blocks the app's notifications, this only posts a dialog offering the
     * settings screen and returns false, recording nothing; nothing here re-checks after the
     * dialog. Otherwise it turns on Firebase auto-init and analytics, stores true and returns
     * true.
     */
    public boolean enableNotifications() {
        if (!areNotificationsEnabled()) {
            final Activity act = SmartApplication.getInstance().getCurrentActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = act;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.request_permission);
                        builder.setMessage(R.string.request_permission_notification);
                        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent;
                                // The per-app notification settings screen exists from O on.
                                // Earlier versions open general settings.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    intent = new Intent(Settings.ACTION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                } else {
                                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getApplicationInfo().packageName);
                                }
                                context.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }

            return false;
        }

        SmartApplication act = SmartApplication.getInstance();

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseAnalytics.getInstance(act).setAnalyticsCollectionEnabled(true);

        enabled = true;

        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(act);
        storage.edit().putBoolean(regPrefKey, enabled).apply();

        return enabled;
    }

    /**
     * Turns off Firebase auto-init and analytics and stores false; alarms that are already
     * scheduled are left in place.
     */
    public void disableNotifications() {
        SmartApplication act = SmartApplication.getInstance();

        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseAnalytics.getInstance(act).setAnalyticsCollectionEnabled(false);

        // deleteInstanceId does blocking I/O, as its declared IOException shows, so it runs on its
        // own thread. The method returns before that finishes, and failures are only printed.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

        enabled = false;

        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(act);
        storage.edit().putBoolean(regPrefKey, enabled).apply();
    }

    /**
     * tag must not contain ',' or ':', because those characters separate the stored entries.
     */
    public void scheduleNotification(String message, String tag, int minutes, int seconds, boolean absTime, int repeatingTimeMinutes) {
        loadFromPrefs();

        Calendar scheduleTime = Calendar.getInstance();
        scheduleTime.setTimeInMillis(System.currentTimeMillis()
                + TimeUnit.MINUTES.toMillis(minutes)
                + TimeUnit.SECONDS.toMillis(seconds));

        // Zeroes the seconds field while leaving milliseconds untouched. For example, 10:15:42
        // plus 30 minutes becomes 10:45:42, then 10:45:00.
        if (absTime) {
            scheduleTime.set(scheduleTime.get(Calendar.YEAR),
                    scheduleTime.get(Calendar.MONTH),
                    scheduleTime.get(Calendar.DAY_OF_MONTH),
                    scheduleTime.get(Calendar.HOUR_OF_DAY),
                    scheduleTime.get(Calendar.MINUTE),
                    0);
        }

        // Reloading first set lastId to the last stored id, so with stored entries daily,3 and
        // bonus,5 the new alarm gets id 6.
        ++lastId;

        Context context = SmartApplication.getInstance();
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("NotifID", Integer.toString(lastId));
        intent.putExtra("NotifMsg", message);
        intent.putExtra("NotifTag", tag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The id serves as the request code, which keeps each alarm's PendingIntent distinct.
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code, so the new
        // extras take effect.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lastId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A positive interval repeats the alarm every that many minutes from the first time; zero
        // or a negative value schedules a single alarm.
        if (repeatingTimeMinutes > 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(), TimeUnit.MINUTES.toMillis(repeatingTimeMinutes), pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(), pendingIntent);
        }

        scheduled.add(Pair.create(tag, Integer.toString(lastId)));
        saveToPrefs();
    }

    /**
     * Matches by substring, so asking for daily also matches a stored tag daily_bonus. The rebuilt
     * intent has no extras, and PendingIntent lookup ignores extras, so the request code finds the
     * alarm's intent. FLAG_NO_CREATE returns null rather than creating one when none exists.
     */
    public boolean isScheduled(String tag) {
        loadFromPrefs();

        SmartApplication act = SmartApplication.getInstance();
        for (Pair<String, String> p : scheduled) {
            if (p.first.contains(tag)) {
                // Only the first matching entry is checked
                Intent intent = new Intent(act, NotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(act, Integer.valueOf(p.second), intent, PendingIntent.FLAG_NO_CREATE);
                return pendingIntent != null;
            }
        }

        return false;
    }

    public String describeScheduled() {
        loadFromPrefs();

        StringBuilder builder = new StringBuilder();
        for (Pair<String, String> p : scheduled) {
            builder.append(p.first + " " + p.second + "\n");
        }
        return builder.toString();
    }

    /**
     * Unlike isScheduled, this needs an exact tag match, and it removes every entry with that tag.
     * Afterwards lastId becomes the last remaining id: with ids 3 and 5 stored, cancelling 5 means
     * the next notification gets 4.
     */
    public void cancelNotification(String tag) {
        loadFromPrefs();

        SmartApplication act = SmartApplication.getInstance();

        Iterator<Pair<String, String>> i = scheduled.iterator();
        while (i.hasNext()) {
            Pair<String, String> p = i.next();
            if (p.first.compareTo(tag) == 0) {
                Intent intent = new Intent(act, NotificationReceiver.class);
                AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
                // Flags 0 returns the existing PendingIntent for this request code, or creates
                // one. Both the alarm and the PendingIntent are then cancelled.
                PendingIntent pending = PendingIntent.getBroadcast(act, Integer.valueOf(p.second), intent, 0);
                Log.d("NotificationCenter", "cancelNotification tag " + p.first + " message " + p.second);
                alarmManager.cancel(pending);
                pending.cancel();
                i.remove();
            }
        }

        if (scheduled.size() > 0) {
            Pair<String, String> last = scheduled.get(scheduled.size() - 1);
            lastId = Integer.valueOf(last.second);
        } else {
            lastId = 0;
        }

        saveToPrefs();
    }

    /**
     * Entries whose tag contains ABSOLUTE are kept and stay scheduled; every other entry is
     * cancelled and removed, and lastId is recomputed as in cancelNotification.
     */
    public void cancelAllNotifications() {
        loadFromPrefs();

        Context act = SmartApplication.getInstance();

        Iterator<Pair<String, String>> i = scheduled.iterator();
        while (i.hasNext()) {
            Pair<String, String> p = i.next();
            if (p.first.contains("ABSOLUTE")) {
                continue;
            }
            Intent intent = new Intent(act, NotificationReceiver.class);
            AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getBroadcast(act, Integer.valueOf(p.second), intent, 0);
            alarmManager.cancel(pending);
            pending.cancel();
            i.remove();
        }

        if (scheduled.size() > 0) {
            Pair<String, String> last = scheduled.get(scheduled.size() - 1);
            lastId = Integer.valueOf(last.second);
        } else {
            lastId = 0;
        }

        saveToPrefs();
    }

    /**
     * Rebuilds the list from the stored string. Entries are split on ':', which drops the empty
     * piece after the trailing ':', and each entry is then split on ','. For example,
     * daily,3:bonus,5: becomes (daily, 3) and (bonus, 5), and lastId becomes 5. An absent or empty
     * string gives an empty list and lastId 0.
     */
    private void loadFromPrefs() {
        SmartApplication act = SmartApplication.getInstance();
        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(act);

        if (scheduled != null) {
            scheduled.clear();
            scheduled = null;
        }
        scheduled = new ArrayList<>();

        String joinedList = storage.getString(listPrefKey, "");
        if (joinedList != null && !joinedList.isEmpty()) {
            String[] splittedList = joinedList.split(":");
            for (String p : splittedList) {
                String[] entry = p.split(",");
                scheduled.add(new Pair<String, String>(entry[0], entry[1]));
            }
        }

        if (scheduled.size() > 0) {
            Pair<String, String> last = scheduled.get(scheduled.size() - 1);
            lastId = Integer.valueOf(last.second);
        } else {
            lastId = 0;
        }
    }

    /**
     * Writes the format that loadFromPrefs reads, with ':' after every entry, so an empty list is
     * saved as an empty string.
     */
    private void saveToPrefs() {
        SmartApplication act = SmartApplication.getInstance();
        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(act);

        StringBuilder joined = new StringBuilder();
        for (Pair<String, String> p : scheduled) {
            joined.append(p.first);
            joined.append(",");
            joined.append(p.second);
            joined.append(":");
        }

        storage.edit().putString(listPrefKey, joined.toString()).apply();
    }

}

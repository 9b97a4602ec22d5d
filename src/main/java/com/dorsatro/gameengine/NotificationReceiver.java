/*
 * Posts a locally scheduled notification when its broadcast arrives, then deletes that
 * notification's record from the list kept in default shared preferences under NotifList. The
 * intent must carry NotifID as a decimal string, plus NotifMsg for the text. The id serves as the
 * notification id, as the pending-intent request code and as the key for finding the stored
 * record. Tapping the notification opens AppActivity with the extra NotificationReceiver set to
 * true. When NotifReg is false, nothing is posted or removed.
 */
package com.dorsatro.gameengine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.dorsatro.eatworld.AppActivity;
import com.dorsatro.eatworld.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a scheduled notification and removes it from the stored list.
 */

public class NotificationReceiver extends BroadcastReceiver
{
   private final String notifRegKey = "NotifReg";
   private final String notifListKey = "NotifList";

   public NotificationReceiver()
   {
   }

   @Override
   public void onReceive(final Context context, Intent intent)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Same opt-out key as FirebaseNotificationReceiver; an unset value counts as enabled.
      boolean bRec = prefs.getBoolean(notifRegKey, true);

      if (!bRec)
      {
         Log.d("NotificationReceiver", "onReceive return [OFF / no permission]");
         return;
      }

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      int notifyId = 0;
      try
      {
         // Integer.valueOf throws NumberFormatException for a missing extra (null) as well as for
         // non-numeric text. Both cases return here, before anything is posted or cleaned up.
         notifyId = Integer.valueOf(intent.getStringExtra("NotifID"));
      }
      catch (NumberFormatException e)
      {
         Log.e("NotificationReceiver", "Intent do not have valid NotifID, return.");
         return;
      }
      String notifyMessage = intent.getStringExtra("NotifMsg");
      String notifyTag = intent.getStringExtra("NotifTag");

      Intent activityIntent = new Intent(context, AppActivity.class);
      activityIntent.putExtra("NotificationReceiver", true);
      // With CLEAR_TOP plus SINGLE_TOP, an AppActivity already on top receives this intent through
      // onNewIntent instead of being recreated.
      activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
              Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // Using notifyId as the request code gives each notification its own pending intent;
      // CANCEL_CURRENT drops an older one with the same id before this one is made.
      PendingIntent activity = PendingIntent.getActivity(context,
              notifyId,
              activityIntent,
              PendingIntent.FLAG_CANCEL_CURRENT);

      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      Notification notification;

      // Below Oreo the builder takes no channel. From Oreo on, the notification goes to the
      // channel id from resources, the same id FirebaseNotificationReceiver registers.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      {
         notification = new NotificationCompat.Builder(context)
                 .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                 .setSmallIcon(R.mipmap.ic_notification_small)
                 .setColor(ContextCompat.getColor(context, R.color.cyberorange))
                 .setContentTitle(context.getString(R.string.app_name))
                 .setContentText(notifyMessage)
                 .setWhen(System.currentTimeMillis())
                 .setAutoCancel(true)
                 .setSound(defaultSoundUri)
                 .setContentIntent(activity)
                 .build();
      }
      else
      {
         String channelId = context.getString(R.string.default_notification_channel_id);
         NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                 .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                 .setSmallIcon(R.mipmap.ic_notification_small)
                 .setColor(ContextCompat.getColor(context, R.color.cyberorange))
                 .setContentTitle(context.getString(R.string.app_name))
                 .setContentText(notifyMessage)
                 .setWhen(System.currentTimeMillis())
                 .setAutoCancel(true)
                 .setSound(defaultSoundUri)
                 .setContentIntent(activity);
         notification = builder.build();
      }

      // trigger notification
      notificationManager.notify(notifyId, notification);

      // clean the record.
      List<Pair<String, String>> notifList = new ArrayList<>();
      String existing = prefs.getString(notifListKey, "");
      if (existing != null && !existing.isEmpty())
      {
         // Stored format: records joined by ':', each record "first,second", with second holding
         // the id, for example "a,3:b,7:". split drops the trailing empty piece after the last
         // ':'.
         String[] items = existing.split(":");
         for (String item : items)
         {
            String[] content = item.split(",");
            notifList.add(new Pair<String, String>(content[0], content[1]));
         }
      }

      // remove specified record by notifyId
      for (Iterator<Pair<String, String>> iterator = notifList.iterator(); iterator.hasNext(); )
      {
         Pair<String, String> item = iterator.next();
         int id = Integer.valueOf(item.second);
         // Only the first record with a matching id is removed. With "a,3:b,7:" stored and
         // notifyId 7, the list keeps just (a,3).
         if (id == notifyId)
         {
            iterator.remove();
            break;
         }
      }

      // update notification list
      StringBuilder stringBuilder = new StringBuilder();
      for (Pair<String, String> record : notifList)
      {
         // Each record is written back with a trailing ':', so the example becomes "a,3:"; an
         // empty list is stored as an empty string.
         stringBuilder.append(record.first).append(",").append(record.second).append(":");
      }

      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(notifListKey, stringBuilder.toString());
      // apply writes to disk in the background, so onReceive returns without waiting for the
      // write.
      editor.apply();
   }
}

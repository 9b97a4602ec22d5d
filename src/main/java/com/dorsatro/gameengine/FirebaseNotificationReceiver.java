/*
 * Receives Firebase Cloud Messaging pushes, unless the NotifReg preference has been set to false.
 * A data payload schedules a MyJobService job, which only logs and returns false. A notification
 * payload becomes a system notification that opens AppActivity with the data entries as extras. A
 * message that carries both payloads gets both treatments. Token refreshes are logged and passed
 * to sendRegistrationToServer.
 */
package com.dorsatro.gameengine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dorsatro.eatworld.AppActivity;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorsatro.eatworld.R;

import java.util.Map;

public class FirebaseNotificationReceiver extends FirebaseMessagingService
{
   /**
    * The same key NotificationReceiver reads, so a single stored false silences both pushes and
    * locally scheduled notifications.
    */
   private final String notifRegKey = "NotifReg";

   /**
    * Called when message is received.
    *
    * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
    */
   @Override
   public void onMessageReceived(RemoteMessage remoteMessage)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Defaults to true, so pushes come through until false has been stored under the key.
      boolean bRec = prefs.getBoolean(notifRegKey, true);

      if (!bRec)
      {
         Log.d("FirebaseNotification", "onMessageReceived return [OFF / no permission]");
         return;
      }

      Log.d("FirebaseNotification", "From: " + remoteMessage.getFrom());
      // The data payload and the notification payload are checked independently, not as
      // alternatives.
      if (remoteMessage.getData().size() > 0)
      {
         Log.d("FirebaseNotification", "Message data payload: " + remoteMessage.getData());

         scheduleJob();
      }

      // Check if message contains a notification payload.
      if (remoteMessage.getNotification() != null)
      {
         Log.d("FirebaseNotification", "Message Notification Body: " + remoteMessage.getNotification().getBody());
         showNotification(remoteMessage);
      }
   }

   private void scheduleJob()
   {
      FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
      // The job runs MyJobService; its onStartJob returns false, which reports the work as already
      // finished.
      dispatcher.schedule(dispatcher.newJobBuilder()
              .setService(MyJobService.class)
              .setTag("my-job-tag")
              .build());
   }

   /**
    * Called when the token is updated.
    */
   @Override
   public void onNewToken(String token)
   {
      Log.d("FirebaseNotification", "Refreshed token: " + token);

      sendRegistrationToServer(token);
   }

   private void sendRegistrationToServer(String token)
   {
   }

   /**
    * Create and show a simple notification containing the received FCM message.
    */
   private void showNotification(RemoteMessage remoteMessage)
   {
      Log.d("FirebaseNotification", "a firebase notification.... dbug...");

      Intent intent = null;
      PendingIntent pendingIntent = null;
      // Non-null here, because onMessageReceived calls this only after checking getNotification.
      RemoteMessage.Notification notification = remoteMessage.getNotification();

      {
         // support data in payload
         Bundle data = new Bundle();
         for (Map.Entry<String, String> item : remoteMessage.getData().entrySet())
         {
            // Copies each data entry into the extras under its own payload key, so AppActivity can
            // look the values up by those keys.
            data.putCharSequence(item.getKey(), item.getValue());
         }

         intent = new Intent(this, AppActivity.class);
         // CLEAR_TOP finishes any activities above an existing AppActivity, so this one comes to
         // the top instead of being stacked over them.
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtras(data);
         // Request code 0 is shared by all push notifications. FLAG_ONE_SHOT lets the pending
         // intent fire only once; FLAG_UPDATE_CURRENT gives it this push's data.
         pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                 PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      }


      String title = notification.getTitle();
      // A push with a missing or empty title falls back to the app name.
      if (title == null || title.isEmpty())
         title = getString(R.string.app_name);

      String channelId = getString(R.string.default_notification_channel_id);
      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      NotificationCompat.Builder notificationBuilder =
              new NotificationCompat.Builder(this, channelId)
                      .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                      .setSmallIcon(R.mipmap.ic_notification_small)
                      .setColor(ContextCompat.getColor(this, R.color.cyberorange))
                      .setContentTitle(title)
                      .setContentText(notification.getBody())
                      .setAutoCancel(true)
                      .setSound(defaultSoundUri)
                      .setContentIntent(pendingIntent);

      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // Since android Oreo notification channel is needed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // Creating a channel whose id already exists adds no second channel, so calling this on
         // every push still leaves one channel.
         NotificationChannel channel = new NotificationChannel(channelId,
                 getString(R.string.default_notification_channel_name),
                 NotificationManager.IMPORTANCE_DEFAULT);
         notificationManager.createNotificationChannel(channel);
      }

      // Fixed id 0, so each push replaces a previous push notification that is still shown instead
      // of adding another.
      notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
   }
}

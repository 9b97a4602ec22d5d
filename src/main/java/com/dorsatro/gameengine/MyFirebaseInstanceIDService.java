/*
 * Receives InstanceID token refreshes, fetches the current token from FirebaseInstanceId, logs it
 * and hands it to sendRegistrationToServer.
 */
package com.dorsatro.gameengine;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{

   /**
    * Called if InstanceID token is updated.
    */
   @Override
   public void onTokenRefresh()
   {
      // Get updated InstanceID token.
      String refreshedToken = FirebaseInstanceId.getInstance().getToken();
      Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

      sendRegistrationToServer(refreshedToken);
   }

   private void sendRegistrationToServer(String token)
   {
   }
}

/*
 * Stand-in for Firebase Analytics: logs the collection switch; nothing is collected or sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d("FirebaseAnalytics", "collection " + (enabled ? "on" : "off"));
    }
}

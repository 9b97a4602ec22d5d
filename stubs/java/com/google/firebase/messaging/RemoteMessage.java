/*
 * Stand-in for Firebase's RemoteMessage: a push as its intent extras carry it. "from" is the
 * sender, gcm.notification.title and gcm.notification.body make the notification payload, and
 * every other extra is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Data keeps every extra except "from" and the gcm.notification. keys, with each value turned to
 * text by String.valueOf. Firebase's getData also leaves out the other gcm. and google. keys and
 * message_type and collapse_key.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && !key.startsWith(NOTIFICATION_PREFIX))
                data.put(key, String.valueOf(bundle.get(key)));
        }
        String title = bundle.getString(NOTIFICATION_PREFIX + "title");
        String body = bundle.getString(NOTIFICATION_PREFIX + "body");
        notification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

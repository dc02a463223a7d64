// Stand-in for the push SDK (Firebase Cloud Messaging), which is not served here. Only the members
// the app's push code uses.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A delivered push, read from the extras of the delivery intent: every extra that is not one of
 * the transport's own keys ("google.*", "gcm.*", "from", "message_type", "collapse_key") is a data
 * key; "gcm.notification.title" and "gcm.notification.body" make up the notification part.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_TITLE_KEY = "gcm.notification.title";
    private static final String NOTIFICATION_BODY_KEY = "gcm.notification.body";

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String key : bundle.keySet()) {
                if (isTransportKey(key)) {
                    continue;
                }
                // Data values are strings; an extra of another type is not part of the data.
                String value = bundle.getString(key);
                if (value != null) {
                    values.put(key, value);
                }
            }
            data = Collections.unmodifiableMap(values);
        }
        return data;
    }

    /** The notification part, or null when the push carries only data. */
    public Notification getNotification() {
        String title = bundle.getString(NOTIFICATION_TITLE_KEY);
        String body = bundle.getString(NOTIFICATION_BODY_KEY);
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    private static boolean isTransportKey(String key) {
        return key.startsWith("google.")
                || key.startsWith("gcm.")
                || key.equals("from")
                || key.equals("message_type")
                || key.equals("collapse_key");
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

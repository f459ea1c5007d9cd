// Stand-in for push messaging: not the service's own code.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push message of the messaging SDK (push messaging is not rebuilt here), read from
 * the extras of the delivered intent: "from", "notification.body", and every other string as data.
 */
public class RemoteMessage {
    final Bundle mExtras;

    public RemoteMessage(Bundle extras) {
        mExtras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() { return mExtras.getString("from"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String k : mExtras.keySet()) {
            if (!k.equals("from") && !k.startsWith("notification.") && mExtras.get(k) instanceof String)
                data.put(k, mExtras.getString(k));
        }
        return data;
    }

    /** Null when the message holds no notification part, as the SDK's is. */
    public Notification getNotification() {
        return mExtras.containsKey("notification.body") ? new Notification(mExtras.getString("notification.body")) : null;
    }

    public static class Notification {
        final String mBody;
        Notification(String body) { mBody = body; }
        public String getBody() { return mBody; }
    }
}

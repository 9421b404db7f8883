// Stand-in for Firebase Cloud Messaging's message (the push service can't run here): it carries
// the sender, data and notification body that its builder is given.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a sender, string data and an optional notification body, set by its builder.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Builder builder) {
        from = builder.from;
        data = builder.data;
        notification = builder.notificationBody == null ? null : new Notification(builder.notificationBody);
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

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", data=" + data + "}";
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();
        private String notificationBody;

        /**
         * The argument becomes getFrom here; Firebase's Builder(String to) names the destination.
         */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setNotificationBody(String body) {
            notificationBody = body;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data map and its notification
 * part, which may be null. Public constructors let whatever delivers a message build one.
 */
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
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
        private final String channelId;
        private final Uri imageUrl;

        public Notification(String title, String body, String channelId, Uri imageUrl) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getChannelId() {
            return channelId;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }
    }
}

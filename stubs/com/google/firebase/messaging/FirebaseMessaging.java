/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The real one needs Google Play
 * services and Google's servers for tokens and topics, which no machine here has. This one issues
 * a random token that stays until deleteToken, keeps the set of subscribed topics in memory, and
 * logs each call under the tag "FirebaseMessaging". Members the app calls only.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** This device's token: a new one on first call and after deleteToken, the same one between. */
    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        Log.i(TAG, "token " + token);
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        Log.i(TAG, "token deleted " + token);
        token = null;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i(TAG, "subscribed " + topic + ", topics " + topics);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i(TAG, "unsubscribed " + topic + ", topics " + topics);
        return Tasks.forResult(null);
    }
}

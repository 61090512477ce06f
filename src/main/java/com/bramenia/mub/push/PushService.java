/*
 * Turns incoming FCM messages into high-priority notifications, gated by a "push_on" preference
 * and, on Android 13+, by the notification permission. Title and body come from the notification
 * payload first and from the data map second. The channel is either the one the payload names or
 * one of four preset channels picked from the sound and vibrate preferences via style and
 * channelOf, which ensureChannel creates when missing. Each post is styled as a conversation from
 * the app and tied to a dynamic shortcut, unless an https image downloads, in which case a big
 * picture replaces that style.
 */
package com.bramenia.mub.push;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bramenia.mub.MainActivity;
import com.bramenia.mub.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives FCM messages and shows them as notifications with title, text,
 * an optional picture and a link to open in the app.
 * */
public class PushService extends FirebaseMessagingService {

    public static final String TOPIC_ALL = "disawer";
    
    public static final String CHANNEL   = "general";       // notification channel id
    /**
     * Used both as the shortcut id and as the Person key, so the notification's shortcut and its
     * conversation sender match.
     */
    private static final String SHORTCUT = "disawer_v2";
    /**
     * Keys in the "kb" preferences read by style; both count as on when absent.
     */
    public static final String K_SOUND   = "sound_on";
    public static final String K_VIBRATE = "vibrate_on";

    /**
     * Shared counter giving each notification a fresh id above 1000, used as both the notify id
     * and the PendingIntent request code, so earlier notifications stay and each keeps its own
     * link extra. It starts from the clock in seconds, so a process started after the app was
     * killed begins above the ids the earlier one gave (unless that one posted more than one a
     * second).
     */
    private static final AtomicInteger ID =
            new AtomicInteger(1000 + (int) (System.currentTimeMillis() / 1000 % 1_000_000_000));

    /** Style code from the sound/vibrate preferences: "sv", "s", "v" or "q" (quiet). */
    public static String style(Context c) {
        SharedPreferences p = c.getSharedPreferences("kb", MODE_PRIVATE);
        boolean s = p.getBoolean(K_SOUND, true), v = p.getBoolean(K_VIBRATE, true);
        // For example, sound off and vibrate on gives "v", which channelOf maps to "kb_v".
        return s && v ? "sv" : s ? "s" : v ? "v" : "q";
    }

    /**
     * Channel id for a style code.
     * */
    public static String channelOf(String st) { return "kb_" + st; }


    /** Creates the general channel and one channel per sound/vibrate combination,
     * since on Android 8+ sound and vibration are channel properties. */
    public static void ensureChannel(Context c) {
        // Channels exist only from API 26, so there is nothing to create below it.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Checked first so this can run on every message and only creates what is missing.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, c.getString(R.string.channel_general),
                NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        
        // Each pair is a style code and its visible name; the codes must match what style returns,
        // since channelOf maps both to the same ids.
        String[][] presets = { {"sv","Alerts"}, {"s","Alerts (sound only)"},
                               {"v","Alerts (vibrate only)"}, {"q","Alerts (silent)"} };
        for (String[] st : presets) {
            if (nm.getNotificationChannel(channelOf(st[0])) != null) continue;
            NotificationChannel ch = new NotificationChannel(
                channelOf(st[0]), st[1], NotificationManager.IMPORTANCE_HIGH);
            // The letters decide the settings: without "s" the sound is removed, and "v" turns
            // vibration on; a code without "v" also gets a single zero-length pattern.
            if (!st[0].contains("s")) ch.setSound(null, null);   // no sound
            ch.enableVibration(st[0].contains("v"));
            if (!st[0].contains("v")) ch.setVibrationPattern(new long[]{0});
            nm.createNotificationChannel(ch);
        }
    }

    /** The token is not handled here. */
    @Override public void onNewToken(String token) {
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        // A stored false for "push_on" drops every message; a missing value counts as on.
        if (!getSharedPreferences("kb", MODE_PRIVATE).getBoolean(MainActivity.K_PUSH, true)) return;

        Map<String, String> data = msg.getData();
        RemoteMessage.Notification n = msg.getNotification();
        String title = (n != null && n.getTitle() != null) ? n.getTitle() : data.get("title");
        String body  = (n != null && n.getBody()  != null) ? n.getBody()  : data.get("body");
        // A message with no title or body in either place is ignored.
        if (title == null && body == null) return;

        // Runs before a channel is picked below, so the preset channels exist by then.
        ensureChannel(this);
        // On Android 13+ without POST_NOTIFICATIONS granted, nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;

        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity rather than stacking another
        // one.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // link to open, taken from data "link" or else "url"
        String link = data.get("link") != null ? data.get("link") : data.get("url");
        // Without either key the intent only opens the app.
        if (link != null) open.putExtra("link", link);

        int id = ID.incrementAndGet();
        PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A channel named in the payload overrides the preference-based one and is used as given,
        // even if ensureChannel did not create it.
        String ch = n != null && n.getChannelId() != null ? n.getChannelId() : channelOf(style(this));

        // The shortcut id and messaging style make the post appear as a conversation from the app;
        // both publish the shortcut and build a Person again on every message.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, ch)
            .setSmallIcon(R.drawable.ic_stat_dot)
            .setColor(ContextCompat.getColor(this, R.color.brand))
            .setContentTitle(title)
            .setContentText(body)
            .setShortcutId(brandShortcut())
            .setStyle(brandMessage(title, body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);

        // The image URL comes from the payload first, then from the data key "image".
        String img = n != null && n.getImageUrl() != null
                ? n.getImageUrl().toString() : data.get("image");
        // https images outside /brand/ are shown as a big picture
        if (img != null && img.startsWith("https://") && !img.contains("/brand/")) {
            // Blocks this call until the download ends or its timeouts expire.
            Bitmap pic = download(img);
            if (pic != null)    // download failed -> keep the messaging style
                b.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(pic).setSummaryText(body));
        }
        // A new id each time keeps earlier notifications on screen.
        NotificationManagerCompat.from(this).notify(id, b.build());
    }

    /** The app as a Person, with the notification logo as icon.
     * */
    private Person brand() {
        // The key matches the shortcut id, linking this Person to the conversation shortcut; the
        // logo bitmap is decoded on every call.
        return new Person.Builder()
                .setKey(SHORTCUT)
                .setName(getString(R.string.app_name))
                .setIcon(IconCompat.createWithBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.notif_logo)))
                .setImportant(true)
                .build();
    }
    /**
     * Publishes the long-lived conversation shortcut and returns its id.
     * */
    private String brandShortcut() {
        // Any failure publishing the shortcut is swallowed and the id is still returned, so the
        // notification is posted regardless.
        try {
            Intent i = new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW);
            ShortcutInfoCompat sc = new ShortcutInfoCompat.Builder(this, SHORTCUT)
                    .setShortLabel(getString(R.string.app_name))
                    .setLongLived(true)
                    .setIntent(i)
                    .setPerson(brand())
                    .setIcon(IconCompat.createWithResource(this, R.mipmap.kb_launcher))
                    .build();
            // Pushing the same id each time updates one shortcut rather than adding new ones.
            ShortcutManagerCompat.pushDynamicShortcut(this, sc);
        } catch (Exception ignore) {}
        return SHORTCUT;
    }



    /** Shows the message as a conversation from the app, with a bold title line
     * unless the title is the app name.
     * */
    private NotificationCompat.MessagingStyle brandMessage(String title, String body) {
        Person p = brand();
        String name = getString(R.string.app_name);
        // A null body becomes empty text, so the message always has content.
        CharSequence text = body == null ? "" : body;
        // Example: title "Result" with body "Open now" becomes a bold "Result" line followed by
        // "Open now"; a title equal to the app name is dropped because the sender already carries
        // that name.
        if (title != null && !title.equals(name)) {
            SpannableStringBuilder head = new SpannableStringBuilder(title);
            head.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
            text = head.append("\n").append(text);
        }
        // One message stamped with the current time, sent by the same Person that owns the style.
        return new NotificationCompat.MessagingStyle(p).addMessage(
                new NotificationCompat.MessagingStyle.Message(text, System.currentTimeMillis(), p));
    }

    /** Downloads an image, or returns null on failure. */
    private static Bitmap download(String url) {
        HttpURLConnection c = null;
        try {
            // Only https URLs reach here, per the check in onMessageReceived.
            c = (HttpURLConnection) new URL(url).openConnection();
            // The connect and each read wait at most 5000 ms.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                // decodeStream can return null for data that is not an image, which callers treat
                // like a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an HTTP error status, yields null.
            return null;
        } finally {
            // The connection is released on both success and failure.
            if (c != null) c.disconnect();
        }
    }
}

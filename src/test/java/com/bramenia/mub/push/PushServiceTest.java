/*
 * Checks through Robolectric how PushService turns incoming RemoteMessage pushes into posted
 * notifications. Each test feeds messages to onMessageReceived and then reads back the
 * notification manager's active notifications. The helpers put those notifications in posting
 * order and pull out each one's conversation text and style template. The tests cover where title,
 * body, link and channel come from, what stops posting, image downloads from a local HTTPS server,
 * and the channels ensureChannel creates.
 */
package com.bramenia.mub.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.bramenia.mub.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * JUnit builds a new instance for each test method, so every test gets its own service and
     * starts with none of another test's notifications.
     */
    private final PushService service = Robolectric.setupService(PushService.class);

    public PushServiceTest() {
        // Granted here so every test starts permitted; the suppression test revokes it itself to
        // reach the not-permitted path.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The notification part built here carries no channel id and no image.
     */
    private static RemoteMessage message(Map<String, String> data, String title, String body) {
        return new RemoteMessage(data, new RemoteMessage.Notification(title, body, null, null));
    }

    /** The notifications on screen, in the order they were posted: each new one has a higher id. */
    private List<Notification> posted() {
        // Sorting by id, rather than keeping the manager's own order, is what lets index 0 mean
        // the first message posted.
        return Arrays.stream(manager.getActiveNotifications())
                .sorted(Comparator.comparingInt(StatusBarNotification::getId))
                .map(StatusBarNotification::getNotification).collect(Collectors.toList());
    }

    private Notification last() {
        // Throws IndexOutOfBoundsException when nothing has been posted, so use it only after a
        // post is expected.
        return posted().get(posted().size() - 1);
    }

    /** The line the conversation shows: a bold title over the body. */
    private static String said(Notification n) {
        // Reads only the first message in the style; callers pass only notifications expected to
        // be in MessagingStyle.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
                .getMessages().get(0).getText().toString();
    }

    private static String template(Notification n) {
        // The extra holds the platform style class name, which tests compare with MessagingStyle
        // or BigPictureStyle.
        return n.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void messageBecomesAConversationThatOpensItsLink() {
        // The second push has no link, so the two content intents can be compared below.
        service.onMessageReceived(message(Map.of("link", "/play/results"), "Result", "Open now"));
        service.onMessageReceived(message(Map.of(), "Later", "Again"));
        assertEquals(2, posted().size());
        Notification n = posted().get(0);
        // No sound or vibration preference is set, so "kb_sv" is the expected default channel.
        assertEquals("kb_sv", n.getChannelId());
        // Title and body are joined by a newline into one message line.
        assertEquals("Result\nOpen now", said(n));
        assertEquals(Notification.MessagingStyle.class.getName(), template(n));
        assertEquals("disawer_v2", n.getShortcutId());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/play/results", tap.getStringExtra("link"));
        // A push without a link leaves the extra absent, so it reads as null rather than an empty
        // string.
        assertNull(shadowOf(posted().get(1).contentIntent).getSavedIntent().getStringExtra("link"));
    }

    @Test
    public void textFromDataAndChannelFromStyleOrPayload() {
        // With sound turned off and no notification part, the expected channel drops to "kb_v",
        // vibration only.
        app.getSharedPreferences("kb", Context.MODE_PRIVATE).edit().putBoolean("sound_on", false).apply();
        // Title, body and the "url" key all come from the data map here; "url" becomes the same
        // "link" extra.
        service.onMessageReceived(new RemoteMessage(
                Map.of("title", "Jackpot", "body", "Today", "url", "/play/jackpot"), null));
        assertEquals("kb_v", last().getChannelId());
        assertEquals("Jackpot\nToday", said(last()));
        assertEquals("/play/jackpot", shadowOf(last().contentIntent).getSavedIntent().getStringExtra("link"));

        // A channel id in the payload wins over the style preference, and a null title leaves only
        // the body, with no newline.
        service.onMessageReceived(new RemoteMessage(Map.of(),
                new RemoteMessage.Notification(null, "Offer", "general", null)));
        assertEquals("general", last().getChannelId());
        assertEquals("Offer", said(last()));
    }

    @Test
    public void nothingIsPostedWhenOffEmptyOrNotPermitted() {
        // A link with no title or body posts nothing.
        service.onMessageReceived(new RemoteMessage(Map.of("link", "/play"), null));
        app.getSharedPreferences("kb", Context.MODE_PRIVATE).edit().putBoolean("push_on", false).apply();
        service.onMessageReceived(message(Map.of(), "Result", "Open now"));
        app.getSharedPreferences("kb", Context.MODE_PRIVATE).edit().putBoolean("push_on", true).apply();
        // Sound and push preferences are both back on, so only the revoked permission can block
        // this third push.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message(Map.of(), "Result", "Open now"));
        // Zero means none of the three cases posted anything.
        assertEquals(0, posted().size());
    }

    @Test
    public void httpsImageOutsideBrandBecomesABigPicture() throws Exception {
        char[] password = "localhost".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, password);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same key store lets the client accept the server's own certificate.
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);

        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notif_logo.png"));
        // Port 0 lets the system pick a free port, read back later from getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            // Only paths ending in ".png" are served; others get 404, and -1 means no response
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // The previous default factory is kept so the finally block can restore it for later
        // tests.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            String site = "https://localhost:" + server.getAddress().getPort();
            // Expected in order: a big picture, then kept as a conversation for a /brand/ path,
            // for a 404 path, and for plain http.
            for (String image : new String[] {site + "/promo/win.png", site + "/brand/logo.png",
                    site + "/promo/missing", "http://localhost:" + server.getAddress().getPort() + "/promo/win.png"}) {
                service.onMessageReceived(new RemoteMessage(Map.of(),
                        new RemoteMessage.Notification("Win", "Big", null, Uri.parse(image))));
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.stop(0);
        }
        assertEquals(Notification.BigPictureStyle.class.getName(), template(posted().get(0)));
        assertNotNull(posted().get(0).extras.getParcelable(Notification.EXTRA_PICTURE));
        // Indexes 1 to 3 are the three images that must not become a big picture.
        for (Notification kept : posted().subList(1, 4)) {
            assertEquals(Notification.MessagingStyle.class.getName(), template(kept));
        }
    }

    @Test
    public void channelsCarryTheSoundAndVibrationOfTheirStyle() {
        PushService.ensureChannel(app);
        NotificationChannel general = manager.getNotificationChannel("general");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, general.getImportance());
        assertTrue(general.shouldVibrate());
        // The letters mark which channels should carry sound ("s") and vibration ("v"); "q" should
        // carry neither.
        for (String style : new String[] {"sv", "s", "v", "q"}) {
            NotificationChannel channel = manager.getNotificationChannel("kb_" + style);
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            // The style string is the failure message, so a failing assertion names the channel.
            assertEquals(style, style.contains("s"), channel.getSound() != null);
            // A channel that should not vibrate is expected to hold the single-entry pattern {0}
            // rather than no pattern.
            if (style.contains("v")) assertTrue(channel.shouldVibrate());
            else assertArrayEquals(new long[] {0}, channel.getVibrationPattern());
        }
    }
}

/*
 * Checks push settings. At start, with POST_NOTIFICATIONS granted, the app subscribes one topic
 * for the current sound and vibration style and posts its token from the page; the page's switches
 * turn pushes off and on, change the style, or open system settings. Results are read from the
 * lines the messaging library logs under the FirebaseMessaging tag, through fcm, topics and token,
 * and from the scripts the app evaluates, which mostly end with a kb-push event giving the push
 * state.
 */
package com.bramenia.mub;

import static com.bramenia.mub.Shell.SITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebViewClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    /**
     * The two forms of the event the app dispatches each time it reports the push state.
     */
    private static final String PUSH_ON = "window.dispatchEvent(new CustomEvent('kb-push',{detail:true}))";
    private static final String PUSH_OFF = "window.dispatchEvent(new CustomEvent('kb-push',{detail:false}))";

    private static void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The last line the FCM stand-in logged that matches. */
    private static String fcm(String regex) {
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("FirebaseMessaging");
        // Walks the log from the newest entry back, so the latest match wins; returns null when no
        // line matches.
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).msg.matches(regex)) return log.get(i).msg;
        }
        return null;
    }

    private static String topics() {
        String line = fcm(".*, topics .*");
        // Everything after "topics ", such as [disawer_sv]; with no matching line the substring
        // call throws and fails the test.
        return line.substring(line.indexOf("topics ") + 7);
    }

    private static String token() {
        // Drops the six characters of "token " to leave only the token.
        return fcm("token [^ ]+").substring(6);
    }

    /** The script that posts the token from the page. */
    private static boolean postsToken(String script, String token, String style) {
        // Recognised by its fetch to the device endpoint, the JSON-quoted token and the style
        // code, such as sv.
        return script.contains("fetch('/api/player/device'") && script.contains(JSONObject.quote(token))
                && script.contains("style:'" + style + "'");
    }

    @Test
    public void startSubscribesTheStyleAndPostsTheToken() {
        grantNotifications();
        Shell app = new Shell();
        // With sound and vibration both on, the topic and the style code are both sv; the token
        // post is the second-to-last script, just before the kb-push report.
        assertEquals("[disawer_sv]", topics());
        List<String> scripts = app.scripts();
        assertTrue(postsToken(scripts.get(scripts.size() - 2), token(), "sv"));
        assertEquals(PUSH_ON, app.lastJs());
        assertTrue((boolean) app.bridge("pushEnabled"));
    }

    @Test
    public void tokenIsPostedOncePerSessionFromHomeAndPlayPages() {
        grantNotifications();
        Shell app = new Shell();
        WebViewClient client = app.client();
        int posted = app.scripts().size();
        // The token was already posted at start, so showing /play posts nothing more; tokenResult
        // true confirms that post.
        client.doUpdateVisitedHistory(app.web, SITE + "/play", false);
        app.bridge("tokenResult", true);
        client.doUpdateVisitedHistory(app.web, SITE + "/home", false);
        // After tokenResult false the token is posted again, but not while /about or an outside
        // page is shown; the next /home page, /home/x, posts it.
        app.bridge("tokenResult", false);
        client.doUpdateVisitedHistory(app.web, SITE + "/about", false);
        client.doUpdateVisitedHistory(app.web, "https://other.example/play", false);
        assertEquals(posted, app.scripts().size());
        client.doUpdateVisitedHistory(app.web, SITE + "/home/x", false);
        assertTrue(postsToken(app.lastJs(), token(), "sv"));

        // /play/login posts nothing more, while /play/wallet posts once again.
        client.doUpdateVisitedHistory(app.web, SITE + "/play/login", false);
        assertEquals(posted + 1, app.scripts().size());
        client.doUpdateVisitedHistory(app.web, SITE + "/play/wallet", false);
        assertEquals(posted + 2, app.scripts().size());
        assertTrue(postsToken(app.lastJs(), token(), "sv"));
    }

    @Test
    public void startWithoutPermissionAsksForIt() {
        Shell app = new Shell();
        // Without the permission, starting the activity asked for POST_NOTIFICATIONS, and
        // pushEnabled is false.
        PermissionsRequest asked = app.shadow().getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertFalse((boolean) app.bridge("pushEnabled"));

        // A denial reports push off.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PUSH_OFF, app.lastJs());

        // With the permission granted and the answer repeated, idling lets the subscription to
        // disawer_sv go through, and push on is reported.
        grantNotifications();
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Shell.idle();
        assertEquals("[disawer_sv]", topics());
        assertEquals(PUSH_ON, app.lastJs());
    }

    @Test
    public void pushSwitchOffLeavesEverythingAndOnStartsAfresh() {
        grantNotifications();
        Shell app = new Shell();
        String first = token();
        // setPush false leaves every topic and deletes the token, so the deletion line ends with
        // the first token; push off is reported.
        app.bridge("setPush", false);
        assertEquals("[]", topics());
        assertTrue(fcm("token deleted .*").endsWith(first));
        assertEquals(PUSH_OFF, app.lastJs());
        assertFalse((boolean) app.bridge("pushEnabled"));

        // Turning pushes back on subscribes again and gets a token different from the deleted one.
        app.bridge("setPush", true);
        assertEquals("[disawer_sv]", topics());
        assertNotEquals(first, token());
        assertEquals(PUSH_ON, app.lastJs());
    }

    @Test
    public void pushSwitchOnAsksOnceThenOpensSettings() {
        Shell app = new Shell();
        // The first setPush true asks for the permission; after a denial, the second opens this
        // package's notification settings and adds one script, again reporting push off.
        app.bridge("setPush", true);
        PermissionsRequest asked = app.shadow().getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PUSH_OFF, app.lastJs());
        int reported = app.scripts().size();

        app.bridge("setPush", true);
        Intent settings = app.shadow().getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(reported + 1, app.scripts().size());
        assertEquals(PUSH_OFF, app.lastJs());
    }

    @Test
    public void notificationsOffForTheAppOpensSettingsAndResumeReports() {
        grantNotifications();
        Shell app = new Shell();
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        // With the app's notifications blocked even though the permission is granted, pushEnabled
        // is false and setPush true opens settings instead.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse((boolean) app.bridge("pushEnabled"));
        app.bridge("setPush", true);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.shadow().getNextStartedActivity().getAction());
        assertEquals(PUSH_OFF, app.lastJs());

        shadowOf(notifications).setNotificationsEnabled(true);
        // Pausing and resuming checks again and reports push on now that notifications are
        // enabled.
        app.controller.pause().resume();
        assertEquals(PUSH_ON, app.lastJs());
    }

    @Test
    public void soundAndVibrationMoveTheSubscriptionAndResendTheToken() {
        grantNotifications();
        Shell app = new Shell();
        assertEquals("{\"sound\":true,\"vibrate\":true}", app.bridge("notifStyle"));
        // Turning sound off moves the subscription to disawer_v and posts the token again with
        // style v, before reporting push on.
        app.bridge("setSound", false);
        assertEquals("{\"sound\":false,\"vibrate\":true}", app.bridge("notifStyle"));
        assertEquals("[disawer_v]", topics());
        List<String> scripts = app.scripts();
        assertTrue(postsToken(scripts.get(scripts.size() - 2), token(), "v"));
        assertEquals(PUSH_ON, app.lastJs());

        app.bridge("setVibrate", false);
        // With vibration off as well, the topic becomes disawer_q, and openNotifSettings opens the
        // settings of that style's channel, kb_q.
        assertEquals("[disawer_q]", topics());
        app.bridge("openNotifSettings");
        Intent settings = app.shadow().getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("kb_q", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // With pushes off a new style only reports the switch.
        app.bridge("setPush", false);
        // The style is still stored, as notifStyle shows, while the topic list stays empty.
        app.bridge("setSound", true);
        assertEquals("[]", topics());
        assertEquals("{\"sound\":true,\"vibrate\":false}", app.bridge("notifStyle"));
        assertEquals(PUSH_OFF, app.lastJs());
    }
}

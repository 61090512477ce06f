/*
 * Checks how the WebView client routes links the page follows, and that the KalyanApp bridge goes
 * quiet while a page outside the site is shown. Each test uses one Shell: follow returns the
 * client's shouldOverrideUrlLoading answer after the main looper idles, and the test then reads
 * what the activity started, the latest toast, or the URL the WebView last loaded.
 */
package com.bramenia.mub;

import static com.bramenia.mub.Shell.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    private final Shell app = new Shell();

    @Test
    public void webPagesStayAndMessagingLinksGoOut() {
        // false means the WebView loads the page itself, for the site and for an unrelated https
        // host alike.
        assertFalse(app.follow(SITE + "/play"));
        assertFalse(app.follow("http://other.example/"));
        // Each of these is handled and handed out unchanged as ACTION_VIEW on the same Uri; T.me
        // passing shows the host is matched without regard to case.
        for (String url : new String[] {"https://wa.me/919000", "https://T.me/kb", "tel:100", "mailto:a@b.example"}) {
            assertTrue(app.follow(url));
            // getNextStartedActivity also removes what it returns, so each pass reads only the
            // start its own URL caused.
            Intent out = app.shadow().getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(Uri.parse(url), out.getData());
        }
        // Other schemes are swallowed.
        assertTrue(app.follow("market://details?id=x"));
        // Handled, yet nothing was started: a market link is neither loaded nor passed on.
        assertNull(app.shadow().getNextStartedActivity());
    }

    @Test
    public void outsidePageFollowedGetsNoBridge() {
        assertFalse(app.follow("https://other.example/pay"));
        // Reporting the outside URL as the shown page is what puts the bridge out of reach;
        // following the link alone only returned false.
        app.client().doUpdateVisitedHistory(app.web, "https://other.example/pay", false);
        // With the outside page shown, payUpi starts no chooser and notifStyle returns null; once
        // a site page is reported again, notifStyle gives the default style.
        app.bridge("payUpi", "UPI12345678901234", "upi://pay?pa=x@upi&am=10");
        assertNull(app.shadow().getNextStartedActivityForResult());
        assertNull(app.bridge("notifStyle"));
        app.client().doUpdateVisitedHistory(app.web, SITE + "/play", false);
        assertEquals("{\"sound\":true,\"vibrate\":true}", app.bridge("notifStyle"));
    }

    @Test
    public void outsideLinkWithNoAppShowsToast() {
        // From here, starting an activity that nothing on the shadow device resolves fails, and
        // the app shows this toast instead.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertTrue(app.follow("tg://resolve?domain=kb"));
        assertEquals("No app found to open this", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upiLinksGoToTheChooserOrTheirApp() {
        // A upi link opens a chooser for a result, with the upi intent inside as EXTRA_INTENT; a
        // tez link is started directly, keeping its own scheme.
        assertTrue(app.follow("upi://pay?pa=kb@upi&am=10"));
        Intent chooser = app.shadow().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent upi = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("upi://pay?pa=kb@upi&am=10"), upi.getData());

        assertTrue(app.follow("tez://upi/pay?pa=kb@upi"));
        assertEquals("tez", app.shadow().getNextStartedActivityForResult().intent.getScheme());
    }

    @Test
    public void intentLinkToUpiAppNeedsItInstalled() {
        // The link keeps its upi scheme and its package, but it is launched only when that package
        // is installed.
        String phonepe = "intent://pay?pa=kb@upi#Intent;scheme=upi;package=com.phonepe.app;launchFlags=0x10000000;end";
        assertTrue(app.follow(phonepe));
        assertEquals("This UPI app is not installed. Pick another one.", ShadowToast.getTextOfLatestToast());
        assertNull(app.shadow().getNextStartedActivityForResult());

        // Once a package of that name is installed on the shadow package manager, the link starts
        // for a result as BROWSABLE, and the launch flags it asked for are cleared to 0.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.phonepe.app";
        shadowOf(app.activity.getPackageManager()).installPackage(installed);
        assertTrue(app.follow(phonepe));
        Intent launched = app.shadow().getNextStartedActivityForResult().intent;
        assertEquals("com.phonepe.app", launched.getPackage());
        assertEquals("upi", launched.getScheme());
        assertTrue(launched.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(0, launched.getFlags());
    }

    @Test
    public void otherIntentLinkFallsBackToItsWebPage() {
        // Not a UPI link, so it is started with startActivity rather than for a result; it carries
        // a URL-encoded fallback page.
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;launchFlags=0x10000000;"
                + "S.browser_fallback_url=https%3A%2F%2Fplay.example%2Fscan;end";
        assertTrue(app.follow(scan));
        Intent opened = app.shadow().getNextStartedActivity();
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(0, opened.getFlags());
        // The start succeeded, so the WebView still shows the root it loaded at start.
        assertEquals(SITE + "/", app.web().getLastLoadedUrl());

        // Once the start fails, the decoded fallback URL is loaded in the WebView instead.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertTrue(app.follow(scan));
        assertEquals(SITE + "/scan", app.web().getLastLoadedUrl());
        // A fallback with the javascript scheme is not loaded, so the scan page stays the last one
        // loaded.
        assertTrue(app.follow(scan.replace("https%3A%2F%2F", "javascript%3A")));
        assertEquals(SITE + "/scan", app.web().getLastLoadedUrl());
    }
}

/*
 * Checks MainActivity's WebView shell: the start URL and which intent extras may change it,
 * history across recreation, the progress and offline views, back handling, the vibrate clamp, OTP
 * codes from the SMS consent flow, and the page's file chooser. Each test builds a Shell, which
 * reports the first page as shown, idles the main looper and drains the activities started for a
 * result, so queues read afterwards hold only what the test caused. Results of started activities
 * are fed back through answerNext or receiveResult, and effects on the page are read as the
 * scripts the app evaluated.
 */
package com.bramenia.mub;

import static com.bramenia.mub.Shell.SITE;
import static com.bramenia.mub.Shell.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.VibratorManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewFactoryProvider.Statics;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheSite() {
        Shell app = new Shell();
        assertEquals(SITE + "/", app.web().getLastLoadedUrl());
        // The page reaches the app only through the object registered under this name.
        assertNotNull(app.web().getJavascriptInterface("KalyanApp"));
        assertEquals(View.GONE, app.activity.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void startOpensOnlyOwnSiteLinks() {
        // A link extra may be a site path, and a url extra a full site URL; a link extra on
        // another host leaves the start at the site root.
        assertEquals(SITE + "/play/wallet",
                new Shell(new Intent().putExtra("link", "/play/wallet")).web().getLastLoadedUrl());
        assertEquals(SITE + "/play/games",
                new Shell(new Intent().putExtra("url", SITE + "/play/games")).web().getLastLoadedUrl());
        assertEquals(SITE + "/",
                new Shell(new Intent().putExtra("link", "https://other.example/play")).web().getLastLoadedUrl());
    }

    @Test
    public void recreationRestoresHistory() {
        Shell app = new Shell();
        app.web().pushEntryToHistory(SITE + "/");
        app.web().pushEntryToHistory(SITE + "/play/wallet");
        // recreate destroys the activity and builds a new one from its saved state; the new
        // WebView has the wallet page current with the root behind it, and its last load is the
        // restored page, not the site root.
        app.controller.recreate();
        WebView web = app.controller.get().findViewById(R.id.webView);
        assertEquals(SITE + "/play/wallet", web.getUrl());
        assertTrue(web.canGoBack());
        assertEquals(SITE + "/play/wallet", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void notificationTapWhileOpenLoadsOwnSiteLink() {
        Shell app = new Shell();
        // While the activity is open, a new intent loads its own-site link; an outside link and an
        // intent with no extras change nothing, so the results page stays last loaded.
        app.controller.newIntent(new Intent().putExtra("link", "/play/results"));
        assertEquals(SITE + "/play/results", app.web().getLastLoadedUrl());
        app.controller.newIntent(new Intent().putExtra("link", "https://other.example/"));
        app.controller.newIntent(new Intent());
        assertEquals(SITE + "/play/results", app.web().getLastLoadedUrl());
    }

    @Test
    public void progressOfflineRetryAndBack() {
        Shell app = new Shell();
        WebViewClient client = app.client();
        View progress = app.activity.findViewById(R.id.progress);
        View offline = app.activity.findViewById(R.id.offline);
        client.onPageStarted(app.web, SITE + "/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(app.web, SITE + "/");
        assertEquals(View.GONE, progress.getVisibility());

        // An error on a subresource leaves the offline view hidden; only a main-frame error shows
        // it and also hides the progress bar.
        client.onReceivedError(app.web, request(SITE + "/logo.png", false), null);
        assertEquals(View.GONE, offline.getVisibility());
        client.onPageStarted(app.web, SITE + "/", null);
        client.onReceivedError(app.web, request(SITE + "/", true), null);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        // Retry hides the offline view and calls reload exactly once.
        app.activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(1, app.web().getReloadInvocations());

        app.web().pushEntryToHistory(SITE + "/");
        app.web().pushEntryToHistory(SITE + "/play");
        // With a page behind it, back goes back once in the WebView and the activity stays open;
        // the second press finds no page behind and finishes the activity.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, app.web().getGoBackInvocations());
        assertFalse(app.activity.isFinishing());
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void vibrateIsClampedTo5To150Ms() {
        Shell app = new Shell();
        VibratorManager vibrators = app.activity.getSystemService(VibratorManager.class);
        // The length reaches the default vibrator clamped: 40 passes through unchanged, 500
        // becomes 150, and -3 becomes 5.
        app.bridge("vibrate", 40);
        assertEquals(40, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
        app.bridge("vibrate", 500);
        assertEquals(150, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
        app.bridge("vibrate", -3);
        assertEquals(5, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
    }

    @Test
    public void otpFromTheConsentedMessageReachesThePage() {
        Shell app = new Shell();
        // The consent component must resolve on the shadow device for the app to start it;
        // listenOtp starts the wait, and the broadcast delivers the consent intent.
        ComponentName consentSheet = new ComponentName("com.google.android.gms", "com.google.android.gms.Consent");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(consentSheet);
        app.bridge("listenOtp");
        smsRetrieved(app, CommonStatusCodes.SUCCESS, new Intent().setComponent(consentSheet));
        // The reply holds a ten-digit number as well, but only the code 4821 is sent to the page,
        // as a kb-otp event.
        app.answerNext(Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE,
                "9876543210 is your account, code 4821. Valid 10 min"));
        assertEquals("window.dispatchEvent(new CustomEvent('kb-otp',{detail:'4821'}))", app.lastJs());

        // The script count taken here must not change: each case below ends without handing a code
        // to the page.
        int ran = app.scripts().size();
        app.bridge("listenOtp");
        smsRetrieved(app, CommonStatusCodes.SUCCESS, new Intent().setComponent(consentSheet));
        app.answerNext(Activity.RESULT_CANCELED, null);
        app.bridge("listenOtp");
        // A TIMEOUT status starts no consent sheet.
        smsRetrieved(app, CommonStatusCodes.TIMEOUT, new Intent().setComponent(consentSheet));
        app.bridge("listenOtp");
        // A consent intent that points at a web page instead of the consent component is not
        // started either, so nothing is waiting for a result.
        smsRetrieved(app, CommonStatusCodes.SUCCESS, new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example")));
        assertNull(app.shadow().getNextStartedActivityForResult());
        // A code that comes back once an outside page is shown is not handed to it.
        app.bridge("listenOtp");
        smsRetrieved(app, CommonStatusCodes.SUCCESS, new Intent().setComponent(consentSheet));
        // The sheet was started while the site was shown, but an outside page is reported before
        // the answer arrives, so no script carries the code.
        app.client().doUpdateVisitedHistory(app.web, "https://other.example/", false);
        app.answerNext(Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "code 4821"));
        assertEquals(ran, app.scripts().size());
    }

    /**
     * Play services' broadcast once it has a message, or has given up waiting. Robolectric sends
     * it from the app, so the app holds the sender's permission that Play services holds.
     */
    private static void smsRetrieved(Shell app, int status, Intent consent) {
        shadowOf(app.activity.getApplication()).grantPermissions(
                "com.google.android.gms.auth.api.phone.permission.SEND");
        app.activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // Broadcasts are delivered on the main looper, so idling hands this one to the app before
        // the test answers the sheet.
        Shell.idle();
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        // Without this, FileChooserParams.parseResult has no provider statics to turn a picker
        // result into files.
        deviceWebViewParsesPickerResults();
        Shell app = new Shell();
        WebChromeClient chrome = app.web().getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        // Both calls return true, so the app takes each chooser; opening the second answers the
        // first with null, once.
        assertTrue(chrome.onShowFileChooser(app.web, first::add, new Picker()));
        assertTrue(chrome.onShowFileChooser(app.web, second::add, new Picker()));
        // The newer chooser cancels the first.
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // The first picker's intent is kept so a late answer can be sent to it below; answerNext
        // answers the second picker, which asks for ACTION_GET_CONTENT.
        Intent firstPicker = app.shadow().getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/photo/1");
        Intent picker = app.answerNext(Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(1, second.size());
        // The photo Uri reaches the second callback once, as the proxy statics parse it.
        assertArrayEquals(new Uri[] {photo}, second.get(0));
        // A late result finds no callback waiting.
        app.shadow().receiveResult(firstPicker, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, second.size());

        List<Uri[]> third = new ArrayList<>();
        chrome.onShowFileChooser(app.web, third::add, new Picker());
        // A canceled picker answers its callback once, with null.
        app.answerNext(Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull(third.get(0));
    }

    /**
     * Robolectric has no WebView provider, whose statics turn a picker's result into the files
     * for FileChooserParams.parseResult; this plays the device's: the picked file, or null.
     */
    private static void deviceWebViewParsesPickerResults() {
        // The statics proxy answers only parseFileChooserResult, and only for RESULT_OK with data,
        // returning a one-element array holding the data Uri; every other call or case gets null.
        Object statics = Proxy.newProxyInstance(Statics.class.getClassLoader(), new Class<?>[] {Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult")
                        && (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[] {((Intent) args[1]).getData()} : null);
        // The provider proxy returns those statics from getStatics and null from every other
        // method.
        Object provider = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        // Setting WebViewFactory's cached provider field makes the framework use this proxy
        // instead of loading a provider.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    /** The file input's parameters, as the WebView hands them over. */
    private static final class Picker extends WebChromeClient.FileChooserParams {
        /**
         * Open mode for images without capture; createIntent is the picker the app starts.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }
}

/*
 * Hosts the site in a full-screen WebView and gives the page native reach through a JavaScript
 * bridge: UPI payment hand-offs, SMS-consent OTP capture, vibration, file uploads and push
 * settings. Every navigation passes through handleUrl, which keeps http(s) pages in the WebView
 * and sends other schemes to outside apps. Payment state lives in one SharedPreferences file: a
 * pending checkout order with its save time, and a UPI order with the app it went to. Both are
 * read and cleared when the player returns. Push state needs three things at once: the stored
 * switch, the OS permission and app-level notifications. The Firebase token is posted from inside
 * the page once per session.
 */
package com.bramenia.mub;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bramenia.mub.push.PushService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A full-screen WebView that loads the site, plus the native pieces the page cannot do itself:
 * handing payments to UPI apps, reading OTP codes, file uploads and push notifications.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Every preference key below lives in this one private file, which prefs() reopens by this
     * name on each use.
     */
    private static final String PREFS = "kb";
    /** The site this shell loads. */
    private static final String SITE = "https://play.example";
    /**
     * The order saved by paymentStarted; takePendingOrder and onSitePage remove it.
     */
    private static final String K_ORDER = "pending_order";
    /**
     * Epoch milliseconds of when K_ORDER was saved, compared against ORDER_TTL_MS (30 × 60 × 1000
     * = 1,800,000 ms).
     */
    private static final String K_ORDER_AT = "pending_order_at";
    /** A pending order older than this is no longer checked when the player returns. */
    private static final long ORDER_TTL_MS = 30L * 60L * 1000L;
    /** Set when the app takes the payment itself, so the result goes back to the right place. */
    private static final String K_UPI_ORDER = "pending_upi_order";
    /** The UPI app the payment was handed to, when it is known. */
    private static final String K_UPI_APP = "pending_upi_app";

    /** Order ids the page may register as pending checkouts. */
    private static final Pattern ORDER_ID = Pattern.compile("^IMB\\d{14,20}$");
    /** Order ids for payments the app hands to a UPI app. */
    private static final Pattern UPI_ORDER_ID = Pattern.compile("^UPI\\d{14,20}$");

    /** Pay-by-UPI-app links this shell is willing to hand over to another UPI application. */
    private static final Set<String> UPI_SCHEMES = new HashSet<>(Arrays.asList(
            "upi", "tez", "gpay", "phonepe", "paytmmp", "paytm", "bhim", "credpay", "mobikwik", "freecharge"));

    /** Packages of UPI apps that an intent:// link may target. */
    private static final Set<String> UPI_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.apps.nbu.paisa.user",
            "com.phonepe.app",
            "net.one97.paytm",
            "in.org.npci.upiapp",
            "in.amazon.mShop.android.shopping",
            "com.dreamplug.androidapp",
            "com.mobikwik_new",
            "com.freecharge.android",
            "com.naviapp"));

    /**
     * The three views are looked up in onCreate before configureWebView runs, so the bridge and
     * client callbacks find them set.
     */
    private WebView web;
    private View offline;
    private View progress;

    /**
     * Whether the page now shown is on our own site. Set as each page is committed, and read on
     * the bridge thread, so an outside page the player followed gets no answer from the bridge.
     */
    private volatile boolean siteShown;

    /**
     * The page's pending file-input callback. At most one is held, and it must be answered exactly
     * once; a null result means cancel.
     */
    private ValueCallback<Uri[]> fileCallback;
    /** Catches the result when the player comes back from their UPI app. */
    private final ActivityResultLauncher<Intent> upiLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> afterUpiApp(result.getData()));

    // Delivers the picked file(s) to the page's <input type="file">.
    private final ActivityResultLauncher<Intent> fileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A result with no waiting callback, because it was already answered or replaced
                // by a newer chooser, is dropped.
                if (fileCallback == null) return;
                // parseResult gives null when the picker was cancelled, which the page sees as no
                // file chosen.
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams
                        .parseResult(result.getResultCode(), result.getData()));
                // Cleared so a later result cannot reach an input that has already been answered.
                fileCallback = null;
            });

    /**
     * Reads the one-time login code from the text message via the SMS User Consent flow: Google Play
     * services asks the player before sharing the message, and on confirm the code is handed to the
     * page as a 'kb-otp' event.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * Launched only from the SMS receiver in listenForOtp, with the consent intent that Play
     * services supplied.
     */
    private final ActivityResultLauncher<Intent> smsConsent =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Anything but RESULT_OK means the player declined the consent sheet, so no code
                // is passed on.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                // Find a standalone 4-6 digit run — the OTP. Skips digits glued to longer numbers
                // (a phone no., an id).
                Matcher otp = message == null
                        ? null : Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)").matcher(message);
                // Only the first standalone run is used. Example: in "9876543210 is your account,
                // code 4821", every 4-6 digit slice of the ten-digit run touches another digit.
                // That run cannot match, so find() returns 4821.
                // A code read while an outside page is shown is dropped, as it is meant for our site.
                if (siteShown && otp != null && otp.find()) {
                    // Java's \d matches only the ASCII digits 0-9, so the detail string written
                    // into the script holds digits only.
                    String code = otp.group(1);
                    // evaluateJavascript must run on the UI thread, which is where activity result
                    // callbacks are delivered.
                    web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('kb-otp',{detail:'" + code + "'}))", null);
                }
            });

    /** The JavaScript interface the page reaches as "KalyanApp". */
    private final class Bridge {

        /**
         * Records a checkout the page sent to another app. Ids that are not "IMB" plus 14-20
         * digits are ignored without any reply. The saved order is later checked by afterUpiApp
         * and cleared by onSitePage.
         */
        @JavascriptInterface
        public void paymentStarted(String orderId) {
            if (!siteShown) return;
            if (orderId == null || !ORDER_ID.matcher(orderId).matches()) return;
            // savePendingOrder overwrites any earlier order and its time, so only the latest
            // checkout is ever checked.
            savePendingOrder(orderId);
        }

        /**
         * Sends a payment link to a UPI app through the system chooser. Both checks run on the
         * bridge thread before any state changes, so a rejected call leaves the stored UPI order
         * untouched.
         */
        @JavascriptInterface
        public void payUpi(String orderId, String upiUrl) {
            if (!siteShown) return;
            // Our own orders only, and only real upi://pay links.
            if (orderId == null || !UPI_ORDER_ID.matcher(orderId).matches()) return;
            if (upiUrl == null || !upiUrl.startsWith("upi://pay?")) return;

            // This bridge call arrives on a WebView thread; opening an activity has to happen on
            // the UI thread.
            runOnUiThread(() -> {
                // Remember the order so the UPI app's result can be reported back for it.
                prefs().edit().putString(K_UPI_ORDER, orderId).apply();
                // The order is stored just before the launch so afterUpiApp finds it when
                // upiLauncher's result returns. launchUpi removes it again if no app can take the
                // intent.
                launchUpi(new Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl)), true);
            });
        }

        /**
         * Like {@link #payUpi}, but for a UPI app the player picked on the page — skipping the
         * "which app?" chooser. If that app is not installed, a toast says so and the normal chooser
         * is shown instead; an unknown app id goes straight to the chooser.
         */
        @JavascriptInterface
        public void payUpiWith(String orderId, String upiUrl, String app) {
            if (!siteShown) return;
            // Same two checks as payUpi; a failing call does nothing and tells the page nothing.
            if (orderId == null || !UPI_ORDER_ID.matcher(orderId).matches()) return;
            if (upiUrl == null || !upiUrl.startsWith("upi://pay?")) return;
            // Map the page's short id to a real package name (never trust a package name from the page).
            String pkg = "phonepe".equals(app) ? "com.phonepe.app"
                    : "gpay".equals(app) ? "com.google.android.apps.nbu.paisa.user"
                            : "paytm".equals(app) ? "net.one97.paytm"
                                    : "navi".equals(app) ? "com.naviapp"
                                            : "freecharge".equals(app) ? "com.freecharge.android" : null;
            // The short id is mapped on the bridge thread, while the intent is built and launched
            // on the UI thread.
            runOnUiThread(() -> {
                prefs().edit().putString(K_UPI_ORDER, orderId).apply();
                Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl));
                // pkg is null for any id outside the five listed, such as "bhim". That case goes
                // straight to the chooser with no toast.
                if (pkg != null) {
                    // setPackage limits resolution to that package, so resolveActivity returns
                    // null when it is not installed or has no activity for the link.
                    deep.setPackage(pkg);
                    // Hand it to that app directly when installed; otherwise fall through to the chooser.
                    if (deep.resolveActivity(getPackageManager()) != null) {
                        // No chooser here, and the intent names its package, so launchUpi records
                        // that package as the paying app.
                        launchUpi(deep, false);
                        return;
                    }
                    Toast.makeText(MainActivity.this,
                            "That app is not on this phone. Pick another UPI app.", Toast.LENGTH_SHORT).show();
                    // Clearing the package lets the chooser list every app that can take the link,
                    // rather than only the missing one.
                    deep.setPackage(null);
                }
                // Both the unknown-id case and the not-installed case end here with forceChooser
                // true.
                launchUpi(deep, true);
            });
        }

        /** The player's sound and vibration preferences, as JSON. */
        @JavascriptInterface
        public String notifStyle() {
            if (!siteShown) return null;
            // Both settings default to on when never written; setSound and setVibrate write them
            // through setAlert.
            boolean sound = prefs().getBoolean(PushService.K_SOUND, true);
            boolean vibrate = prefs().getBoolean(PushService.K_VIBRATE, true);
            // Booleans print as true or false, for example {"sound":true,"vibrate":false}.
            return "{\"sound\":" + sound + ",\"vibrate\":" + vibrate + "}";
        }

        /** Watch for the one-time login code; Play services will ask before sharing it. */
        @JavascriptInterface
        public void listenOtp() {
            if (!siteShown) return;
            // The receiver is registered and Play services is called on the UI thread;
            // listenForOtp first drops any earlier listener.
            runOnUiThread(MainActivity.this::listenForOtp);
        }

        /** A short vibration, clamped to 5–150 ms. */
        @JavascriptInterface
        public void vibrate(int ms) {
            if (!siteShown) return;
            // Example: 0 becomes 5, 40 stays 40 and 500 becomes 150; negative values also become
            // 5.
            int duration = Math.max(5, Math.min(150, ms));
            try {
                Vibrator vibrator;
                // VibratorManager exists from API 31; below that the older VIBRATOR_SERVICE lookup
                // is used.
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager m = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibrator = m == null ? null : m.getDefaultVibrator();
                } else {
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                }
                // Devices without a vibrator return quietly.
                if (vibrator == null || !vibrator.hasVibrator()) return;

                // API 33 and up tag the effect with VibrationAttributes, and 26-32 use
                // AudioAttributes; both use the media usage. Before 26 only a plain duration is
                // possible.
                if (Build.VERSION.SDK_INT >= 33) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE),
                            VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
                } else if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE),
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
                } else {
                    vibrator.vibrate(duration);
                }
            } catch (Exception ignored) {
                // Vibration is best-effort.
            }
        }

        /**
         * Persists the sound preference. setAlert may resubscribe topics and posts a kb-push
         * event, so it runs on the UI thread.
         */
        @JavascriptInterface
        public void setSound(boolean on) {
            if (!siteShown) return;
            runOnUiThread(() -> setAlert(PushService.K_SOUND, on));
        }

        /**
         * Same as setSound, for the vibration preference.
         */
        @JavascriptInterface
        public void setVibrate(boolean on) {
            if (!siteShown) return;
            runOnUiThread(() -> setAlert(PushService.K_VIBRATE, on));
        }

        /** Opens the system settings for this style's notification channel (app details before API 26). */
        @JavascriptInterface
        public void openNotifSettings() {
            if (!siteShown) return;
            runOnUiThread(() -> {
                Intent i;
                // Per-channel settings exist from API 26. The channel id is the one PushService
                // gives for the current style.
                if (Build.VERSION.SDK_INT >= 26) {
                    i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, PushService.channelOf(PushService.style(MainActivity.this)));
                } else {
                    i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                }
                // openExternal shows a toast if no settings activity resolves.
                openExternal(i);
            });
        }

        /** Is this device able to receive pushes? */
        @JavascriptInterface
        public boolean pushEnabled() {
            if (!siteShown) return false;
            // Answered synchronously on the bridge thread; pushIsOn checks the switch, the
            // permission and app-level notifications.
            return pushIsOn();
        }

        @JavascriptInterface
        public void setPush(boolean on) {
            if (!siteShown) return;
            // The activity's setPush does the real work, including permission prompts, on the UI
            // thread.
            runOnUiThread(() -> MainActivity.this.setPush(on));
        }

        /** Result of the page's token upload; a failure lets the next page send it again. */
        @JavascriptInterface
        public void tokenResult(boolean saved) {
            if (!siteShown) return;
            // A success leaves tokenSaved true as sendPushToken set it. Only a failure reopens
            // sending, so the next home or play page posts the token again.
            if (!saved) tokenSaved = false;
        }

    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Let the page draw behind the status bar and navigation bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The view lookups below only succeed once the layout is set.
        setContentView(R.layout.activity_main);

        // root receives the inset padding; the WebView and its overlays sit inside it.
        View root = findViewById(R.id.root);
        web = findViewById(R.id.webView);
        offline = findViewById(R.id.offline);
        progress = findViewById(R.id.progress);

        // Retry hides the offline overlay and reloads. onReceivedError shows the overlay again if
        // the main frame fails again.
        findViewById(R.id.retry).setOnClickListener(v -> {
            offline.setVisibility(View.GONE);
            web.reload();
        });

        // Keep the page clear of the system bars, and of the keyboard when it is taller than the
        // bottom bar.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Example: a 48 px bottom bar with an 800 px keyboard gives 800 px of bottom padding.
            // With the keyboard closed (0), the padding stays 48.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Returning CONSUMED stops the insets reaching child views, so they are applied only
            // here.
            return WindowInsetsCompat.CONSUMED;
        });

        // Settings, the bridge and the clients must be in place before any loadUrl below.
        configureWebView();

        // Set up push notifications (Android 13+ asks the user's permission first time).
        setupPush();

        // The callback is created enabled, so system back walks the WebView's history. It finishes
        // the activity only when there is nothing to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web.canGoBack()) web.goBack();
                else finish();
            }
        });

        // Restore the page history across recreation.
        if (state != null && web.restoreState(state) != null) return;

        // A cold start from a push notification carries the page it should open.
        String target = linkFrom(getIntent());
        // restoreState returns null when nothing was saved, so that case also reaches here.
        // Example: a push carrying "/play/wallet" opens SITE + "/play/wallet"; no link, or a link
        // to another site, opens SITE + "/".
        web.loadUrl(target != null ? target : SITE + "/");
    }

    /** The app is already open and a notification was tapped: open its link in the existing WebView. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent rather than the one that
        // launched the activity.
        setIntent(intent);
        String target = linkFrom(intent);
        // A tap without a usable link leaves the current page as it is.
        if (target != null) web.loadUrl(target);
    }

    /** Open any non-web link with a real app of its own (WhatsApp, Telegram, phone, email...). */
    private boolean handleUrl(String url) {
        // Returns true when the WebView must not load the URL itself. It returns false only for
        // http(s) pages that are not on the listed messaging hosts.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);

        if (scheme.equals("http") || scheme.equals("https")) {
            // WhatsApp/Telegram links on their https hosts (wa.me, t.me) go to the real app.
            if (host.equals("wa.me") || host.equals("api.whatsapp.com") || host.equals("t.me")) {
                openExternal(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            return false; // normal web page — let the WebView load it
        }

        if (UPI_SCHEMES.contains(scheme)) {
            // A generic upi:// link gets the player's own chooser; one addressed to a specific
            // app (tez://, phonepe://, paytmmp://pay...) has already been decided by the page.
            launchUpi(new Intent(Intent.ACTION_VIEW, uri), scheme.equals("upi"));
            return true;
        }
        if (scheme.equals("intent")) {
            handleIntentUrl(url);
            return true;
        }
        // These schemes open in whatever app the system resolves; openExternal shows a toast when
        // none does.
        if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("whatsapp")
                || scheme.equals("tg")) {
            openExternal(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        // Any other scheme: swallow it rather than let the WebView try to load it.
        return true;
    }

    /**
     * Handles a WebView intent:// URL ourselves. UPI intents go to {@link #launchUpi} (only if the
     * named UPI app is installed); anything else is opened as a browsable intent, falling back to
     * the page's browser_fallback_url when no app can take it.
     */
    private void handleIntentUrl(String url) {
        Intent parsed;
        try {
            // URI_INTENT_SCHEME parses the "intent:...#Intent;...;end" form. Any parse failure
            // silently drops the link.
            parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            return;
        }
        // With the component and selector cleared, only action, data, categories and package steer
        // resolution. Any flags the page set are dropped as well.
        parsed.setComponent(null);
        parsed.setSelector(null); // drop any explicit target set by the page
        parsed.setFlags(0);

        Uri data = parsed.getData();
        String dataScheme = (data == null || data.getScheme() == null)
                ? "" : data.getScheme().toLowerCase(Locale.ROOT);
        String pinnedPackage = parsed.getPackage();
        // Either signal marks a UPI link: a scheme from UPI_SCHEMES in the data, or a package from
        // UPI_PACKAGES. The package check also catches links whose data uses another scheme.
        boolean isUpi = UPI_SCHEMES.contains(dataScheme)
                || (pinnedPackage != null && UPI_PACKAGES.contains(pinnedPackage));

        if (isUpi) {
            // A UPI intent with no package skips this check and is left to normal resolution.
            if (pinnedPackage != null && !isInstalled(pinnedPackage)) {
                Toast.makeText(this, "This UPI app is not installed. Pick another one.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Launched without a chooser, and only to activities that accept links from a browser;
            // launchUpi records a set package as the paying app.
            parsed.addCategory(Intent.CATEGORY_BROWSABLE);
            launchUpi(parsed, false);
            return;
        }

        // Ordinary intent://: open it, and let the page's own fallback URL take over when the app
        // is missing.
        parsed.addCategory(Intent.CATEGORY_BROWSABLE);
        // The BROWSABLE category added above limits resolution to activities that accept links
        // from a browser.
        try {
            startActivity(parsed);
        } catch (ActivityNotFoundException notInstalled) {
            // The fallback is the browser_fallback_url string extra carried in the intent URI.
            // Only http(s) values are loaded; any other value is dropped and nothing happens.
            String fallback = parsed.getStringExtra("browser_fallback_url");
            if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                web.loadUrl(fallback);
            }
        }
    }

    /** Hands over to a UPI app, optionally through a chooser. */
    private void launchUpi(Intent upi, boolean forceChooser) {
        // Remember which app the payment goes to, when the intent already names one.
        SharedPreferences.Editor saving = prefs().edit().remove(K_UPI_APP);
        // The editor has already removed the earlier app, so a chooser launch starts with none
        // recorded. A value from a previous payment is never reported with this one.
        if (upi.getPackage() != null) {
            saving.putString(K_UPI_APP, upi.getPackage());
        }
        // apply() updates the in-memory preferences at once, so afterUpiApp sees the value however
        // quickly the result returns.
        saving.apply();

        try {
            Intent target = upi;
            if (forceChooser) {
                // The createChooser overload taking an IntentSender exists from API 22.
                if (Build.VERSION.SDK_INT >= 22) {
                    // Have the chooser report which app the player picks.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                    // payments. From API 31 it must be mutable, because the system fills in the
                    // chosen component when it fires it.
                    PendingIntent reportChoice = PendingIntent.getBroadcast(
                            this, 7, new Intent(this, UpiChosenReceiver.class), flags);
                    // When the player picks an app, the chooser fires the broadcast to
                    // UpiChosenReceiver.
                    target = Intent.createChooser(upi, "Pay with", reportChoice.getIntentSender());
                } else {
                    target = Intent.createChooser(upi, "Pay with");
                }
            }
            // Launching through upiLauncher ties the return, including a cancelled chooser, to
            // afterUpiApp.
            upiLauncher.launch(target);
        } catch (ActivityNotFoundException noUpi) {
            // No activity means no result will come, so the stored UPI order is removed. Otherwise
            // a later upiLauncher result would report it.
            prefs().edit().remove(K_UPI_ORDER).apply();
            Toast.makeText(this, "No UPI app found on this phone", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returning from the UPI app: report the UPI order with the app's response to the wallet page,
     * or otherwise check a still-fresh pending card / wallet order.
     */
    private void afterUpiApp(Intent result) {
        // A stored UPI order takes priority, and the pending checkout order is left untouched in
        // that case.
        String orderId = prefs().getString(K_UPI_ORDER, null);
        if (orderId != null) {
            String usedApp = prefs().getString(K_UPI_APP, "");
            // Both keys are cleared before loading, so each order is reported once.
            prefs().edit().remove(K_UPI_ORDER).remove(K_UPI_APP).apply();
            // Example: order UPI12345678901234, response "Status=SUCCESS&txnId=9" and no app give
            // upiOrder=UPI12345678901234&upiResp=Status%3DSUCCESS%26txnId%3D9&upiApp=. The order
            // id is not encoded because its pattern allows only letters and digits.
            String params = "upiOrder=" + orderId
                    + "&upiResp=" + Uri.encode(upiResponse(result))
                    + "&upiApp=" + Uri.encode(usedApp == null ? "" : usedApp);
            web.loadUrl(SITE + "/play/wallet?" + params);
            return;
        }
        // takePendingOrder clears the order whether or not it has expired.
        String pending = takePendingOrder();
        // With nothing pending, or an expired order, the page stays where it is.
        if (pending != null) web.loadUrl(SITE + "/play/wallet?order=" + pending);
    }

    /** The UPI app's result as text, in whatever shape that particular app handed it back. */
    private String upiResponse(Intent result) {
        if (result == null) return "";
        // An app that returns a non-blank "response" extra has it used as is, trimmed.
        String s = result.getStringExtra("response");
        if (s != null && !s.trim().isEmpty()) return s.trim();
        Bundle extras = result.getExtras();
        if (extras == null) return "";
        StringBuilder sb = new StringBuilder();
        // Otherwise every String or Number extra is joined as key=value with '&', and other types
        // such as booleans are skipped. Example: {Status:"SUCCESS", txnId:"9", flag:true} gives
        // Status=SUCCESS&txnId=9, in the bundle's key order.
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            if (!(v instanceof String) && !(v instanceof Number)) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(key).append('=').append(v);
        }
        // A bundle with no string or number extras gives "".
        return sb.toString();
    }

    /** Remember a payment that is out in another app, so it can be checked when the player returns. */
    private void savePendingOrder(String orderId) {
        // Overwrites any earlier order; apply() makes the new values visible to reads at once.
        prefs().edit()
                .putString(K_ORDER, orderId)
                .putLong(K_ORDER_AT, System.currentTimeMillis())
                .apply();
    }

    /** Reads and clears it — an order only ever calls us back once. */
    private String takePendingOrder() {
        SharedPreferences p = prefs();
        String orderId = p.getString(K_ORDER, null);
        long at = p.getLong(K_ORDER_AT, 0);
        // Cleared before the checks, so an expired order is discarded too and never returned by a
        // later call.
        p.edit().remove(K_ORDER).remove(K_ORDER_AT).apply();
        // Checked before the time, so a missing order with its default time of 0 gives null
        // directly.
        if (orderId == null) return null;
        // Example: saved at T and read at T + 31 min, 1,860,000 > 1,800,000 so null is returned.
        // At exactly T + 30 min the order is still returned.
        if (System.currentTimeMillis() - at > ORDER_TTL_MS) return null;
        return orderId;
    }

    /**
     * Watches navigation on our own site: clears a pending order once its wallet page is shown,
     * resets the token flag on the login page, and sends the push token on home/play pages.
     */
    private void onSitePage(String url) {
        // Called from doUpdateVisitedHistory and after push changes; URLs on other sites are
        // ignored.
        if (!isOwnSite(url)) return;
        Uri u = Uri.parse(url);
        String path = u.getPath() == null ? "" : u.getPath();
        // The wallet page already shows this order's result, so the stored order is spent.
        if (path.startsWith("/play/wallet") && u.getQueryParameter("order") != null) {
            // Only K_ORDER is removed; without it takePendingOrder returns null whatever time is
            // stored.
            prefs().edit().remove(K_ORDER).apply();
        }
        // "/play/login" also starts with "/play", so returning here keeps the token from being
        // posted from the login page.
        if (path.startsWith("/play/login")) {
            // A different account may sign in next; send the token again afterwards.
            tokenSaved = false;
            return;
        }
        // Example paths: "", "/", "/home/x" and "/play/wallet" send the token; "/about" does not.
        if (path.isEmpty() || path.equals("/") || path.startsWith("/home") || path.startsWith("/play")) {
            sendPushToken();
        }
    }

    /** Whether the token has been sent in this session; not persisted. */
    private volatile boolean tokenSaved;

    /** Registers the push token with the site for the logged-in player, once per session. */
    private void sendPushToken() {
        // With no token yet, nothing is marked sent, so a later page can still post it.
        if (tokenSaved || fcmToken == null) return;
        // Set before the request is made, so repeated navigations while it is in flight do not
        // post again; tokenResult(false) undoes it.
        tokenSaved = true;
        // Runs IN the page, where the session cookie exists.
        String js = "(function(){fetch('/api/player/device',{method:'POST',credentials:'same-origin',"
                + "headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({token:" + JSONObject.quote(fcmToken)
                + ",platform:'android',style:'" + PushService.style(MainActivity.this) + "'})})"
                + ".then(function(r){KalyanApp.tokenResult(r.ok)})"
                + ".catch(function(){KalyanApp.tokenResult(false)})})()";
        // JSONObject.quote turns the token into a quoted, escaped string literal. Every caller is
        // on the UI thread: client callbacks, setAlert and the token listener.
        web.evaluateJavascript(js, null);
    }

    /** Preference key of the player's push switch. */
    public static final String K_PUSH = "push_on";

    /**
     * Set only by turnPushOn's listener and cleared by turnPushOff; sendPushToken reads it.
     */
    private String fcmToken;

    /** Per-style topic suffixes; the device subscribes to its own style only. */
    private static final String[] STYLES = {"sv", "s", "v", "q"};

    /**
     * Receives the POST_NOTIFICATIONS result for requests made by setupPush and setPush.
     */
    private final ActivityResultLauncher<String> notifPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        // They may have switched pushes off while this was on screen; saying yes
                        // to the operating system must not undo that.
                        if (!prefs().getBoolean(K_PUSH, true)) return;
                        // Granted: subscribe and fetch the token, whose listener reports the
                        // switch. Denied: the page's switch is shown off.
                        if (granted) turnPushOn();
                        else reportPush(false);
                    });

    private void setupPush() {
        // The channel is set up before the switch is read, so it exists whatever the player chose.
        PushService.ensureChannel(this);
        if (!prefs().getBoolean(K_PUSH, true)) return;
        // Below API 33, hasNotifPermission is always true, so the prompt can only appear on 33 and
        // up.
        if (Build.VERSION.SDK_INT >= 33 && !hasNotifPermission()) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        turnPushOn();
    }

    /** Acts on the site's notification toggle. */
    private void setPush(boolean want) {
        // The choice is stored first, so notifPermission and pushIsOn see it even when the steps
        // below send the player elsewhere.
        prefs().edit().putBoolean(K_PUSH, want).apply();
        if (!want) {
            turnPushOff();
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && !hasNotifPermission()) {
            // Once the system will no longer show the permission dialog, send the player to the
            // settings screen instead.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                    && prefs().getBoolean("perm_asked", false)) {
                openNotificationSettings();
                reportPush(false);
                return;
            }
            // Marked before launching, so a later refusal is recognised even if this request is
            // dismissed.
            prefs().edit().putBoolean("perm_asked", true).apply();
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        // Reached with the permission held, but with notifications turned off for the app at
        // system level.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            // Notifications are switched off for the app; only the settings screen can change that.
            openNotificationSettings();
            reportPush(false);
            return;
        }
        // All conditions hold; turnPushOn reports the state once the token arrives.
        turnPushOn();
    }

    private void openNotificationSettings() {
        // ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE opens this app's notification
        // screen; openExternal toasts if nothing resolves.
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        openExternal(settings);
    }

    /**
     * Subscribes to the topic of this device's {@link PushService#style} and leaves the general
     * topic and every other style's topic.
     */
    private void subscribeStyle(FirebaseMessaging fcm) {
        // Example: style "v" subscribes disawer_v and unsubscribes disawer, disawer_sv, disawer_s
        // and disawer_q. A style not in STYLES leaves the device in none of these topics.
        String mine = PushService.style(this);
        fcm.unsubscribeFromTopic(PushService.TOPIC_ALL);
        for (String style : STYLES) {
            if (style.equals(mine)) fcm.subscribeToTopic("disawer_" + style);
            else fcm.unsubscribeFromTopic("disawer_" + style);
        }
    }

    /** Saves a sound/vibration preference and, with pushes on, moves to the matching style. */
    private void setAlert(String pref, boolean on) {
        // Written before subscribeStyle reads PushService.style, so the topic follows the new
        // setting.
        prefs().edit().putBoolean(pref, on).apply();
        if (pushIsOn()) {
            FirebaseMessaging fcm = FirebaseMessaging.getInstance();
            subscribeStyle(fcm);
            // Send the token again so the site stores the new style.
            tokenSaved = false;
            // With tokenSaved cleared, onSitePage posts the token again with the new style when
            // the current page is one that sends it.
            String page = web.getUrl();
            if (page != null) onSitePage(page);
            // pushIsOn was just true, so the switch is shown on.
            reportPush(true);
        } else {
            // In this branch pushIsOn is false, so the switch is shown off.
            reportPush(pushIsOn());
        }
    }

    /** Needs our own switch, the operating system's permission and notifications enabled. */
    private boolean pushIsOn() {
        // The stored switch defaults to on; true only when all three conditions hold.
        return prefs().getBoolean(K_PUSH, true)
                && hasNotifPermission()
                && NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private boolean hasNotifPermission() {
        // Before API 33 there is no runtime notification permission, so it counts as held.
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Subscribes to this device's style topic and fetches the token to send to the site. */
    private void turnPushOn() {
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        // Topic changes are not awaited; only the token fetch drives what follows.
        subscribeStyle(fcm);
        // A success listener added without an executor runs on the main thread, so it may use the
        // WebView. A failed fetch leaves fcmToken unchanged and reports nothing.
        fcm.getToken().addOnSuccessListener(t -> {
            fcmToken = t;
            // A fresh token has not been sent yet.
            tokenSaved = false;
            // Re-runs the page check so the new token is posted now if the current page is a home
            // or play page.
            String page = web.getUrl();
            if (page != null) onSitePage(page);
            // Reports the live state rather than true, because the switch or permission may have
            // changed while the token was fetched.
            reportPush(pushIsOn());
        });
    }

    /** Leaves every topic and deletes the token. */
    private void turnPushOff() {
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        fcm.unsubscribeFromTopic(PushService.TOPIC_ALL);
        for (String style : STYLES) fcm.unsubscribeFromTopic("disawer_" + style);
        // The next turnPushOn fetches a fresh token after this deletion.
        fcm.deleteToken();
        // With no token, sendPushToken does nothing until pushes are turned on again.
        fcmToken = null;
        reportPush(false);
    }

    /** Tells the page whether the push switch should show as on. */
    private void reportPush(boolean on) {
        // Handlers run on WebView worker threads; page updates must happen on ours.
        runOnUiThread(() -> web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('kb-push',{detail:" + on + "}))", null));
    }

    /**
     * Coming back from system Settings must leave the switch telling the truth.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks every condition on each return, including returns from the settings screens
        // opened by setPush.
        if (web != null) reportPush(pushIsOn());
    }

    /** Where a push asked to open, only if it points at our own site. */
    private String linkFrom(Intent intent) {
        if (intent == null) return null;
        // A "link" extra takes precedence over "url".
        String link = intent.getStringExtra("link");
        if (link == null) link = intent.getStringExtra("url");
        if (link == null) return null;
        if (link.startsWith("/")) link = SITE + link;
        return isOwnSite(link) ? link : null;
    }

    /** Same scheme, host and port as {@link #SITE}. */
    private boolean isOwnSite(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url), site = Uri.parse(SITE);
        // Uri.getPort gives -1 when no port is written, so a URL matches only when it writes its
        // port the same way SITE does. Scheme and host compare case-insensitively.
        return u.getScheme() != null && u.getScheme().equalsIgnoreCase(site.getScheme())
                && u.getHost() != null && u.getHost().equalsIgnoreCase(site.getHost())
                && u.getPort() == site.getPort();
    }

    private boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent or not
            // visible to this app.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
    }

    private void openExternal(Intent intent) {
        try {
            // Every outside hand-off goes through here, so a missing app gives a toast instead of
            // an uncaught exception.
            startActivity(intent);
        } catch (ActivityNotFoundException noApp) {
            Toast.makeText(this, "No app found to open this", Toast.LENGTH_SHORT).show();
        }
    }

    private SharedPreferences prefs() {
        // Android caches SharedPreferences per name, so every call returns the same instance and
        // its in-memory state.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Writes the WebView's back/forward list into the bundle that onCreate later passes to
        // restoreState.
        web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persist cookies whenever the screen is left.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered while the activity is still alive; the WebView is destroyed
        // before super.onDestroy.
        stopOtpListener();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings s = web.getSettings();
        // JavaScript is needed by the bridge and by every script this class injects with
        // evaluateJavascript.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);      // localStorage / sessionStorage
        s.setAllowFileAccess(false);       // no page should be able to read device files
        s.setAllowContentAccess(false);    // nor content:// providers
        // With multiple windows off, links that ask for a new window load in this same WebView.
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Compatibility mode lets the WebView decide, per resource type, which http content an
        // https page may load.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Tag this WebView in the UA so the site's scripts can recognise app-shell context.
        s.setUserAgentString(s.getUserAgentString() + " KalyanBetsApp/1.0.0 RoyalMatkaApp/1.0.0");

        // Keep players logged in: accept cookies, including third-party ones.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);

        // This name must match what sendPushToken's script calls; renaming one side breaks token
        // reporting.
        web.addJavascriptInterface(new Bridge(), "KalyanApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // False = normal http(s) page, loaded by the WebView. Anything else hands off to
                // whatever real app it addresses.
                return handleUrl(req.getUrl().toString());
            }

            /** Old WebView (pre-API 24) passes no request object — route it the same way. */
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                // The spinner shows for every page start, including redirects, and hides in
                // onPageFinished or on a main-frame error.
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                progress.setVisibility(View.GONE);
                // Flushing after each load writes a new login cookie to disk without waiting for
                // onPause.
                CookieManager.getInstance().flush();
            }

            @Override
            public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
                // Also hears about in-page navigation and returning to a page.
                siteShown = isOwnSite(url);
                onSitePage(url);
            }

            // Errors on images, scripts and other subresources are ignored; only a main-frame
            // failure shows the offline screen.
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only fall back to the offline screen if the MAIN page failed to load.
                if (req.isForMainFrame()) {
                    progress.setVisibility(View.GONE);
                    offline.setVisibility(View.VISIBLE);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // Each callback must be answered, so a chooser that is still open is cancelled
                // with null before the new one is kept.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    // createIntent builds the picker from the input's accept types and its
                    // multiple-selection flag.
                    fileLauncher.launch(params.createIntent());
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown; the callback is then
                    // not used, so it is dropped here.
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Starts an SMS User Consent wait and listens for Play services' broadcast; when an OTP message
     * arrives, Play services' consent sheet is opened. Called fresh for every OTP wait.
     */
    private void listenForOtp() {
        // Any earlier receiver is removed first, so at most one is ever registered.
        stopOtpListener();
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle d = intent.getExtras();
                if (d == null) return;
                // Any status other than SUCCESS, such as a timeout, opens nothing, but the
                // listener still stops.
                Status status = (Status) d.get(SmsRetriever.EXTRA_STATUS);
                if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    Intent consent = d.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (consent != null) {
                        // Only ever open Google Play services' own consent sheet, and never an
                        // intent that would grant URI permissions.
                        ComponentName resolved = consent.resolveActivity(getPackageManager());
                        boolean grantsUriAccess = (consent.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0;
                        boolean isGms = resolved != null
                                && "com.google.android.gms".equals(resolved.getPackageName());
                        if (isGms && !grantsUriAccess) {
                            try {
                                smsConsent.launch(consent);
                            } catch (Exception ignored) {
                                // Consent sheet couldn't open — the player can still type the code.
                            }
                        }
                    }
                }
                // Unregisters after the first SMS_RETRIEVED broadcast whatever its outcome, so
                // each listenOtp call serves one message.
                stopOtpListener();
            }
        };

        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only a sender holding this permission can deliver the broadcast to the receiver.
        String gmsPermission = "com.google.android.gms.auth.api.phone.permission.SEND";
        // The flag-taking overload exists from API 33. The broadcast comes from another app, so
        // the receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(smsReceiver, filter, gmsPermission, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, filter, gmsPermission, null);
        }

        // Start the consent wait; any sender is accepted.
        SmsRetriever.getClient(this).startSmsUserConsent(null);
    }

    private void stopOtpListener() {
        // With no receiver registered this returns at once, so repeat calls from onDestroy and the
        // receiver are harmless.
        if (smsReceiver == null) return;
        try {
            unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {
            // Already unregistered.
        }
        // Cleared even when unregistering throws, so the next listenForOtp starts from a clean
        // state.
        smsReceiver = null;
    }
}

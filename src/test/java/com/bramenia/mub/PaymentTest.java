/*
 * Checks payments between the page and UPI apps. An order saved with paymentStarted is checked on
 * the wallet page when the player comes back from a UPI app, and payUpi and payUpiWith start a UPI
 * app for a result, then load the wallet page with the order, the app's response and the chosen
 * app. payInAppAndReturn follows a tez link and answers it, which is the return that triggers the
 * check; savedMinutesAgo moves the saved time back in the kb preferences.
 */
package com.bramenia.mub;

import static com.bramenia.mub.Shell.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * ORDER suits paymentStarted but is refused by payUpi, which takes UPI_ORDER; a shortened
     * IMB123 is not checked on return.
     */
    private static final String ORDER = "IMB12345678901234";
    private static final String UPI_ORDER = "UPI12345678901234";
    private static final String PAY = "upi://pay?pa=kb@upi&am=10";

    private final Shell app = new Shell();

    /** The page sends the player to a UPI app, who then comes back. */
    private void payInAppAndReturn() {
        app.follow("tez://upi/pay?pa=kb@upi");
        app.answerNext(Activity.RESULT_OK, null);
    }

    /** Moves the pending order's save time back, as if the player had been away that long. */
    private void savedMinutesAgo(int minutes) {
        // apply updates the in-memory preferences at once, so the changed time is in place before
        // the return is handled.
        app.activity.getSharedPreferences("kb", Context.MODE_PRIVATE).edit()
                .putLong("pending_order_at", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)).apply();
    }

    @Test
    public void pendingOrderIsCheckedOnReturnOnce() {
        app.bridge("paymentStarted", ORDER);
        // 29 minutes is still inside the window, so the return loads the wallet with the order; a
        // second return loads nothing, so the first check used the order up.
        savedMinutesAgo(29);
        payInAppAndReturn();
        assertEquals(SITE + "/play/wallet?order=" + ORDER, app.web().getLastLoadedUrl());
        app.web.loadUrl(SITE + "/play");
        payInAppAndReturn();
        assertEquals(SITE + "/play", app.web().getLastLoadedUrl());
    }

    @Test
    public void staleSpentOrBadOrdersAreNotChecked() {
        app.bridge("paymentStarted", ORDER);
        // 31 minutes is past the window, so this return loads nothing.
        savedMinutesAgo(31);
        payInAppAndReturn();
        app.bridge("paymentStarted", ORDER);
        // With that order's wallet page already shown, the return does not load it again.
        app.client().doUpdateVisitedHistory(app.web, SITE + "/play/wallet?order=" + ORDER, false);
        payInAppAndReturn();
        // A short order id is not checked either; none of the three returns loaded a page, so the
        // root from start is still last.
        app.bridge("paymentStarted", "IMB123");
        payInAppAndReturn();
        assertEquals(SITE + "/", app.web().getLastLoadedUrl());
    }

    @Test
    public void payUpiReportsTheChosenAppAndItsResponse() {
        app.bridge("payUpi", UPI_ORDER, PAY);
        // peek leaves the chooser queued for answerNext; the chooser reports the app the player
        // picked through its result IntentSender.
        Intent chooser = app.shadow().peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        IntentSender reportChoice = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        choose(reportChoice, new ComponentName("com.phonepe.app", "com.phonepe.app.Pay"));
        // A report without a component keeps the app already recorded.
        choose(reportChoice, null);
        // The response extra is trimmed and URL-encoded into upiResp, so " Status=SUCCESS&txnId=9
        // " becomes Status%3DSUCCESS%26txnId%3D9, with the recorded package as upiApp.
        app.answerNext(Activity.RESULT_OK, new Intent().putExtra("response", " Status=SUCCESS&txnId=9 "));
        assertEquals(SITE + "/play/wallet?upiOrder=" + UPI_ORDER
                + "&upiResp=Status%3DSUCCESS%26txnId%3D9&upiApp=com.phonepe.app", app.web().getLastLoadedUrl());

        app.bridge("payUpi", UPI_ORDER, PAY);
        // Without a response extra, the extras become key=value pairs in upiResp; the string and
        // the int are kept, the boolean ok is left out, and with no choice reported upiApp is
        // empty.
        app.answerNext(Activity.RESULT_OK, new Intent()
                .putExtra("Status", "FAILURE").putExtra("txnRef", 42).putExtra("ok", false));
        assertEquals(SITE + "/play/wallet?upiOrder=" + UPI_ORDER + "&upiResp=Status%3DFAILURE%26txnRef%3D42&upiApp=",
                app.web().getLastLoadedUrl());
    }

    private void choose(IntentSender reportChoice, ComponentName app) {
        try {
            // Sends what the chooser would send, with the chosen component, or null, as
            // EXTRA_CHOSEN_COMPONENT; the report arrives once the looper idles.
            reportChoice.sendIntent(this.app.activity, 0,
                    new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, app), null, null);
        } catch (IntentSender.SendIntentException e) {
            // A failed send fails the test.
            throw new AssertionError(e);
        }
        Shell.idle();
    }

    @Test
    public void payUpiIgnoresBadCallsAndDropsOrderWithoutUpiApp() {
        // An ORDER-style id, and a upi link other than pay, each start nothing.
        app.bridge("payUpi", ORDER, PAY);
        app.bridge("payUpi", UPI_ORDER, "upi://mandate?pa=kb@upi");
        assertNull(app.shadow().getNextStartedActivityForResult());

        // With nothing able to resolve the chooser, the start fails and a toast is shown; the
        // order is dropped too, since the later return loads nothing.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.bridge("payUpi", UPI_ORDER, PAY);
        assertEquals("No UPI app found on this phone", ShadowToast.getTextOfLatestToast());
        shadowOf(app.activity.getApplication()).checkActivities(false);
        payInAppAndReturn();
        assertEquals(SITE + "/", app.web().getLastLoadedUrl());
    }

    @Test
    public void payUpiWithOpensAnInstalledAppElseTheChooser() {
        ComponentName phonepe = new ComponentName("com.phonepe.app", "com.phonepe.app.Pay");
        IntentFilter upi = new IntentFilter(Intent.ACTION_VIEW);
        upi.addCategory(Intent.CATEGORY_DEFAULT);
        upi.addDataScheme("upi");
        // Registers an activity in that package which handles upi VIEW links, so the name phonepe
        // resolves to an installed app.
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(phonepe);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(phonepe, upi);
        app.bridge("payUpiWith", UPI_ORDER, PAY, "phonepe");
        // An installed app named this way is started directly; with no result data, upiResp is
        // empty and upiApp names the package.
        assertEquals("com.phonepe.app", app.answerNext(Activity.RESULT_OK, null).getPackage());
        assertEquals(SITE + "/play/wallet?upiOrder=" + UPI_ORDER + "&upiResp=&upiApp=com.phonepe.app",
                app.web().getLastLoadedUrl());

        // For bhim the app opens the chooser without a toast; for gpay it shows a toast, then a
        // chooser whose inner upi intent names no package.
        app.bridge("payUpiWith", UPI_ORDER, PAY, "bhim");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, app.shadow().getNextStartedActivityForResult().intent.getAction());

        app.bridge("payUpiWith", UPI_ORDER, PAY, "gpay");
        assertEquals("That app is not on this phone. Pick another UPI app.", ShadowToast.getTextOfLatestToast());
        Intent chooser = app.shadow().getNextStartedActivityForResult().intent;
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }
}

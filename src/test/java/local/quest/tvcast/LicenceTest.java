/*
 * Jobs 10 and 11 against the licence-server stand-in: the buy button, offer, order, payment and
 * key dialogs as a user taps them, and the lease a cast takes, which that server refuses.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.cast.CastErrorHandler;
import app.cast.LeaseTask;
import app.cast.LicenseClickHandler;
import app.cast.LicenseClient;
import app.cast.LicenseController;
import app.cast.LicenseLease;
import app.cast.ShadowCastUtil;

import java.io.IOException;

import local.quest.tvcast.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets its own licence server process, started before and stopped after it, so a "paid"
 * mark written to one process never reaches the next test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastUtil.class)
public class LicenceTest {
    /**
     * The server's standard input is a control channel: a line written there changes how it
     * answers, as the paid order below shows.
     */
    Process server;

    @Before
    public void startServer() throws IOException {
        // As on a device, the window manager marks the shown windows visible (the poller asks).
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // Screens.licenceServer returns only after the server has printed its first line, so the
        // server is already listening when a test body begins.
        server = Screens.licenceServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        // waitFor after destroy blocks until the process has exited, so the next test's server is
        // never started while this one still runs.
        server.destroy();
        server.waitFor();
        // Cleared only after the server is gone, so later test classes in the same JVM see
        // Robolectric's default again.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    /** The first view of that type whose text or hint is text. */
    static <T extends TextView> T find(View view, Class<T> type, String text) {
        // A view matches on its type plus either its text or its hint. String.valueOf turns a
        // missing hint into "null", so a view with no hint matches on the hint only if the text
        // searched for is literally "null".
        if (type.isInstance(view) && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return type.cast(view);
        // The loop condition doubles as the ViewGroup check, so a leaf that did not match ends
        // with zero iterations and returns null; children are searched depth first in index order,
        // and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens settings and taps the buy button; returns it once the purchase dialog shows. */
    static Button buy(MainActivity activity) throws InterruptedException {
        activity.settingsButton.performClick();
        // find ignores visibility, so a null here means no Button in the window carries the buy
        // text, and the click below then throws.
        Button buy = find(activity.getWindow().getDecorView(), Button.class, activity.getString(R.string.buy));
        buy.performClick();
        // The dialog appears only after work posted to the main looper, which await runs in steps
        // for up to 20 s.
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return buy;
    }

    @Test
    public void orderIsPolledAndAPaidOneStillNeedsTheServer() throws Exception {
        ActivityController<MainActivity> main = Screens.openMain();
        MainActivity activity = main.get();
        Button buy = buy(activity);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        String text = StartTest.screenText(offer.getWindow().getDecorView());
        // The dialog text is also the failure message, so a mismatch prints everything the offer
        // shows.
        assertTrue(text, text.contains(activity.getString(R.string.trial_summary) + "\n\n"
                + activity.getString(R.string.contact, "support@vendor.example")));
        assertTrue(text.contains(activity.getString(R.string.eula)));
        View form = offer.getWindow().getDecorView();
        // The email field starts empty, so it is found by its hint; this is why find also compares
        // hints.
        EditText email = find(form, EditText.class, "Email · Lava.top");
        Button pay = find(form, Button.class, activity.getString(R.string.pay, "$7"));
        email.setText("buyer@example");
        pay.performClick();
        // The refused address is marked with pay_format on the field, and no other dialog appears.
        assertEquals(activity.getString(R.string.pay_format), email.getError().toString());

        email.setText("buyer@example.com");
        pay.performClick();
        // This waits until a dialog other than the offer is the latest one, which is the payment
        // dialog the valid address leads to.
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(StartTest.screenText(payment.getWindow().getDecorView())
                .contains(activity.getString(R.string.pay_unsent)));
        payment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The pattern accepts only hex digits and dashes after /pay/.
        assertTrue(open.getDataString().matches("https://app\\.lava\\.top/pay/[-0-9a-f]+"));
        payment.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button starts an intent that wraps another in EXTRA_INTENT; that inner
        // intent shares the same payment URL as plain text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(open.getDataString(), share.getStringExtra(Intent.EXTRA_TEXT));

        // The poller finds the order unpaid and keeps polling.
        LicenseController controller = (LicenseController)
                ((LicenseClickHandler) shadowOf(buy).getOnClickListener()).data;
        // The controller is taken from the buy button's click handler, whose data field holds it.
        // A retryCount of 1 with pending false means the first poll has finished and found the
        // order unpaid.
        Screens.await(() -> controller.retryCount == 1 && !controller.pending);
        assertTrue(controller.prefs.getBoolean("pendingPayment", false));
        assertTrue(payment.isShowing());
        assertEquals(activity.getString(R.string.buy), buy.getText().toString());

        // Paid (set by this test only): the next poll takes the order's key to /activate, which
        // the licence server refuses like any key, so nothing is activated and polling goes on.
        server.getOutputStream().write("paid\n".getBytes());
        // Without the flush, the line could stay in the stream's buffer and the server would still
        // answer "unpaid".
        server.getOutputStream().flush();
        // Back from the payment page, the window regains focus and the poller asks again from
        // its first retry.
        main.windowFocusChanged(true);
        // The same condition now means the restarted poll has run once against the paid order, and
        // the key it sent was refused.
        Screens.await(() -> controller.retryCount == 1 && !controller.pending);
        assertEquals(activity.getString(R.string.buy), buy.getText().toString());
        assertTrue(controller.prefs.getBoolean("pendingPayment", false));
        // No key was stored, so the refused activation leaves the app unlicensed and the pending
        // flag still set.
        assertFalse(controller.prefs.contains("key"));
    }

    @Test
    public void typedKeyIsRefused() throws Exception {
        MainActivity activity = Screens.openMain().get();
        buy(activity);
        // The offer's neutral button opens the key dialog, which becomes the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = dialog.getWindow().getDecorView();
        Button copy = find(view, Button.class, activity.getString(R.string.copy));
        copy.performClick();
        // The copy button confirms the copy by changing its own text.
        assertEquals(activity.getString(R.string.copied), copy.getText().toString());
        // The clipboard must hold exactly the client's deviceId.
        assertEquals(LicenseClient.getInstance(activity).deviceId, activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        EditText key = find(view, EditText.class, activity.getString(R.string.key));
        Button activate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        activate.performClick();
        // An empty field gives enter_key.
        assertEquals(activity.getString(R.string.enter_key), key.getError().toString());
        // The key is entered with spaces around it, and the answer is still wrong_key, not
        // enter_key.
        key.setText(" QTV-2b7e151628aed2a6 ");
        activate.performClick();
        // The activate button is enabled again once the answer has been handled, so waiting for
        // isEnabled waits for the server's reply.
        Screens.await(activate::isEnabled);
        assertEquals(activity.getString(R.string.wrong_key), key.getError().toString());
        // After a refusal the dialog stays open for another try.
        assertTrue(dialog.isShowing());
        assertFalse(activity.getSharedPreferences("license", 0).contains("key"));
    }

    @Test
    public void castLeaseIsRefused() {
        // Without an accepted EULA, ensureLicensed would fail on the EULA message instead;
        // leaseRulesHold shows that case.
        Screens.acceptEula();
        // create runs only onCreate; no start command reaches the service.
        CastService service = Robolectric.buildService(CastService.class).create().get();
        LicenseLease lease = new LicenseLease(service, new CastErrorHandler(service, 0));
        // The server's refusal comes back as an IOException carrying trial_end, and the lease is
        // not marked started.
        IOException refused = assertThrows(IOException.class, lease::ensureLicensed);
        assertEquals(service.getString(R.string.trial_end), refused.getMessage());
        assertFalse(lease.started);
        // A renewal the server refuses ends the lease and reaches the service.
        new LeaseTask(lease, 2).run();
        // A renewal run directly on this thread resets expiresAt to 0 and hands the same failure
        // to the service.
        assertEquals(0, lease.expiresAt);
        assertEquals(service.getString(R.string.trial_end), service.failure.getMessage());
    }

    @Test
    public void leaseRulesHold() throws Exception {
        CastService service = Robolectric.buildService(CastService.class).create().get();
        LicenseLease lease = new LicenseLease(service, new CastErrorHandler(service, 0));
        // The EULA check comes first: with no accepted EULA, ensureLicensed fails with the EULA
        // message.
        assertEquals("VRBeam · EULA", assertThrows(IOException.class, lease::ensureLicensed).getMessage());
        Screens.acceptEula();
        // A lease opened earlier whose time is up.
        lease.client = LicenseClient.getInstance(service);
        // The fields are set by hand so the lease reads as started but never renewed; the trial
        // flag alone then decides between trial_end and expired.
        lease.started = true;
        lease.trial = true;
        assertEquals(service.getString(R.string.trial_end), assertThrows(IOException.class, lease::ensureLicensed).getMessage());
        lease.trial = false;
        assertEquals(service.getString(R.string.expired), assertThrows(IOException.class, lease::ensureLicensed).getMessage());
        // Once stopped, ensureLicensed reports ended whatever trial says.
        lease.stop();
        assertEquals(service.getString(R.string.ended), assertThrows(IOException.class, lease::ensureLicensed).getMessage());
    }
}

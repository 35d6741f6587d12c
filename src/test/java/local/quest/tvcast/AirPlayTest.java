/*
 * Jobs 8 and 9 and the AirPlay part of job 2: pairing with a PIN, mirroring and the HLS player
 * variant, tried against the stand-in receiver on host airplay behind the integrity check.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import airplay.Receiver;

import app.cast.PairingDialog;
import app.cast.ShadowCastUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastUtil.class)
public class AirPlayTest {
    private Process receiver;
    private BufferedReader shown;

    @After
    public void stopReceiver() {
        if (receiver != null) receiver.destroy();
    }

    @Test
    public void pairingAsksForPinAndLinksTheTv() throws Exception {
        startReceiver("4321");
        MainActivity activity = Screens.openMain().get();
        activity.devices = List.of(tv(activity));
        PairingDialog dialog = openPairing(activity);
        until(() -> dialog.submitButton.isEnabled());
        expect("PIN 4321");
        dialog.submitButton.performClick();
        assertTrue("an empty PIN is ignored", dialog.session.pinPending);
        dialog.pinInput.setText("4321");
        dialog.submitButton.performClick();
        until(() -> dialog.statusText.getText().toString().startsWith("Телевизор связан"));
        expect("Paired");
    }

    @Test
    public void pairingRefusesWithoutTvAndRejectsWrongPin() throws Exception {
        startReceiver("4321");
        MainActivity activity = Screens.openMain().get();
        assertNull(openPairing(activity));
        assertEquals("Select an AirPlay TV first", ShadowToast.getTextOfLatestToast());
        activity.devices = List.of(tv(activity));
        PairingDialog dialog = openPairing(activity);
        until(() -> dialog.submitButton.isEnabled());
        dialog.pinInput.setText("1111");
        dialog.submitButton.performClick();
        until(() -> dialog.statusText.getText().toString().startsWith("Телевизор отклонил проверку кода"));
        expect("Wrong PIN 1111");
    }

    /** The stand-in receiver as discovery lists it. */
    static Intent tv(MainActivity activity) {
        return new Intent(activity, CastService.class).putExtra("host", "10.77.0.31")
                .putExtra("port", 7000).putExtra("name", "Living room");
    }

    void startReceiver(String... args) throws Exception {
        receiver = Hosts.start("airplay", Receiver.class, args);
        shown = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
    }

    /** Waits for the receiver to print a line that starts with text. */
    void expect(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            if (!shown.ready()) Thread.sleep(50);
            else if (shown.readLine().startsWith(text)) return;
        }
        fail("the receiver never showed " + text);
    }

    /** Clicks "Pair AirPlay again" on the settings page; returns the dialog, if one opened. */
    static PairingDialog openPairing(MainActivity activity) {
        activity.settingsButton.performClick();
        find(activity.getWindow().getDecorView(), "Pair AirPlay again").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PairingDialog) activity.getFragmentManager().findFragmentByTag("beam3-pin");
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}

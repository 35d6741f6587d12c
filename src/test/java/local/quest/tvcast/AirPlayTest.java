/*
 * Jobs 8 and 9 and the AirPlay part of job 2: pairing with a PIN, mirroring and the HLS player
 * variant, tried against the stand-in receiver on host airplay behind the integrity check.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import airplay.Receiver;

import app.cast.LicenseLease;
import app.cast.PairingDialog;
import app.cast.ShadowCastUtil;
import app.cast.ShadowLicenseLease;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import local.quest.tvcast.pro.R;

import nsd.Mdns;
import nsd.ShadowMdnsNsdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCastUtil.class, ShadowLicenseLease.class, ShadowMdnsNsdManager.class,
        ScreenCapture.Manager.class, ScreenCapture.Projection.class, ScreenCapture.Audio.class,
        ScreenCapture.Encoder.class})
public class AirPlayTest {
    // Host processes started by a test; stopReceiver skips any that stayed null because the test
    // did not need it.
    private Process receiver, mdns, licence;
    // Reads the receiver's standard output; expect consumes it line by line, so each call only
    // sees lines printed after the last match.
    private BufferedReader shown;

    @After
    public void stopReceiver() throws InterruptedException {
        // Kills every host the test started and waits for each to exit, so the next test starts
        // its own receiver, mDNS and licence hosts afresh.
        for (Process process : new Process[] {receiver, mdns, licence}) {
            if (process != null) process.destroyForcibly().waitFor();
        }
    }

    @Test
    public void listedTvPairsWithItsPin() throws Exception {
        // The argument is the PIN the receiver expects; the test later waits for it to print that
        // PIN.
        startReceiver("4321");
        mdns = Hosts.start("airplay", Mdns.class, "_airplay._tcp", "Living room", "7000");
        MainActivity activity = Screens.openMain().get();
        // The mDNS host's announcement fills the device list, so the button shows the announced
        // name and the first entry carries the receiver's address.
        assertEquals("Living room", activity.deviceButton.getText().toString());
        assertEquals("10.77.0.31", activity.devices.get(0).getStringExtra("host"));
        PairingDialog dialog = openPairing(activity);
        Screens.until(() -> dialog.submitButton.isEnabled());
        expect("PIN 4321");
        // Submitting while the input is still empty must leave the session waiting for a PIN.
        dialog.submitButton.performClick();
        assertTrue("an empty PIN is ignored", dialog.session.pinPending);
        dialog.pinInput.setText("4321");
        dialog.submitButton.performClick();
        // Only the status prefix is checked; the receiver's Paired line confirms that the PIN was
        // accepted.
        Screens.until(() -> dialog.statusText.getText().toString().startsWith("Телевизор связан"));
        expect("Paired");
    }

    @Test
    public void pairingRefusesWithoutTvAndRejectsWrongPin() throws Exception {
        startReceiver("4321");
        MainActivity activity = Screens.openMain().get();
        // With no device listed, the pairing action opens no dialog and shows a toast instead.
        assertNull(openPairing(activity));
        assertEquals("Select an AirPlay TV first", ShadowToast.getTextOfLatestToast());
        activity.devices = List.of(tv(activity));
        PairingDialog dialog = openPairing(activity);
        Screens.until(() -> dialog.submitButton.isEnabled());
        dialog.pinInput.setText("1111");
        dialog.submitButton.performClick();
        // A wrong PIN is reported in the dialog status, and the receiver logs the rejected value.
        Screens.until(() -> dialog.statusText.getText().toString().startsWith("Телевизор отклонил проверку кода"));
        expect("Wrong PIN 1111");
    }

    @Test
    public void pairedTvMirrorsWithoutPinUpToTheLease() throws Exception {
        startReceiver("4321");
        // A licence host runs and the lease is never opened here, so mirroring lasts only until
        // the lease refuses.
        licence = Screens.licenceServer();
        MainActivity activity = Screens.openMain().get();
        activity.devices = List.of(tv(activity));
        PairingDialog dialog = openPairing(activity);
        Screens.until(() -> dialog.submitButton.isEnabled());
        dialog.pinInput.setText("4321");
        dialog.submitButton.performClick();
        expect("Paired");
        // The key is kept once the pairing has ended; closing the dialog before that drops it.
        Screens.until(() -> dialog.session.sessionReady);
        dialog.dismiss();
        // No PIN row is handled: the kept pairing key lets mirroring start straight away.
        Screens.startCast(activity);
        expect("Mirroring 1920x1080 30 fps with audio");
        Screens.until(() -> !CastService.sessionActive);
        // The receiver sees the stream end with no H.264 frames, and the status code records the
        // trial end.
        expect("Stream ended: 0 H.264");
        assertEquals(R.string.trial_end, CastService.statusCode);
    }

    @Test
    public void mirroringBehindTheLeaseSendsFramesAfterThePin() throws Exception {
        MainActivity activity = Screens.openMain().get();
        // With "audio" the receiver announces sound support, so both video and audio samples must
        // arrive.
        CastService service = castWithPin(activity, "audio");
        expect("H.264 sample received");
        expect("Audio sample received");
        Screens.until(() -> CastService.statusText.startsWith("AirPlay · H.264"));
        assertEquals("AirPlay · H.264 (no H.265 support) · Living room", CastService.statusText);
        // Once the PIN is accepted, the PIN row is hidden again.
        assertEquals(View.GONE, activity.pinRow.getVisibility());
        stop(activity, service);
    }

    @Test
    public void mirroringToTvWithoutSoundIsVideoOnly() throws Exception {
        MainActivity activity = Screens.openMain().get();
        // An empty feature string leaves the receiver without sound, so the status ends with
        // "video only" and the end line reports zero audio samples.
        CastService service = castWithPin(activity, "");
        Screens.until(() -> CastService.statusText.startsWith("AirPlay · H.264"));
        assertEquals("AirPlay · H.264 (no H.265 support) · Living room · video only",
                CastService.statusText);
        stop(activity, service);
        assertTrue(expect("Stream ended").endsWith(" 0 audio samples"));
    }

    @Test
    public void hlsPlayerVariantIsFetchedByTheReceiver() throws Exception {
        MainActivity activity = Screens.openMain().get();
        CastService service = hlsCast(activity);
        Screens.until(() -> CastService.statusText.equals("AirPlay HLS · Living room"));
        stop(activity, service);
    }

    @Test
    public void hlsCastEndsWhenTheTvStopsFetching() throws Exception {
        MainActivity activity = Screens.openMain().get();
        hlsCast(activity);
        // Killing the receiver stops the segment fetches; the cast must then end by itself with
        // the no-HLS failure text.
        receiver.destroy();
        Screens.until(() -> !CastService.sessionActive);
        assertEquals(activity.getString(R.string.failed) + "\n" + activity.getString(R.string.no_hls),
                CastService.statusText);
    }

    /** Casts with the "AirPlay TV player (HLS)" switch on until the receiver fetches a segment. */
    CastService hlsCast(MainActivity activity) throws Exception {
        activity.settingsButton.performClick();
        // A switch that toggles reports no click listener, so the served variant below shows it.
        Screens.click(activity.getWindow().getDecorView(), "AirPlay TV player (HLS)");
        // Back closes the settings page before the cast starts.
        activity.onBackPressed();
        CastService service = castWithPin(activity, "");
        // By this point the HLS server exists on the service; this checks the address it serves
        // from.
        assertEquals("http://10.77.0.1:8588", service.hlsServer.getBaseUrl());
        expect("HLS segment fetched");
        return service;
    }

    /**
     * Casts to the stand-in TV behind the lease: while the PIN row asks for the TV's PIN, the
     * cast's lease is opened, then the PIN is submitted.
     */
    CastService castWithPin(MainActivity activity, String features) throws Exception {
        startReceiver("4321", features);
        activity.devices = List.of(tv(activity));
        CastService service = Screens.startCast(activity);
        // The lease is opened only after the PIN row appears, while the cast is still waiting for
        // the PIN.
        Screens.until(() -> activity.pinRow.getVisibility() == View.VISIBLE);
        // The HLS variant keeps its lease on the server's handler; mirroring has no server, so the
        // lease recorded by ShadowLicenseLease is used.
        openLease(service.hlsServer != null ? service.hlsServer.handler.action
                : ShadowLicenseLease.last);
        activity.pinInput.setText("4321");
        // The assertion fails unless Screens.click reports that the submit label inside the PIN
        // row was clicked.
        assertTrue(Screens.click(activity.pinRow, activity.getString(R.string.submit)));
        return service;
    }

    /** The stand-in receiver as discovery lists it. */
    static Intent tv(MainActivity activity) {
        // Host, port and name match the entry that discovery produces in listedTvPairsWithItsPin,
        // so these tests can skip discovery.
        return new Intent(activity, CastService.class).putExtra("host", "10.77.0.31")
                .putExtra("port", 7000).putExtra("name", "Living room");
    }

    static void stop(MainActivity activity, CastService service) throws InterruptedException {
        activity.startButton.performClick();
        // The stop tap only records the intent, so it is passed to onStartCommand by hand; 2 is
        // the start id.
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        Screens.until(() -> !CastService.sessionActive);
        assertEquals(activity.getString(R.string.stopped), CastService.statusText);
    }

    /** Tests begin behind the lease: its own public state says it is open. */
    static void openLease(LicenseLease lease) {
        // The fields are set under the lease's monitor, so code that synchronizes on the lease
        // sees both change together.
        synchronized (lease) {
            lease.started = true;
            // 3_600_000 ms puts the expiry one hour past the current elapsed-realtime clock.
            lease.expiresAt = SystemClock.elapsedRealtime() + 3_600_000;
        }
    }

    void startReceiver(String... args) throws Exception {
        receiver = Hosts.start("airplay", Receiver.class, args);
        shown = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
    }

    /** Waits for the receiver to print a line that starts with text, and returns it. */
    String expect(String text) throws Exception {
        // Polls for up to 20 seconds; reading only when ready() avoids blocking in readLine past
        // the deadline, and lines that do not match are dropped.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            String line = shown.ready() ? shown.readLine() : null;
            // No line is buffered yet, so it waits 50 ms before checking again.
            if (line == null) Thread.sleep(50);
            else if (line.startsWith(text)) return line;
        }
        throw new AssertionError("the receiver never showed " + text);
    }

    /** Clicks "Pair AirPlay again" on the settings page; returns the dialog, if one opened. */
    static PairingDialog openPairing(MainActivity activity) {
        activity.settingsButton.performClick();
        assertTrue(Screens.click(activity.getWindow().getDecorView(), "Pair AirPlay again"));
        // Runs the posted fragment transaction, so a dialog that was shown can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog was added, as in the test that has no TV listed.
        return (PairingDialog) activity.getFragmentManager().findFragmentByTag("beam3-pin");
    }
}

/*
 * Jobs 2 (Google Cast over NSD) and 7: stand-in Cast receivers on the test network are found by
 * their mDNS records and cast to through the app's own screen and CastService.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import app.cast.LicenseLease;
import app.cast.ShadowCastUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import local.quest.tvcast.pro.R;

import nsd.Mdns;
import nsd.ShadowMdnsNsdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import receiver.CastReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCastUtil.class, ShadowMdnsNsdManager.class, ScreenCapture.Manager.class,
        ScreenCapture.Projection.class, ScreenCapture.Audio.class, ScreenCapture.Encoder.class})
public class GoogleCastTest {
    private final List<Process> hosts = new ArrayList<>();

    @After
    public void stopHosts() {
        for (Process host : hosts) host.destroy();
    }

    /** Runs the mDNS records of a cast receiver (ca bit 0 set) and of a device without Cast. */
    private void announceReceivers() throws Exception {
        hosts.add(Hosts.start("cast", Mdns.class, "_googlecast._tcp", "Chromecast-5f1e", "8009",
                "id=5f1e", "fn=Living Room TV", "md=Chromecast", "ca=4101"));
        hosts.add(Hosts.start("nocast", Mdns.class, "_googlecast._tcp", "Speaker-7a2b", "8009",
                "id=7a2b", "fn=Kitchen speaker", "md=Google Home", "ca=4100"));
    }

    @Test
    public void receiversAreListedByNameWithoutNonCastDevices() throws Exception {
        announceReceivers();
        MainActivity activity = Screens.openMain().get();
        assertEquals("Living Room TV", activity.deviceButton.getText().toString());
        activity.settingsButton.performClick();
        activity.methodRow.performClick();
        assertTrue(Screens.click(activity.picker.getWindow().getDecorView(), "Google Cast"));
        Screens.settle(activity);
        activity.deviceButton.performClick();
        String list = StartTest.screenText(activity.picker.getWindow().getDecorView());
        assertTrue(list.contains("Living Room TV  ·  Google Cast"));
        assertFalse(list.contains("Kitchen"));
        assertEquals("10.77.0.21", activity.devices.get(0).getStringExtra("castHost"));
        assertEquals("Chromecast", activity.devices.get(0).getStringExtra("model"));
    }

    @Test
    public void castLaunchesThePlaylistWhichTheReceiverFetches() throws Exception {
        announceReceivers();
        hosts.add(Hosts.start("cast", CastReceiver.class, "stubs/certs/cast-receiver.p12", "stand-in"));
        MainActivity activity = Screens.openMain().get();
        CastService service = Screens.startCast(activity);
        // The lease's own state as an open paid lease renewed by retryMs leaves it (no /end to
        // send), since the licence server refuses.
        Screens.until(() -> service.hlsServer != null);
        LicenseLease lease = service.hlsServer.handler.action;
        synchronized (lease) {
            lease.started = true;
            lease.usesRetry = true;
            lease.expiresAt = SystemClock.elapsedRealtime() + 600_000;
        }
        // The status drops its waiting note once the TV has fetched a segment the playlist lists.
        Screens.until(() -> "Google Cast · Living Room TV".equals(CastService.statusText));
        activity.startButton.performClick();
        service.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 2);
        Screens.until(() -> !CastService.sessionActive);
        assertEquals(activity.getString(R.string.stopped), CastService.statusText);
    }

    @Test
    public void castWithoutLicenceLeaseFails() throws Exception {
        announceReceivers();
        hosts.add(Hosts.start("cast", CastReceiver.class, "stubs/certs/cast-receiver.p12", "stand-in"));
        hosts.add(Screens.licenceServer());
        Screens.startCast(Screens.openMain(3));
        // The first segment the TV asks for needs the lease, which the licence server refuses.
        Screens.until(() -> !CastService.sessionActive);
        assertEquals(R.string.trial_end, CastService.statusCode);
    }

    @Test
    public void untrustedReceiverCertificateFailsTheCast() throws Exception {
        announceReceivers();
        File other = Files.createTempDirectory("cast").resolve("other.p12").toFile();
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", other.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=Other receiver").start().waitFor();
        hosts.add(Hosts.start("cast", CastReceiver.class, other.getPath(), "stand-in"));
        Screens.startCast(Screens.openMain(3));
        Screens.until(() -> !CastService.sessionActive);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed)
                + "\nThe TV's Cast certificate is not trusted", CastService.statusText);
    }
}

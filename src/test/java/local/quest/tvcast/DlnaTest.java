/*
 * Jobs 2 (SSDP part) and 5: DLNA renderers found on the test network and a cast to one, tried on
 * the screen behind the integrity check, with stand-in TVs (DlnaTv) and the capture stand-in.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.cast.DlnaDevice;
import app.cast.HlsServer;
import app.cast.LicenseLease;
import app.cast.ShadowCastUtil;
import app.cast.TsMuxer;

import local.quest.tvcast.pro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCastUtil.class, ScreenCapture.Manager.class, ScreenCapture.Projection.class,
        ScreenCapture.Audio.class, ScreenCapture.Encoder.class})
public class DlnaTest {
    // Every host process started by tv, plus the licence hosts that tests add; stopAll destroys
    // and clears them after each test.
    static final List<Process> TVS = new ArrayList<>();

    /** Starts a stand-in TV on a host; its lines after the first go to the returned queue. */
    static BlockingQueue<String> tv(String host, String... args) throws Exception {
        Process process = Hosts.start(host, DlnaTv.class, args);
        TVS.add(process);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A daemon thread copies each output line into the queue, so await can poll with a timeout
        // instead of blocking on the stream, and the thread cannot keep the JVM alive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    static String await(BlockingQueue<String> lines, String start) throws InterruptedException {
        // Each poll waits up to 30 seconds for the next line; lines that do not start with the
        // prefix are consumed and lost, so awaits must follow the order in which the TV prints.
        for (String line; (line = lines.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) return line;
        }
        throw new AssertionError("no line " + start);
    }

    // The current test's cast, kept so that stopAll can end it if the test failed before stopping
    // it.
    static CastService running;

    static CastService startCast(MainActivity activity) {
        return running = Screens.startCast(activity);
    }

    static String awaitEnd(MainActivity activity) throws InterruptedException {
        // Waits up to 600 × 50 ms = 30 seconds for the session to end, idling the main looper each
        // time so UI work posted by the service runs.
        for (int i = 0; i < 600 && CastService.sessionActive; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // refreshUi runs before the screen is read, so the text reflects the final status.
        activity.refreshUi();
        return StartTest.screenText(activity.getWindow().getDecorView());
    }

    /**
     * Begins behind the lease: the lease of the running cast counts as opened, paid and never
     * expiring, with renewals timed by the server, so there is no /end to send.
     */
    static HlsServer behindLease(CastService service) throws InterruptedException {
        while (service.hlsServer == null) Thread.sleep(5);
        // The loop above waits with no time limit until the service has set up its HLS server.
        HlsServer server = service.hlsServer;
        LicenseLease lease = server.handler.action;
        // The fields are set under the lease's monitor, so code that synchronizes on the lease
        // sees all three change together.
        synchronized (lease) {
            lease.started = true;
            // Long.MAX_VALUE means the expiry time is never reached.
            lease.expiresAt = Long.MAX_VALUE;
            lease.usesRetry = true;
        }
        return server;
    }

    /** Taps stop and hands the service the intent it gets. */
    static String stopCast(MainActivity activity, CastService service) throws InterruptedException {
        activity.startButton.performClick();
        // The stop tap only records an intent on the application; handing it to onStartCommand
        // delivers it.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        return awaitEnd(activity);
    }

    static void awaitStatus(String status) throws InterruptedException {
        // Polls for up to 30 seconds; the assertEquals then reports the last status seen if it
        // never matched.
        for (int i = 0; i < 600 && !status.equals(CastService.statusText); i++) Thread.sleep(50);
        assertEquals(status, CastService.statusText);
    }

    @After
    public void stopTvs() throws InterruptedException {
        stopAll();
    }

    static void stopAll() throws InterruptedException {
        // destroy and then waitFor, so each TV process has exited before the next test starts new
        // ones on the same hosts.
        for (Process process : TVS) {
            process.destroy();
            process.waitFor();
        }
        TVS.clear();
        // A cast that a failed test left running ends before the next test.
        if (running != null && running.sessionThread != null) {
            // stopRequested asks the session thread to end, and the thread is joined for up to 10
            // seconds.
            running.stopRequested = true;
            running.sessionThread.join(10_000);
        }
        running = null;
        // Reset so that a later test's waits on sessionActive do not see a value left over from
        // this one.
        CastService.sessionActive = false;
    }

    @Test
    public void twoTvsAreFoundAndListedByName() throws Exception {
        tv("dlna1", "Living room TV");
        tv("dlna2", "Bedroom TV");
        MainActivity activity = Screens.openMain(2);
        activity.deviceButton.performClick();
        String picker = StartTest.screenText(activity.picker.getWindow().getDecorView());
        assertTrue(picker.contains("Living room TV  ·  DLNA") && picker.contains("Bedroom TV  ·  DLNA"));
    }

    @Test
    public void castSetsUriPlaysAndStreamsUntilTheLeaseRefuses() throws Exception {
        BlockingQueue<String> tv = tv("dlna1", "Living room TV");
        // The licence host goes into TVS so stopAll ends it too; the lease is never opened, so the
        // stream is refused.
        TVS.add(Screens.licenceServer());
        MainActivity activity = Screens.openMain(2);
        startCast(activity);
        // "SetAVTransportURI " is 18 characters, so substring(18) is the URI the app set.
        String uri = await(tv, "SetAVTransportURI ").substring(18);
        assertTrue(uri.endsWith(".ts"));
        await(tv, "Play " + uri);
        // The TV's fetch fails once the lease refuses; Stop for the same URI and the trial-end
        // status follow.
        await(tv, "Failed " + uri);
        await(tv, "Stop " + uri);
        String screen = awaitEnd(activity);
        assertEquals(R.string.trial_end, CastService.statusCode);
        assertTrue(screen.contains(activity.getString(R.string.trial_end)));
    }

    @Test
    public void tvWithoutDirectStreamGetsThePlaylist() throws Exception {
        // This TV lists only the HLS playlist MIME type, so it refuses the direct TS URI and is
        // given the playlist next.
        BlockingQueue<String> tv = tv("dlna1", "Hall TV", "http-get:*:application/vnd.apple.mpegurl:*");
        MainActivity activity = Screens.openMain(2);
        CastService service = startCast(activity);
        HlsServer server = behindLease(service);
        await(tv, "SetAVTransportURI " + server.getTsUrl() + " refused");
        await(tv, "SetAVTransportURI " + server.getPlaylistUrl());
        await(tv, "GET " + server.getBaseUrl() + server.streamPrefix + "/segment/");
        awaitStatus(activity.getString(R.string.casting_to, "Hall TV"));
        assertTrue(stopCast(activity, service).contains(activity.getString(R.string.stopped)));
        // Stopping the cast sends Stop for the playlist URI.
        await(tv, "Stop " + server.getPlaylistUrl());
    }

    @Test
    public void tvThatStopsFetchingIsSwitchedToThePlaylist() throws Exception {
        BlockingQueue<String> tv = tv("dlna2", "Bedroom TV");
        MainActivity activity = Screens.openMain(2);
        CastService service = startCast(activity);
        HlsServer server = behindLease(service);
        // The TV first fetches the direct TS stream.
        await(tv, "GET " + server.getTsUrl() + " 200 streaming");
        awaitStatus("DLNA · " + activity.getString(R.string.direct, "Bedroom TV"));
        // Another control point (or the TV's remote) stops the TV: it no longer fetches.
        new DlnaDevice("Bedroom TV", "", new URL(service.lastIntent.getStringExtra("control")),
                service.lastIntent.getStringExtra("type")).sendAction("Stop", "");
        // Stop is sent through the control URL and type taken from the service's last intent,
        // which ends the TS fetch; the app must then move the TV to the playlist.
        await(tv, "SetAVTransportURI " + server.getPlaylistUrl());
        await(tv, "GET " + server.getBaseUrl() + server.streamPrefix + "/segment/");
        awaitStatus(activity.getString(R.string.casting_to, "Bedroom TV"));
        assertTrue(stopCast(activity, service).contains(activity.getString(R.string.stopped)));
    }

    @Test
    public void lengthPrefixedFrameWithA300ByteUnitIsConvertedToStartCodes() throws Exception {
        // Its length prefix 00 00 01 2c begins like a 3-byte start code.
        byte[] frame = new byte[304];
        // Bytes 0 to 3 are the length prefix 00 00 01 2c = 300, and the remaining 300 bytes are
        // the unit, which begins with 0x65.
        frame[2] = 1;
        frame[3] = 0x2c;
        frame[4] = 0x65;
        // Annex B replaces the 4-byte prefix with the start code 00 00 00 01 and keeps the unit's
        // bytes.
        byte[] annexB = frame.clone();
        annexB[2] = 0;
        annexB[3] = 1;
        assertArrayEquals(annexB, TsMuxer.convertNalUnits(frame));
        // All three converters must give the same bytes; the AirPlay packet must begin with them.
        assertArrayEquals(annexB, TransportStream.annexB(frame));
        byte[] packet = AirPlay.videoPacket(ByteBuffer.wrap(frame), new byte[0], false);
        assertArrayEquals(annexB, Arrays.copyOf(packet, annexB.length));
    }

    @Test
    public void matroskaHeaderPutsInfoAndTracksInASegmentAndNamesTheAudioCodec() {
        // Two units, each after a 4-byte start code, with H.264 SPS (0x67) and PPS (0x68) headers.
        byte[] config = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce};
        byte[] header = Matroska.header(640, 360, false, config);
        // The EBML header element ends after its 4-byte ID, 1-byte size and body.
        int segment = 5 + (header[4] & 0x7f);
        // 0x18538067 is the Matroska Segment element ID, which must directly follow the EBML
        // header.
        assertArrayEquals(new byte[]{0x18, 0x53, (byte) 0x80, 0x67},
                Arrays.copyOfRange(header, segment, segment + 4));
        String withSound = new String(Matroska.header(640, 360, true, config), StandardCharsets.ISO_8859_1);
        // With sound, the header names the AAC codec ID A_AAC.
        assertTrue(withSound.contains("A_AAC"));
    }
}

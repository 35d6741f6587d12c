/*
 * Drives a cast connection. discover finds receivers over DNS-SD and turns each resolved one into
 * an Intent for CastService. The constructor opens a native session with this object as its event
 * handler, and the callbacks record a pin request, the connection, the end of audio and any
 * failure in volatile fields. The caller answers a pin request through submit, polls check to turn
 * a recorded failure into an IOException, and feeds encoded frames to video.
 */
package local.quest.tvcast;

import daltevel.Daltevel;
import daltevel.EventHandler;
import daltevel.Session;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class AirPlay implements EventHandler {
    final Session session;
    /**
     * These flags are set by callbacks and are volatile, so a thread other than the one running
     * the callback sees each update.
     */
    volatile boolean needsPin;
    volatile boolean connected;
    volatile boolean audioStopped;
    volatile String failure;

    AirPlay(Context context) throws Exception {
        // The credentials path is set before newSession is called and points into the app's
        // private files directory.
        Daltevel.setCredentialsPath(
                new File(context.getFilesDir(), "airplay-pairing.json").getAbsolutePath());
        session = Daltevel.newSession(this);
    }

    static List<Intent> discover(Context context) throws Exception {
        NsdManager nsd = context.getSystemService(NsdManager.class);
        BlockingQueue<NsdServiceInfo> queue = new LinkedBlockingQueue<>();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            public void onStartDiscoveryFailed(String type, int error) {
                Log.w("QuestTvCast", "AirPlay discovery " + error);
            }
            public void onStopDiscoveryFailed(String type, int error) {}
            public void onDiscoveryStarted(String type) {}
            public void onDiscoveryStopped(String type) {}
            public void onServiceFound(NsdServiceInfo info) { queue.offer(info); }
            public void onServiceLost(NsdServiceInfo info) { queue.remove(info); }
        };
        nsd.discoverServices("_airplay._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
        Map<String, Intent> byEndpoint = new LinkedHashMap<>();
        try {
            // The whole search has one budget of 4500 ms. The loop ends when that time runs out or
            // when no new service arrives within the time that remains.
            long deadline = SystemClock.elapsedRealtime() + 4500;
            for (NsdServiceInfo info;
                    SystemClock.elapsedRealtime() < deadline
                            && (info = queue.poll(deadline - SystemClock.elapsedRealtime(),
                                    TimeUnit.MILLISECONDS)) != null;) {
                CountDownLatch latch = new CountDownLatch(1);
                NsdServiceInfo[] resolved = new NsdServiceInfo[1];
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    public void onResolveFailed(NsdServiceInfo service, int error) {
                        latch.countDown();
                    }
                    public void onServiceResolved(NsdServiceInfo service) {
                        resolved[0] = service;
                        latch.countDown();
                    }
                });
                // A resolve with no answer within 2500 ms ends the whole search, not only this
                // service. A failed resolve leaves resolved[0] null, and that service is skipped
                // below.
                if (!latch.await(2500, TimeUnit.MILLISECONDS)) break;
                NsdServiceInfo service = resolved[0];
                if (service == null || service.getHost() == null || service.getPort() <= 0) continue;
                String ip = service.getHost().getHostAddress();
                // Results are keyed by host:port, so a receiver announced twice gives one Intent.
                // LinkedHashMap keeps the order in which endpoints were first found, and a repeat
                // replaces the Intent at the same position.
                byEndpoint.put(ip + ":" + service.getPort(), new Intent(context, CastService.class)
                        .putExtra("name", service.getServiceName())
                        .putExtra("host", ip)
                        .putExtra("port", service.getPort()));
            }
        } finally {
            try {
                // Stopping can throw IllegalArgumentException, for example when discovery never
                // started. The exception is ignored so the collected list is still returned.
                nsd.stopServiceDiscovery(listener);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new ArrayList<>(byEndpoint.values());
    }

    public void onDeviceFound(String name) {}
    public void onPinRequired() { needsPin = true; }
    public void onConnected() { connected = true; needsPin = false; }
    public void onDisconnected(String reason) {
        failure = "Соединение с ТВ закрыто (" + reason + ")";
    }
    public void onError(String message) { failure = message; }
    public void onLog(String message) {
        if (message.startsWith("[Quest] playout lead ")) {
            Log.i("QuestTvCast", message);
        }
        if (message.startsWith("[AIRPLAY] audio forwarder ended:")) {
            audioStopped = true;
            Log.w("QuestTvCast", message);
        }
    }

    void submit(String pin) {
        // needsPin is cleared before the pin is sent, so one request takes exactly one pin.
        // Nothing is sent after a failure or before the native side has asked.
        if (needsPin && failure == null) {
            needsPin = false;
            session.submitPin(pin);
        }
    }

    void check() throws IOException {
        if (failure != null) throw new IOException(failure);
    }

    void video(ByteBuffer frame, byte[] codecData, boolean key) throws IOException {
        session.sendFrame(videoPacket(frame, codecData, key), key);
    }

    static byte[] videoPacket(ByteBuffer frame, byte[] codecData, boolean key)
            throws IOException {
        // A leading 00 00 00 01 start code marks the data as already Annex B; TransportStream.annexB
        // keeps a leading 00 00 01 too. A buffer with fewer than 4 bytes left is treated as not
        // Annex B.
        boolean annexB = false;
        if (frame.remaining() >= 4) {
            int i = frame.position();
            annexB = frame.get(i) == 0 && frame.get(i + 1) == 0
                    && frame.get(i + 2) == 0 && frame.get(i + 3) == 1;
        }
        if (!annexB) {
            // Other data is copied out and converted with TransportStream.annexB. In both branches
            // the caller's buffer is read to its end.
            byte[] avcc = new byte[frame.remaining()];
            frame.get(avcc);
            frame = ByteBuffer.wrap(TransportStream.annexB(avcc));
        }
        // Codec data is put in front only on key frames, and 11 bytes are reserved for a fixed
        // trailer. Example: a key frame with 30 bytes of codec data and a 1000-byte frame gives
        // 1041 bytes, with the frame at 30..1029 and the trailer at 1030..1040.
        byte[] body = new byte[(key ? codecData.length : 0) + frame.remaining() + 11];
        int h = key ? codecData.length : 0;
        // codecData must be non-null even for non-key frames, because arraycopy rejects a null
        // source even when the length is zero.
        System.arraycopy(codecData, 0, body, 0, h);
        frame.get(body, h, body.length - h - 11);
        int tail = body.length - 11;
        body[tail + 3] = 1;
        body[tail + 4] = 9;
        body[tail + 5] = (byte) 0xf0;
        body[tail + 8] = 1;
        body[tail + 9] = 12;
        body[tail + 10] = (byte) 0x80;
        return body;
    }
}

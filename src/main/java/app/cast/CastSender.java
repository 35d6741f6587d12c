/*
 * Google Cast v2 sender for one receiver. connect opens a TLS socket that trusts only the given PEM
 * root certificates, starts a CastWorker that reads frames into inbox and a heartbeat thread that
 * pings every 5 s, and opens the virtual connection to receiver-0. launch starts the Default Media
 * Receiver and loads an HLS playlist as a live stream. pollStatus handles incoming messages for
 * about a second and throws once the connection, the app or the playback has ended. close stops the
 * app and closes the socket without throwing. Every wait ends early when the stop supplier is true.
 */
package app.cast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import local.quest.tvcast.pro.R;

public final class CastSender {
    private static final String CONNECTION = "urn:x-cast:com.google.cast.tp.connection";
    private static final String HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat";
    private static final String RECEIVER = "urn:x-cast:com.google.cast.receiver";
    private static final String MEDIA = "urn:x-cast:com.google.cast.media";
    // The Default Media Receiver app.
    private static final String APP_ID = "CC1AD845";
    private static final long SECOND = 1_000_000_000L;

    public final BooleanSupplier stopped;
    /**
     * Filled by the CastWorker reader thread. It is bounded, so a sender that stops draining it
     * makes the reader fail instead of growing without limit.
     */
    public final BlockingQueue<ProtoMessage> inbox = new LinkedBlockingQueue<>(128);
    /**
     * Set by the reader thread when reading fails, including end of stream.
     */
    public volatile IOException failure;
    public volatile SSLSocket socket;
    private DataOutputStream output;
    private int requestId, launchRequest, loadRequest;
    // Both are set from the RECEIVER_STATUS that answers LAUNCH.
    private String transportId, sessionId;
    private long lastReceived, lastStatusRequest;

    public CastSender(BooleanSupplier stopped) {
        this.stopped = stopped;
    }

    public void connect(String host, int port, InputStream pem) throws IOException {
        SSLContext context;
        try {
            KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
            roots.load(null, null);
            int count = 0;
            for (Certificate root : CertificateFactory.getInstance("X.509").generateCertificates(pem)) {
                roots.setCertificateEntry("cast-root-" + count++, root);
            }
            if (count == 0) throw new IOException("No Cast root certificates");
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(roots);
            context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Invalid Cast root certificates", e);
        }
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket();
        socket = s;
        try {
            s.connect(new InetSocketAddress(host, port), 8_000);
            s.setSoTimeout(10_000);
            s.startHandshake();
        } catch (IOException e) {
            close();
            // A certificate that does not chain to the roots shows up as a security exception
            // somewhere in the cause chain.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof GeneralSecurityException) {
                    throw new IOException("The TV's Cast certificate is not trusted", e);
                }
            }
            throw e;
        }
        // The reader blocks without a timeout; liveness is checked through the heartbeat instead.
        s.setSoTimeout(0);
        output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        lastReceived = System.nanoTime();
        Thread reader = new Thread(new CastWorker(this,
                new DataInputStream(new BufferedInputStream(s.getInputStream())), 4), "Cast reader");
        reader.setDaemon(true);
        reader.start();
        Thread heartbeat = new Thread(this::heartbeat, "Cast heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
        send("receiver-0", CONNECTION, json("type", "CONNECT", "origin", new JSONObject()));
    }

    public void launch(String playlistUrl) throws IOException {
        launchRequest = ++requestId;
        send("receiver-0", RECEIVER, json("type", "LAUNCH", "appId", APP_ID, "requestId", launchRequest));
        long deadline = System.nanoTime() + 15 * SECOND;
        while (transportId == null) {
            if (stopped.getAsBoolean()) return;
            long left = deadline - System.nanoTime();
            if (left <= 0) throw new IOException(LocaleHelper.appResources.getString(R.string.timeout));
            receive(Math.min(left, SECOND / 4));
        }
        send(transportId, CONNECTION, json("type", "CONNECT", "origin", new JSONObject()));
        JSONObject media = json("contentId", playlistUrl, "contentUrl", playlistUrl,
                "contentType", "application/x-mpegurl", "streamType", "LIVE",
                "hlsSegmentFormat", "ts", "hlsVideoSegmentFormat", "mpeg2_ts");
        loadRequest = ++requestId;
        send(transportId, MEDIA, json("type", "LOAD", "requestId", loadRequest, "media", media,
                "autoplay", true));
        lastStatusRequest = System.nanoTime();
    }

    /**
     * Handles messages for about one second, asking for the media status every 5 s. Throws when
     * the receiver closed the connection or the app, playback failed or ended, the reader failed,
     * or nothing arrived for 20 s although the heartbeat pings every 5 s.
     */
    public void pollStatus() throws IOException {
        if (stopped.getAsBoolean()) return;
        long now = System.nanoTime();
        if (transportId != null && now - lastStatusRequest >= 5 * SECOND) {
            lastStatusRequest = now;
            send(transportId, MEDIA, json("type", "GET_STATUS", "requestId", ++requestId));
        }
        long end = now + SECOND;
        for (long left; (left = end - System.nanoTime()) > 0 && !stopped.getAsBoolean(); ) {
            receive(left);
        }
        if (System.nanoTime() - lastReceived > 20 * SECOND) {
            throw new IOException("The Cast receiver stopped responding");
        }
    }

    public void close() {
        SSLSocket s = socket;
        if (s == null) return;
        try {
            if (output != null && !s.isClosed()) {
                if (sessionId != null) {
                    send("receiver-0", RECEIVER, json("type", "STOP", "sessionId", sessionId,
                            "requestId", ++requestId));
                }
                if (transportId != null) send(transportId, CONNECTION, json("type", "CLOSE"));
                send("receiver-0", CONNECTION, json("type", "CLOSE"));
            }
        } catch (Exception ignored) {
            // Best effort: the socket is closed below either way.
        }
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }

    private void heartbeat() {
        try {
            while (!socket.isClosed()) {
                Thread.sleep(5_000);
                send("receiver-0", HEARTBEAT, json("type", "PING"));
            }
        } catch (Exception ignored) {
            // A closed or broken socket ends the heartbeat; the reader reports the failure.
        }
    }

    /**
     * Waits up to nanos for one message and acts on it. Messages already queued are handled before
     * a reader failure is reported.
     */
    private void receive(long nanos) throws IOException {
        ProtoMessage message;
        try {
            message = inbox.poll(failure != null ? 0 : nanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        if (message == null) {
            IOException f = failure;
            if (f == null) return;
            throw f.getMessage() != null ? f : new IOException("The Cast receiver closed the connection", f);
        }
        lastReceived = System.nanoTime();
        // Only string payloads (payload_type 0) addressed to this sender or broadcast are used.
        if (message.getVarint(5, 0) != 0) return;
        String destination = message.getString(3);
        if (!destination.equals("sender-0") && !destination.equals("*")) return;
        String source = message.getString(2);
        JSONObject json;
        try {
            json = new JSONObject(message.getString(6));
        } catch (JSONException e) {
            throw new IOException("Invalid Cast message", e);
        }
        String type = json.optString("type");
        switch (message.getString(4)) {
            case HEARTBEAT:
                if (type.equals("PING")) send(source, HEARTBEAT, json("type", "PONG"));
                break;
            case CONNECTION:
                if (type.equals("CLOSE") && (source.equals("receiver-0") || source.equals(transportId))) {
                    throw new IOException("The Cast receiver closed the connection");
                }
                break;
            case RECEIVER:
                if (type.equals("RECEIVER_STATUS")) {
                    receiverStatus(json);
                } else if (type.equals("LAUNCH_ERROR") || type.equals("INVALID_REQUEST")) {
                    throw new IOException("The TV could not start the Cast player: "
                            + json.optString("reason", type));
                }
                break;
            case MEDIA:
                if (type.equals("MEDIA_STATUS")) {
                    JSONArray list = json.optJSONArray("status");
                    JSONObject media = list == null ? null : list.optJSONObject(0);
                    String reason = media == null || !"IDLE".equals(media.optString("playerState"))
                            ? "" : media.optString("idleReason");
                    if (reason.equals("ERROR")) throw new IOException("The TV could not play the stream");
                    if (!reason.isEmpty()) throw new IOException("Playback ended on the TV (" + reason + ")");
                } else if (type.equals("LOAD_FAILED") || type.equals("LOAD_CANCELLED")
                        || (type.equals("ERROR") || type.startsWith("INVALID"))
                        && json.optInt("requestId") == loadRequest) {
                    throw new IOException("The TV refused the stream (" + type + " "
                            + json.optString("reason", json.optString("detailedErrorCode")) + ")");
                }
                break;
            default:
                break;
        }
    }

    private void receiverStatus(JSONObject json) throws IOException {
        JSONObject status = json.optJSONObject("status");
        if (status == null) return;
        JSONArray apps = status.optJSONArray("applications");
        JSONObject app = null;
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject candidate = apps.optJSONObject(i);
            if (candidate != null && APP_ID.equals(candidate.optString("appId"))) app = candidate;
        }
        if (sessionId != null) {
            // Once launched, a status without our session means the app was stopped or replaced.
            if (app == null || !sessionId.equals(app.optString("sessionId"))) {
                throw new IOException("The Cast session was ended on the TV");
            }
        } else if (app != null && launchRequest != 0 && json.optInt("requestId") == launchRequest
                && !app.optString("transportId").isEmpty()) {
            sessionId = app.optString("sessionId");
            transportId = app.optString("transportId");
        }
    }

    /**
     * Writes one frame: a 4-byte big-endian length and a CastMessage with a string payload.
     */
    private synchronized void send(String destination, String namespace, JSONObject payload) throws IOException {
        ProtoMessage message = new ProtoMessage();
        message.writeVarint(1 << 3);
        message.writeVarint(0);
        message.writeBytes(2, "sender-0".getBytes(StandardCharsets.UTF_8));
        message.writeBytes(3, destination.getBytes(StandardCharsets.UTF_8));
        message.writeBytes(4, namespace.getBytes(StandardCharsets.UTF_8));
        message.writeVarint(5 << 3);
        message.writeVarint(0);
        message.writeBytes(6, payload.toString().getBytes(StandardCharsets.UTF_8));
        byte[] frame = message.output.toByteArray();
        output.writeInt(frame.length);
        output.write(frame);
        output.flush();
    }

    private static JSONObject json(Object... pairs) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
            return json;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

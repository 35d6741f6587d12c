/*
 * Stand-in for a Google Cast receiver (a TV, outside code): a plain main class that a stand-in
 * host of the test network runs. It listens with TLS on port 8009 of its own address, with the
 * key and certificate of a PKCS12 file, and speaks Cast v2: frames of a 4-byte length and a
 * protobuf CastMessage with a JSON payload. It answers CONNECT/CLOSE, PING, the receiver's LAUNCH
 * (of the Default Media Receiver only), GET_STATUS and STOP, and on the app's transport the
 * media LOAD and GET_STATUS. After a LOAD it fetches the HLS playlist and its new segments as a TV
 * does, until the app is stopped; a failed fetch turns the player IDLE with idleReason ERROR,
 * which it reports to the sender.
 * Usage: CastReceiver <pkcs12 file> <password>
 */
package receiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import local.quest.tvcast.ServerKey;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CastReceiver {
    static final String CONNECTION = "urn:x-cast:com.google.cast.tp.connection";
    static final String HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat";
    static final String RECEIVER = "urn:x-cast:com.google.cast.receiver";
    static final String MEDIA = "urn:x-cast:com.google.cast.media";
    static final String APP_ID = "CC1AD845";

    // The running app and its player; guarded by the class lock.
    static String sessionId, transportId, playerState = "IDLE", idleReason;
    static DataOutputStream mediaSender;
    static String mediaSource;

    public static void main(String[] args) throws Exception {
        SSLContext tls = ServerKey.tls(args[0], args[1]);
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(8009)) {
            System.out.println("Cast receiver on port 8009");
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client), "Cast connection").start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String[] fields = new String[7];
                ByteArrayInputStream message = new ByteArrayInputStream(frame);
                for (int key; (key = varint(message)) >= 0; ) {
                    if ((key & 7) == 0) {
                        varint(message);
                    } else {
                        byte[] value = message.readNBytes(varint(message));
                        if ((key >>> 3) < fields.length) fields[key >>> 3] = new String(value, StandardCharsets.UTF_8);
                    }
                }
                JSONObject json = new JSONObject(fields[6]);
                if (!handle(out, fields[2], fields[3], fields[4], json.optString("type"), json)) return;
            }
        } catch (Exception closed) {
            // The sender went away.
        }
    }

    /** Acts on one message; false once the sender closed its connection to the receiver. */
    static synchronized boolean handle(DataOutputStream out, String source, String destination,
            String namespace, String type, JSONObject json) throws Exception {
        Object requestId = json.opt("requestId");
        if (namespace.equals(HEARTBEAT) && type.equals("PING")) {
            send(out, destination, source, HEARTBEAT, new JSONObject().put("type", "PONG"));
        } else if (namespace.equals(CONNECTION)) {
            return !(type.equals("CLOSE") && destination.equals("receiver-0"));
        } else if (namespace.equals(RECEIVER) && type.equals("LAUNCH")) {
            if (!APP_ID.equals(json.optString("appId"))) {
                send(out, destination, source, RECEIVER, new JSONObject().put("type", "LAUNCH_ERROR")
                        .put("reason", "NOT_FOUND").put("requestId", requestId));
                return true;
            }
            sessionId = UUID.randomUUID().toString();
            transportId = "web-" + sessionId.substring(0, 8);
            playerState = "IDLE";
            idleReason = null;
            mediaSender = null;
            receiverStatus(out, destination, source, requestId);
        } else if (namespace.equals(RECEIVER) && type.equals("STOP")) {
            if (json.optString("sessionId").equals(sessionId)) sessionId = transportId = null;
            receiverStatus(out, destination, source, requestId);
        } else if (namespace.equals(RECEIVER) && type.equals("GET_STATUS")) {
            receiverStatus(out, destination, source, requestId);
        } else if (namespace.equals(MEDIA) && destination.equals(transportId) && type.equals("LOAD")) {
            String url = json.getJSONObject("media").getString("contentId");
            mediaSender = out;
            mediaSource = source;
            playerState = "BUFFERING";
            idleReason = null;
            String session = sessionId;
            new Thread(() -> play(session, url), "HLS fetch").start();
            mediaStatus(out, destination, source, requestId);
        } else if (namespace.equals(MEDIA) && destination.equals(transportId) && type.equals("GET_STATUS")) {
            mediaStatus(out, destination, source, requestId);
        } else if (!namespace.equals(HEARTBEAT)) {
            send(out, destination, source, namespace, new JSONObject().put("type", "INVALID_REQUEST")
                    .put("reason", "INVALID_COMMAND").put("requestId", requestId));
        }
        return true;
    }

    /** Fetches the playlist and each segment it newly lists, once per target duration. */
    static void play(String session, String playlist) {
        Set<String> fetched = new HashSet<>();
        try {
            while (true) {
                synchronized (CastReceiver.class) {
                    if (!session.equals(sessionId)) return;
                }
                long wait = 1000;
                for (String line : new String(get(playlist), StandardCharsets.UTF_8).split("\n")) {
                    if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        wait = Long.parseLong(line.substring(22).trim()) * 1000;
                    } else if (!line.isBlank() && !line.startsWith("#")) {
                        String segment = new URL(new URL(playlist), line.trim()).toString();
                        if (fetched.add(segment)) get(segment);
                    }
                }
                if (!fetched.isEmpty()) changePlayer(session, "PLAYING", null);
                Thread.sleep(wait);
            }
        } catch (Exception e) {
            changePlayer(session, "IDLE", "ERROR");
        }
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(5000);
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Sets the player state of the app session it was started for and reports a change. */
    static synchronized void changePlayer(String session, String state, String reason) {
        if (!session.equals(sessionId) || state.equals(playerState)) return;
        playerState = state;
        idleReason = reason;
        try {
            mediaStatus(mediaSender, transportId, mediaSource, 0);
        } catch (Exception senderGone) {
            // The status is asked for again by GET_STATUS.
        }
    }

    static void receiverStatus(DataOutputStream out, String from, String to, Object requestId) throws Exception {
        JSONArray apps = new JSONArray();
        if (sessionId != null) {
            apps.put(new JSONObject().put("appId", APP_ID).put("displayName", "Default Media Receiver")
                    .put("sessionId", sessionId).put("transportId", transportId)
                    .put("namespaces", new JSONArray().put(new JSONObject().put("name", MEDIA))));
        }
        send(out, from, to, RECEIVER, new JSONObject().put("type", "RECEIVER_STATUS").put("requestId", requestId)
                .put("status", new JSONObject().put("applications", apps)
                        .put("volume", new JSONObject().put("level", 1.0).put("muted", false))));
    }

    static void mediaStatus(DataOutputStream out, String from, String to, Object requestId) throws Exception {
        JSONArray status = new JSONArray();
        if (mediaSender != null) {
            status.put(new JSONObject().put("mediaSessionId", 1).put("playerState", playerState)
                    .putOpt("idleReason", idleReason));
        }
        send(out, from, to, MEDIA, new JSONObject().put("type", "MEDIA_STATUS").put("requestId", requestId)
                .put("status", status));
    }

    /** Writes one frame: the length, then protocol_version, source, destination, namespace and the string payload. */
    static void send(DataOutputStream out, String source, String destination, String namespace,
            JSONObject payload) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(new byte[] {1 << 3, 0});
        String[] fields = {null, null, source, destination, namespace, null, payload.toString()};
        for (int field = 2; field < fields.length; field++) {
            if (field == 5) {
                message.write(new byte[] {5 << 3, 0});
                continue;
            }
            byte[] value = fields[field].getBytes(StandardCharsets.UTF_8);
            message.write(field << 3 | 2);
            for (int n = value.length; ; n >>>= 7) {
                message.write(n > 0x7f ? n & 0x7f | 0x80 : n);
                if (n <= 0x7f) break;
            }
            message.write(value);
        }
        synchronized (out) {
            out.writeInt(message.size());
            message.writeTo(out);
            out.flush();
        }
    }

    /** A protobuf varint, or -1 at the end of the message. */
    static int varint(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0, b; ; shift += 7) {
            if ((b = in.read()) < 0) return -1;
            value |= (b & 0x7f) << shift;
            if (b < 0x80) return value;
        }
    }
}

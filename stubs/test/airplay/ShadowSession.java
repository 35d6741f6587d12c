/*
 * Stand-in for the native AirPlay sender library behind beam.Session, which cannot be had: a
 * Robolectric shadow that talks to the stand-in receiver (airplay.Receiver) at the host and port
 * each call gives, on its own connection and thread as the library does. On pairOnly, connect and
 * playLive it reads the receiver's features, offers the key of an earlier pairing with that host
 * (kept in the directory given to Beam.newSession) and, when the receiver requires a PIN and takes
 * no key, calls pinRequired and pairs with the PIN given to submitPin, keeping the new key. It then
 * starts mirroring (connect) or the receiver's HLS player (playLive) and calls ready; every failure
 * goes to failed. Samples go to the receiver framed as: type (1 H.264, 2 HEVC, 3 PCM), a long (1
 * for a key frame, or the audio frame number), then the codec configuration and the data, each
 * after its int length.
 */
package airplay;

import static java.nio.charset.StandardCharsets.UTF_8;

import beam.Listener;
import beam.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowSession {
    private final BlockingQueue<String> pins = new LinkedBlockingQueue<>();
    private final Properties info = new Properties();
    private final Socket socket = new Socket();
    private File store;
    private Listener listener;
    private volatile DataOutputStream out;
    private volatile boolean closed;

    @Implementation
    protected void __constructor__(String store, Listener listener) {
        this.store = new File(store);
        this.listener = listener;
    }

    @Implementation
    protected void pairOnly(String host, long port) {
        start(host, port, null, null);
    }

    @Implementation
    protected void connect(String host, long port, long width, long height, long fps, boolean audio,
            boolean optimized) {
        start(host, port, "/stream", width + "x" + height + " " + fps + " fps"
                + (audio ? " with audio" : ""));
    }

    @Implementation
    protected void playLive(String host, long port, String url) {
        start(host, port, "/play", url);
    }

    @Implementation
    protected void submitPin(String pin) {
        pins.offer(pin);
    }

    @Implementation
    protected boolean hasAudio() {
        return "1".equals(info.getProperty("audio"));
    }

    @Implementation
    protected boolean usesHEVC() {
        return "1".equals(info.getProperty("hevc"));
    }

    @Implementation
    protected void sendVideo(byte[] config, byte[] units, boolean key) {
        send(1, key ? 1 : 0, config, units);
    }

    @Implementation
    protected void sendHEVC(byte[] entry, byte[] units, boolean key) {
        send(2, key ? 1 : 0, entry, units);
    }

    @Implementation
    protected void sendAudioAt(byte[] pcm, long frame, long lateNanos) {
        send(3, frame, null, pcm);
    }

    @Implementation
    protected void disconnect() {
        closed = true;
        pins.offer("");
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void start(String host, long port, String path, String body) {
        new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(host, (int) port), 5000);
                var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                info.load(new StringReader(call(in, "GET /info", "")));
                File key = new File(store, "airplay-" + host + ".key");
                if (info.getProperty("pin").equals("1") && !verified(in, key)) {
                    call(in, "POST /pair-pin-start", "");
                    listener.pinRequired();
                    String pin = pins.take();
                    if (closed) return;
                    Files.writeString(key.toPath(), call(in, "POST /pair-setup", pin));
                }
                if (path != null) call(in, "POST " + path, body);
                listener.ready();
            } catch (IOException e) {
                if (!closed) listener.failed(Objects.toString(e.getMessage(), e.toString()));
            } catch (InterruptedException ignored) {
            }
        }, "AirPlay session").start();
    }

    private boolean verified(DataInputStream in, File key) {
        try {
            return key.exists() && call(in, "POST /pair-verify", Files.readString(key.toPath())) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends one request and returns the body of a 200 reply; others throw with step and reason. */
    private String call(DataInputStream in, String request, String body) throws IOException {
        Receiver.write(out, request + " HTTP/1.1", body);
        String[] status = Receiver.line(in).split(" ", 3);
        String reply = new String(Receiver.body(in), UTF_8);
        if (!status[1].equals("200")) {
            throw new IOException(request.substring(request.indexOf('/') + 1) + " "
                    + (reply.isEmpty() ? status[2] : reply));
        }
        return reply;
    }

    private synchronized void send(int type, long value, byte[] config, byte[] data) {
        try {
            out.writeByte(type);
            out.writeLong(value);
            out.writeInt(config == null ? 0 : config.length);
            out.write(config == null ? new byte[0] : config);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            if (!closed) listener.failed(Objects.toString(e.getMessage(), e.toString()));
        }
    }
}

/*
 * Stand-in AirPlay receiver (a TV), which cannot be had here: a main class run on the test host
 * "airplay" (Hosts.start). The stand-in of the native sender library (ShadowBeam, ShadowSession)
 * talks to it on port 7000, one connection per session, in HTTP-style requests:
 *   GET /info               its features as key=value lines: pin, audio, hevc (1 or 0)
 *   POST /pair-verify key   accepts a key that an earlier pair-setup handed out
 *   POST /pair-pin-start    shows its PIN (prints "PIN <pin>")
 *   POST /pair-setup pin    the shown PIN gets a new key; any other gets 470 "M4 error: 2"
 *   POST /stream settings   mirroring: the connection then carries samples (see ShadowSession.send),
 *                           H.264 and HEVC with their configuration on key frames, and PCM audio,
 *                           each checked; a bad one ends the stream
 *   POST /play url          plays the HLS playlist at url: fetches it and its new segments every
 *                           second, checking they are MPEG-TS, until the connection closes
 * When it asks for a PIN is its own choice: argument 1 is the PIN it shows, or "-" for a TV that
 * asks for none; then streams and plays need a key or a PIN pairing on that connection first.
 * Argument 2 lists its features, e.g. "audio,hevc". It prints one line when listening, then a line
 * for each thing a TV would show.
 */
package airplay;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Receiver {
    static final Set<String> keys = ConcurrentHashMap.newKeySet();
    static String pin, features;

    public static void main(String[] args) throws IOException {
        pin = args[0];
        features = args.length > 1 ? args[1] : "";
        ServerSocket server = new ServerSocket(7000);
        System.out.println("AirPlay receiver listening on port 7000");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            boolean paired = pin.equals("-");
            while (true) {
                String path = line(in).split(" ")[1], body = new String(body(in), UTF_8), reply = "";
                String status = "200 OK";
                if (path.equals("/info")) {
                    reply = "pin=" + (paired ? 0 : 1) + "\naudio=" + (features.contains("audio") ? 1 : 0)
                            + "\nhevc=" + (features.contains("hevc") ? 1 : 0) + "\n";
                } else if (path.equals("/pair-verify")) {
                    paired = keys.contains(body);
                    if (!paired) status = "470 Connection Authorization Required";
                } else if (path.equals("/pair-pin-start")) {
                    System.out.println("PIN " + pin);
                } else if (path.equals("/pair-setup")) {
                    paired = body.equals(pin);
                    System.out.println(paired ? "Paired" : "Wrong PIN " + body);
                    if (paired) {
                        keys.add(reply = UUID.randomUUID().toString());
                    } else {
                        status = "470 Connection Authorization Required";
                        reply = "M4 error: 2";
                    }
                } else if (!paired) {
                    status = "470 Connection Authorization Required";
                } else if (path.equals("/stream")) {
                    write(out, "HTTP/1.1 " + status, reply);
                    System.out.println("Mirroring " + body);
                    samples(in);
                    return;
                } else if (path.equals("/play")) {
                    new Thread(() -> play(body, socket)).start();
                } else {
                    status = "404 Not Found";
                }
                write(out, "HTTP/1.1 " + status, reply);
            }
        } catch (IOException ignored) {
            // the sender closed the session
        }
    }

    static void samples(DataInputStream in) throws IOException {
        int[] count = new int[4];
        try {
            while (true) {
                int type = in.readByte();
                long value = in.readLong();
                byte[] head = new byte[in.readInt()];
                in.readFully(head);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                String error = type == 3 ? data.length % 4 == 0 ? null : "partial PCM frame"
                        : check(type == 1, value == 1, head, data);
                if (error != null) {
                    System.out.println("Bad sample: " + error);
                    return;
                }
                if (count[type]++ == 0) {
                    System.out.println(new String[] {"", "H.264", "HEVC", "Audio"}[type]
                            + " sample received, " + data.length + " bytes");
                }
            }
        } finally {
            System.out.println("Stream ended: " + count[1] + " H.264, " + count[2] + " HEVC, "
                    + count[3] + " audio samples");
        }
    }

    /** Key frames carry an avcC record (H.264) or an hvc1 entry; data is length-prefixed NAL units. */
    static String check(boolean avc, boolean key, byte[] head, byte[] units) {
        if (key && (avc ? head.length < 9 || head[0] != 1 || (head[8] & 0x1F) != 7
                : head.length < 8 || !new String(head, 4, 4, UTF_8).equals("hvc1"))) {
            return "key frame without codec configuration";
        }
        ByteBuffer b = ByteBuffer.wrap(units);
        while (b.remaining() >= 4) {
            int length = b.getInt();
            if (length <= 0 || length > b.remaining()) return "bad NAL unit length";
            b.position(b.position() + length);
        }
        return b.hasRemaining() || units.length == 0 ? "bad NAL units" : null;
    }

    static void play(String url, Socket control) {
        Set<String> fetched = new HashSet<>();
        try {
            while (!control.isClosed()) {
                URL playlist = new URL(url);
                for (String entry : new String(get(playlist), UTF_8).split("\n")) {
                    if (entry.isEmpty() || entry.startsWith("#") || !fetched.add(entry)) continue;
                    byte[] ts = get(new URL(playlist, entry));
                    for (int i = 0; i < ts.length; i += 188) {
                        if (ts[i] != 0x47 || ts.length % 188 != 0) {
                            throw new IOException("not MPEG-TS: " + entry);
                        }
                    }
                    if (fetched.size() == 1) {
                        System.out.println("HLS segment fetched, " + ts.length + " bytes");
                    }
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            if (!control.isClosed()) System.out.println("HLS playback failed: " + e.getMessage());
        }
        System.out.println("HLS playback stopped");
    }

    static byte[] get(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new EOFException();
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    /** Reads the header lines after a start line and returns the body of Content-Length bytes. */
    static byte[] body(DataInputStream in) throws IOException {
        int length = 0;
        for (String header; !(header = line(in)).isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    static void write(OutputStream out, String start, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        out.write((start + "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(UTF_8));
        out.write(bytes);
        out.flush();
    }
}

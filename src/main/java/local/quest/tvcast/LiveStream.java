/*
 * Serves a live media feed from a local HTTP server on port 8588 to one permitted remote address.
 * Producer threads call publish with MPEG-TS groups and publishMatroska with Matroska frames.
 * publish cuts key-frame-bounded segments into a rolling window for HLS playlists and keeps the
 * current key-frame run so that new streaming clients start cleanly. An accept thread admits up to
 * four connections, and each one runs Client.serve on its own thread: it either streams its queued
 * packets or answers page, script, playlist and segment requests. Shared state is guarded by the
 * LiveStream monitor, and a bounded queue per client separates producers from socket writes.
 */
package local.quest.tvcast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class LiveStream implements Closeable {
    private static final String REALTIME_PATH = "/realtime.ts";
    /**
     * Caps both the live client list and the listen backlog passed to bind.
     */
    private static final int CLIENT_LIMIT = 4;

    private final ServerSocket server = new ServerSocket();
    private final InetAddress television;
    /**
     * A random UUID per instance, so each LiveStream serves its TS stream under a fresh path.
     */
    private final String path = "/" + UUID.randomUUID() + ".ts";
    /**
     * Drops the ".ts" suffix, for example "/abc.ts" becomes "/abc"; this is the base for the DLNA
     * playlist, its segments and the .mkv stream.
     */
    private final String dlnaPrefix = path.substring(0, path.length() - 3);
    private final String features;
    private final byte[] player;
    private final byte[] hlsScript;
    private final List<Client> clients = new ArrayList<>();
    /**
     * Groups published since the last key frame, replayed to a client that starts streaming so its
     * first bytes begin at a key frame.
     */
    private final List<byte[]> latestGroup = new ArrayList<>();
    /**
     * System.nanoTime of the last write on the DLNA side (TS path, prefixed segments, Matroska);
     * the next field tracks the realtime and browser side.
     */
    private final AtomicLong lastDelivery = new AtomicLong();
    private final AtomicLong lastPlayerDelivery = new AtomicLong();
    private final ArrayDeque<Segment> segments = new ArrayDeque<>();
    private final ByteArrayOutputStream segment = new ByteArrayOutputStream();
    private final MediaGate gate;
    /**
     * -1 means no segment is open, so groups are not stored until the next key frame.
     */
    private long segmentStart = -1;
    private long sequence;
    /**
     * Only ever grows: the ceiling of the longest finished segment, while the DLNA value uses its
     * rounded length.
     */
    private int targetDuration = 2;
    private int dlnaTargetDuration = 1;
    /**
     * Bytes since the last key frame, still counted after latestGroup has been cleared for size.
     */
    private int groupBytes;
    private volatile boolean closed;
    private int matroskaWidth;
    private int matroskaHeight;
    private boolean matroskaSound;
    /**
     * Built lazily from the first video config seen, then reused for every later Matroska client.
     */
    private byte[] matroskaHeader;

    LiveStream(InetAddress local, InetAddress television, String features,
               byte[] player, byte[] hlsScript, MediaGate gate) throws IOException {
        this.gate = gate;
        this.television = television;
        this.features = features;
        this.player = player;
        this.hlsScript = hlsScript;
        try {
            server.setReuseAddress(true);
            // Binds the fixed port 8588; on failure the socket is closed before rethrowing so
            // nothing stays half open.
            server.bind(new InetSocketAddress(local, 8588), CLIENT_LIMIT);
        } catch (IOException error) {
            server.close();
            throw error;
        }
        // Started only after a successful bind, so a failing constructor never leaves a thread
        // behind.
        new Thread(this::accept, "DLNA HTTP").start();
    }

    String url() {
        return playerUrl() + path;
    }

    String dlnaPlaylistUrl() {
        return playerUrl() + dlnaPrefix + "/live.m3u8";
    }

    String matroskaUrl() {
        return playerUrl() + dlnaPrefix + ".mkv";
    }

    /**
     * A nonzero width turns on the .mkv route; until then publishMatroska returns at once and .mkv
     * requests fall through to a 404.
     */
    synchronized void enableMatroska(int width, int height, boolean sound) {
        matroskaWidth = width;
        matroskaHeight = height;
        matroskaSound = sound;
    }

    /**
     * A non-null config marks a video packet. A client's stream begins only at a video key
     * packet: the header is queued first, and ptsUs becomes the zero point for that client's
     * timestamps.
     */
    synchronized void publishMatroska(byte[] packet, byte[] config, long ptsUs, boolean key) {
        if (matroskaWidth == 0 || closed) return;
        boolean video = config != null;
        byte[] payload = null;
        for (Client client : clients) {
            if (!client.matroska) continue;
            if (client.originUs < 0) {
                if (!video || !key) continue;
                if (matroskaHeader == null) {
                    matroskaHeader = Matroska.header(matroskaWidth, matroskaHeight, matroskaSound, config);
                }
                if (matroskaHeader == null) continue;
                client.packets.add(matroskaHeader);
                client.originUs = ptsUs;
            }
            // Packets older than this client's origin are dropped.
            if (ptsUs < client.originUs) continue;
            // Time in milliseconds since the origin. clusterTime only moves forward, so the offset
            // left in time is zero or negative; for example, clusterTime 500 and a packet at 480
            // ms give -20.
            long time = (ptsUs - client.originUs) / 1000;
            client.clusterTime = Math.max(time, client.clusterTime);
            time -= client.clusterTime;
            // The block offset is later cast to int and must fit a short, so late packets beyond
            // -32768 ms are dropped.
            if (time < Short.MIN_VALUE) continue;
            // Computed once per call and shared by every client.
            if (payload == null) payload = video ? Matroska.videoSample(packet) : packet;
            // Track 1 for video and 2 otherwise, with the key flag always set on non-video blocks.
            // A full queue closes the client, which ends its serve loop.
            if (!client.packets.offer(Matroska.cluster(client.clusterTime, (int) time, video ? 1 : 2,
                    !video || key, payload))) {
                client.close();
            }
        }
    }

    synchronized boolean playlistReady() {
        // Two finished segments are needed before a playlist is worth fetching.
        return segments.size() >= 2;
    }

    String playerUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    long lastDeliveryNanos() {
        return lastDelivery.get();
    }

    long lastPlayerDeliveryNanos() {
        return lastPlayerDelivery.get();
    }

    /**
     * start is in microseconds. A key group closes the open segment and opens a new one at start.
     */
    synchronized void publish(byte[] group, boolean key, long start) {
        if (closed) return;
        if (key) {
            if (segmentStart >= 0 && segment.size() > 0) {
                // For example, segmentStart 1000000 and start 3400000 give 2.4 s, which raises
                // targetDuration to at least 3 and dlnaTargetDuration to at least 2.
                double duration = (start - segmentStart) / 1000000.0;
                targetDuration = Math.max(targetDuration, (int) Math.ceil(duration));
                dlnaTargetDuration = Math.max(dlnaTargetDuration, (int) Math.round(duration));
                segments.addLast(new Segment(sequence++, duration, segment.toByteArray()));
                // Keeps at most the eight newest segments.
                if (segments.size() > 8) segments.removeFirst();
            }
            segmentStart = start;
            segment.reset();
            latestGroup.clear();
            groupBytes = 0;
        }
        // A segment may hold at most 4 MiB (4 << 20 bytes).
        if (segmentStart >= 0 && segment.size() + group.length <= 4 << 20) {
            segment.write(group, 0, group.length);
        } else {
            // On overflow, or with no segment open, the window is dropped and the sequence is
            // bumped past any partial segment, so a number is never reused for different data.
            if (segment.size() > 0) sequence++;
            segmentStart = -1;
            segment.reset();
            segments.clear();
        }
        // Groups are recorded only from a key frame on; once cleared mid-run, the list stays empty
        // until the next key frame.
        if (key || !latestGroup.isEmpty()) {
            groupBytes += group.length;
            // Limits the replay run to 2 MiB or 128 groups; past that a joining client must wait
            // for a key frame instead.
            if (groupBytes > 2 << 20 || latestGroup.size() >= 128) latestGroup.clear();
            else latestGroup.add(group);
        }
        for (Client client : clients) {
            // A client waiting for a key frame gets nothing until a key group arrives, and then
            // receives every group after it.
            if (client.streaming && (!client.waitForKeyFrame || key)) {
                client.waitForKeyFrame = false;
                if (!client.packets.offer(group)) client.close();
            }
        }
    }

    private void accept() {
        // close() shuts the server socket, which makes accept throw and ends this loop.
        while (!closed) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    // Only connections from the television address are kept, at most CLIENT_LIMIT
                    // at a time.
                    if (closed || !socket.getInetAddress().equals(television)
                            || clients.size() >= CLIENT_LIMIT) {
                        socket.close();
                        continue;
                    }
                    Client client = new Client(socket);
                    clients.add(client);
                    new Thread(client::serve, "DLNA player").start();
                }
            } catch (IOException error) {
                close();
                return;
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Client client : clients) {
            client.close();
        }
        latestGroup.clear();
        segments.clear();
        segment.reset();
    }

    private void browser(OutputStream output, String target, boolean head) throws IOException {
        // Requests under dlnaPrefix + "/" are stripped to the same routes, with the flag choosing
        // the prefixed playlist and the DLNA delivery timestamp.
        boolean dlna = target.startsWith(dlnaPrefix + "/");
        if (dlna) target = target.substring(dlnaPrefix.length());
        if (target.equals("/")) {
            send(output, "200 OK", "text/html; charset=utf-8", player, head);
        } else if (target.equals("/hls.js")) {
            send(output, "200 OK", "text/javascript", hlsScript, head);
        } else if (target.equals("/live.m3u8")) {
            send(output, "200 OK", "application/vnd.apple.mpegurl", playlist(dlna ? dlnaPrefix : ""), head);
        } else if (target.matches("/segment/[0-9]{1,14}\\.ts")) {
            // Skips the nine characters of "/segment/" and the ".ts" suffix, so "/segment/42.ts"
            // gives 42; the 14-digit limit keeps parseLong from overflowing.
            long number = Long.parseLong(target.substring(9, target.length() - 3));
            byte[] data = segment(number);
            // The gate is opened only for a GET that finds the segment.
            if (!head && data != null) gate.open();
            if (data != null) {
                send(output, "200 OK", "video/mp2t", data, head);
                if (!head) (dlna ? lastDelivery : lastPlayerDelivery).set(System.nanoTime());
            } else {
                send(output, "404 Not Found", "text/plain", new byte[0], head);
            }
        } else {
            send(output, "404 Not Found", "text/plain", new byte[0], head);
        }
    }

    /**
     * The browser playlist lists the whole window. The DLNA one starts at the newest segments
     * covering at least three target durations; with a target of 2 and 2.0 s segments, the
     * backward walk stops after three segments, reaching 6 s.
     */
    private synchronized byte[] playlist(String prefix) {
        boolean dlna = !prefix.isEmpty();
        int duration = dlna ? dlnaTargetDuration : targetDuration;
        long first = segments.isEmpty() ? sequence : segments.getFirst().number;
        if (dlna) {
            double available = 0;
            for (Iterator<Segment> i = segments.descendingIterator();
                    i.hasNext() && available < duration * 3L;) {
                Segment segment = i.next();
                first = segment.number;
                available += segment.duration;
            }
        }
        StringBuilder text = new StringBuilder();
        text.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-INDEPENDENT-SEGMENTS\n");
        text.append("#EXT-X-TARGETDURATION:").append(duration).append('\n');
        text.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (Segment segment : segments) {
            if (segment.number < first) continue;
            // Locale.US keeps the decimal point in EXTINF durations whatever the default locale
            // is.
            text.append(String.format(Locale.US, "#EXTINF:%.3f,\n%s/segment/%d.ts\n",
                    segment.duration, prefix, segment.number));
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private synchronized byte[] segment(long number) {
        for (Segment segment : segments) {
            if (segment.number == number) return segment.data;
        }
        return null;
    }

    /**
     * Every reply carries a Content-Length and closes the connection. A HEAD reply reports the
     * body's length but sends no body.
     */
    private static void send(OutputStream output, String status, String type,
                             byte[] body, boolean head) throws IOException {
        String header = "HTTP/1.1 " + status + "\r\nContent-Type: " + type
                + "\r\nConnection: close\r\n"
                + "Cache-Control: no-store\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n";
        output.write(header.getBytes(StandardCharsets.US_ASCII));
        if (!head) {
            output.write(body);
        }
        output.flush();
    }

    /**
     * LF ends a line and CR is dropped. End of stream, or 4096 bytes without LF, throws and ends
     * the connection.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (line.size() < 4096) {
            int value = input.read();
            if (value == -1) throw new IOException("Incomplete HTTP request");
            if (value == '\n') {
                return new String(line.toByteArray(), StandardCharsets.US_ASCII);
            }
            if (value != '\r') line.write(value);
        }
        throw new IOException("HTTP header too long");
    }

    /**
     * Called before media is served; an IOException from it ends that connection.
     */
    interface MediaGate {
        void open() throws IOException;
    }

    private static final class Segment {
        final long number;
        final double duration;
        final byte[] data;

        Segment(long number, double duration, byte[] data) {
            this.number = number;
            this.duration = duration;
            this.data = data;
        }
    }

    /**
     * Fields other than packets are read by producers under the LiveStream monitor. packets is the
     * thread-safe hand-off to this client's writer thread.
     */
    private final class Client {
        final Socket socket;
        /**
         * Holds 160 entries; a producer that finds it full closes the socket instead of blocking.
         */
        final ArrayBlockingQueue<byte[]> packets = new ArrayBlockingQueue<>(160);
        long clusterTime;
        /**
         * -1 means the Matroska header has not been queued yet.
         */
        long originUs = -1;
        boolean matroska;
        boolean streaming;
        boolean waitForKeyFrame;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                try (Socket socket = this.socket) {
                    // The 3.5 s timeout bounds how long a slow request can hold one of the four
                    // slots.
                    socket.setSoTimeout(3500);
                    socket.setSendBufferSize(96 * 1024);
                    OutputStream output = new BufferedOutputStream(socket.getOutputStream(), 32768);
                    InputStream input = new BufferedInputStream(socket.getInputStream());
                    String[] request = readLine(input).split(" ", 3);
                    // Headers are read and discarded, at most 63 of them.
                    for (int headers = 0; !readLine(input).isEmpty();) {
                        if (++headers >= 64) throw new IOException("Too many HTTP headers");
                    }
                    // A malformed request line or a method other than GET or HEAD gets a
                    // header-only 404.
                    if (request.length != 3 || (!"GET".equals(request[0]) && !"HEAD".equals(request[0]))) {
                        send(output, "404 Not Found", "text/plain", new byte[0], true);
                        return;
                    }
                    boolean realtime = REALTIME_PATH.equals(request[1]);
                    if ("GET".equals(request[0]) && (realtime || path.equals(request[1])
                            || matroskaWidth > 0 && request[1].equals(dlnaPrefix + ".mkv"))) {
                        // The gate is opened before any stream headers are written, so a failure
                        // here sends no response.
                        gate.open();
                    }
                    if (request[1].equals(dlnaPrefix + ".mkv") && matroskaWidth > 0) {
                        socket.setTcpNoDelay(true);
                        // No Content-Length is sent; the body ends when the connection closes.
                        output.write(("HTTP/1.1 200 OK\r\nContent-Type: video/x-matroska\r\n"
                                + "Connection: close\r\nCache-Control: no-store\r\n"
                                + "transferMode.dlna.org: Streaming\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII));
                        output.flush();
                        if ("HEAD".equals(request[0])) return;
                        // Set under the monitor so publishMatroska sees it; before this point the
                        // client is skipped and receives nothing.
                        synchronized (LiveStream.this) {
                            matroska = true;
                        }
                        while (!socket.isClosed()) {
                            // Four seconds with no packet ends the stream.
                            byte[] packet = packets.poll(4, TimeUnit.SECONDS);
                            if (packet == null) break;
                            output.write(packet);
                            output.flush();
                            lastDelivery.set(System.nanoTime());
                        }
                        return;
                    }
                    if (realtime || path.equals(request[1])) {
                        if (realtime) socket.setTcpNoDelay(true);
                        // The realtime path sends plain TS with a CORS header for the browser
                        // player; the random path sends DLNA streaming headers with the given
                        // features.
                        String mediaHeaders = realtime
                                ? "Content-Type: video/mp2t\r\nAccess-Control-Allow-Origin: *"
                                : "Content-Type: video/mpeg\r\n"
                                + "transferMode.dlna.org: Streaming\r\n"
                                + "realTimeInfo.dlna.org: DLNA.ORG_TLAG=*\r\n"
                                + "contentFeatures.dlna.org: " + features;
                        output.write(("HTTP/1.1 200 OK\r\n"
                                + mediaHeaders
                                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n"
                                + "Transfer-Encoding: chunked\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII));
                        output.flush();
                        if ("HEAD".equals(request[0])) return;
                        synchronized (LiveStream.this) {
                            // With no recorded run, the client waits for the next key frame.
                            // Otherwise it is seeded with the current run, preceded by the last
                            // whole segment when that run is still under 64 KiB and this is not
                            // the realtime path.
                            waitForKeyFrame = latestGroup.isEmpty();
                            Segment previous = segments.peekLast();
                            if (!realtime && !waitForKeyFrame && groupBytes < 65536
                                    && previous != null) {
                                packets.add(previous.data);
                            }
                            packets.addAll(latestGroup);
                            // Set inside the same lock as the seeding, so publish cannot slip a
                            // group in ahead of the replayed ones.
                            streaming = true;
                        }
                        while (!socket.isClosed()) {
                            byte[] packet = packets.poll(4, TimeUnit.SECONDS);
                            if (packet == null) {
                                // On a timeout the zero-length chunk ends the chunked body
                                // cleanly.
                                output.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                                output.flush();
                                return;
                            }
                            // Chunk size in hex, so a 188-byte packet is sent as "bc".
                            output.write(Integer.toHexString(packet.length).getBytes(StandardCharsets.US_ASCII));
                            output.write(new byte[]{'\r', '\n'});
                            output.write(packet);
                            output.write(new byte[]{'\r', '\n'});
                            output.flush();
                            (realtime ? lastPlayerDelivery : lastDelivery).set(System.nanoTime());
                        }
                    } else {
                        browser(output, request[1], "HEAD".equals(request[0]));
                    }
                }
            } catch (IOException ignored) {
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            } finally {
                synchronized (LiveStream.this) {
                    // Always runs, so a finished connection frees its slot under CLIENT_LIMIT.
                    clients.remove(this);
                }
            }
        }

        void close() {
            try {
                // Closing the socket makes a blocked write fail and stops the isClosed loops in
                // serve.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}

/*
 * Serves a live MPEG-TS stream over a small HTTP server, both as an HLS playlist of short segments
 * and alongside a web page and hls.js. A producer calls pushFrame with TS chunks. Each key frame
 * closes the segment being built and adds it to a sliding window of at most eight segments, and
 * every chunk is also offered to the queue of each connected client. Request handling reads header
 * lines with readHeaderLine and answers through respond and writeResponse, reading the segment
 * window under the server's monitor, the same lock that pushFrame and close hold. After close the
 * server's sockets are shut, buffered data is dropped and pushFrame ignores input.
 */
package app.cast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class HlsServer implements Closeable {
    public final ServiceTask handler;
    /**
     * Created unbound; the constructor binds it, and getBaseUrl reads its bound address and port.
     */
    public final ServerSocket serverSocket = new ServerSocket();
    public final InetAddress address;
    public final String mime;
    /**
     * A fresh random UUID for each server instance, so every server gets its own stream URLs;
     * streamPrefix is this path without the ".ts" suffix.
     */
    public final String streamPath = "/" + UUID.randomUUID() + ".ts";
    public final String streamPrefix;
    public final byte[] indexHtml;
    public final byte[] hlsJs;
    /**
     * Iterated by pushFrame and close, both of which hold the server's lock while doing so.
     */
    public final ArrayList<SocketSession> clients = new ArrayList<>();
    /**
     * Volatile so that a close on one thread is seen by the early return in pushFrame on another.
     */
    public volatile boolean closed;

    /**
     * MPEG-TS data of the segment being assembled.
     */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Start time of the open segment, or -1 when no segment is open.
     */
    public long segmentStart = -1;

    /**
     * Media sequence number given to the next finished segment.
     */
    public long sequence;

    /**
     * Finished segments listed in the M3U8 playlist, at most eight.
     */
    public final ArrayDeque<TimedSample> segments = new ArrayDeque<>();

    /**
     * Longest segment duration seen, rounded up. Target duration of the unprefixed playlist.
     */
    public int maxSegmentSeconds = 2;

    /**
     * Longest segment duration seen, rounded. Target duration of the prefixed playlist.
     */
    public int targetDuration = 1;

    /**
     * Chunks received since the last key frame.
     */
    public final ArrayList<byte[]> pendingChunks = new ArrayList<>();
    /**
     * Bytes counted into the pendingChunks run; reset to zero at every key frame.
     */
    public int frameBytes;
    
    /**
     * True once at least two segments are buffered.
     */
    public final boolean isReady() {
        synchronized (this) {
            return segments.size() >= 2;
        }
    }

    public final long getLastFetchNanos() { return lastFetch.get(); }
    public final String getMkvUrl() { return getBaseUrl() + streamPrefix + ".mkv"; }
    /**
     * Set to System.nanoTime() after a segment body is sent: this one for prefixed paths,
     * lastFetch for unprefixed ones; HEAD requests leave both unchanged.
     */
    public final AtomicLong lastPrefixedFetch = new AtomicLong();
    public final AtomicLong lastFetch = new AtomicLong();
    /**
     * Set to System.nanoTime() by every request that respond answers.
     */
    public final AtomicLong lastRequest = new AtomicLong();

    public final String getPlaylistUrl() { return getBaseUrl() + streamPrefix + "/live.m3u8"; }
    public final String getTsUrl() { return getBaseUrl() + streamPath; }
    /**
     * The direct stream is served from the start; this hands out its URL for the renderer.
     */
    public final String startDirectStream() { return getTsUrl(); }
    public final long lastRequestTime() { return lastRequest.get(); }

    public HlsServer(final Inet4Address ipv4, final InetAddress address, final String mime, final byte[] indexHtml, final byte[] hlsJs, final ServiceTask handler) throws IOException {
        this.handler = handler;
        this.address = address;
        this.mime = mime;
        // For example "/1b2c….ts" gives "/1b2c…", which getMkvUrl and getPlaylistUrl extend.
        streamPrefix = streamPath.substring(0, streamPath.length() - 3);
        this.indexHtml = indexHtml;
        this.hlsJs = hlsJs;
        try {
            serverSocket.setReuseAddress(true);
            // Binds only the given IPv4 address on fixed port 8588, with a backlog of four pending
            // connections.
            serverSocket.bind(new InetSocketAddress(ipv4, 8588), 4);
        } catch (final IOException e) {
            // Closes the socket on a failed bind so it does not stay open when the constructor
            // throws.
            serverSocket.close();
            throw e;
        }
        // The HTTP thread starts only after a successful bind, so it never runs on an unbound
        // socket.
        new Thread(new DlnaTaskRunner(1, this), "DLNA HTTP").start();
    }

    /**
     * Reads one header line byte by byte, ends it at LF and drops every CR, so "GET /
     * HTTP/1.1\r\n" yields "GET / HTTP/1.1"; end of stream throws instead of returning a partial
     * line.
     */
    public static String readHeaderLine(final BufferedInputStream input) throws IOException {
        final var header = new ByteArrayOutputStream();
        // The 4096 cap counts stored bytes only, so a line of more than 4096 non-CR bytes ends in
        // the too-long exception.
        while (header.size() < 4096) {
            final var b = input.read();
            if (b == -1) {
                throw new IOException("Incomplete HTTP request");
            } else if (b == 10) {
                return new String(header.toByteArray(), StandardCharsets.US_ASCII);
            } else if (b != 13) {
                header.write(b);
            }
        }
        throw new IOException("HTTP header too long");
    }

    /**
     * Serves the page, hls.js, the playlist and the segments. Paths under the stream prefix get CORS headers.
     */
    public static void respond(final HlsServer server, final BufferedOutputStream output, String path, final boolean headOnly) throws IOException {
        // "<prefix>/live.m3u8" becomes "/live.m3u8" with prefixed set, while a bare "<prefix>"
        // without the slash falls through to 404.
        server.lastRequest.set(System.nanoTime());
        final var prefixed = path.startsWith(server.streamPrefix + "/");
        if (prefixed) {
            path = path.substring(server.streamPrefix.length());
        }
        if (path.equals("/")) {
            writeResponse(output, "200 OK", "text/html; charset=utf-8", server.indexHtml, headOnly, false);
        } else if (path.equals("/hls.js")) {
            writeResponse(output, "200 OK", "text/javascript", server.hlsJs, headOnly, false);
        } else if (path.equals("/live.m3u8")) {
            final byte[] playlist;
            // The prefix is written into each segment URI, so clients on prefixed paths keep
            // requesting prefixed segments and keep getting CORS headers.
            String prefix = prefixed ? server.streamPrefix : "";
            synchronized (server) {
                    final var initialSegmentCount = 3;
                    // Unprefixed playlists advertise the ceiling-based maxSegmentSeconds and
                    // prefixed ones the rounded targetDuration.
                    final var target = prefix.isEmpty() ? server.maxSegmentSeconds : server.targetDuration;
                    var first = 0L;
                    // With no segments, the media sequence is the number the next finished segment
                    // will get, and the playlist lists no entries.
                    if (server.segments.isEmpty()) {
                        first = server.sequence;
                    } else {
                        first = server.segments.getFirst().number;
                    }
                    if (!prefix.isEmpty()) {
                        // start about three target durations before the newest segment
                        var lastSegmentSeconds = 0.;
                        final var backward = server.segments.descendingIterator();
                        // Example: target 2 and four 2-second segments with numbers 10 to 13:
                        // the walk takes 13 (2s), 12 (4s) and 11 (6s), then stops because 6 is not
                        // below 6, so first is 11.
                        while (backward.hasNext() && lastSegmentSeconds < initialSegmentCount * target) {
                            final var s = backward.next();
                            first = s.number;
                            lastSegmentSeconds += s.duration;
                        }
                    }

                    final var text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-INDEPENDENT-SEGMENTS\n");
                    text.append("#EXT-X-TARGETDURATION:").append(target).append('\n');
                    text.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
                    for (final var s : server.segments) {
                        // Skips segments older than the chosen starting point so the first listed
                        // entry matches EXT-X-MEDIA-SEQUENCE.
                        if (s.number < first) continue;
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale, as EXTINF requires.
                        text.append(String.format(Locale.US, "#EXTINF:%.3f,\n%s/segment/%d.ts\n", s.duration, prefix, s.number));
                    }

                playlist = text.toString().getBytes(StandardCharsets.US_ASCII);
            }
            writeResponse(output, "200 OK", "application/vnd.apple.mpegurl", playlist, headOnly, prefixed);
        } else if (path.matches("/segment/[0-9]{1,14}\\.ts")) {
            // Index 9 is the length of "/segment/", and the last three characters are ".ts".
            final var number = Long.parseLong(path.substring(9, path.length() - 3));
            byte[] stream = null;
            synchronized (server) {
                for (final var s : server.segments) {
                    if (s.number == number) {
                        stream = s.data;
                        break;
                    }
                }
            }
            // The handler runs only for a GET of a segment still in the window, before its body is
            // written.
            if (!headOnly && stream != null) {
                server.handler.execute();
            }
            if (stream != null) {
                writeResponse(output, "200 OK", "video/mp2t", stream, headOnly, prefixed);
                // The fetch time is stamped only after writeResponse returns without throwing.
                if (!headOnly) {
                    (prefixed ? server.lastPrefixedFetch : server.lastFetch).set(System.nanoTime());
                }
            } else {
                // Also reached for segments that have slid out of the eight-entry window or were
                // dropped by an oversized segment.
                writeResponse(output, "404 Not Found", "text/plain", new byte[0], headOnly, false);
            }
        } else {
            writeResponse(output, "404 Not Found", "text/plain", new byte[0], headOnly, false);
        }
    }

    /**
     * Writes one complete HTTP/1.1 response with Connection: close, so the client reads until the
     * body ends; CORS headers are added only when cors is true.
     */
    public static void writeResponse(final BufferedOutputStream output, final String status,
            final String mime, final byte[] data, final boolean headOnly, final boolean cors)
            throws IOException {
        // Content-Length is always data.length, so a HEAD reply reports the size a GET would
        // return.
        final String headers = "HTTP/1.1 " + status + "\r\nContent-Type: " + mime
                + "\r\nConnection: close" + (cors
                        ? "\r\nAccess-Control-Allow-Origin: *\r\n"
                        + "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n"
                        + "Access-Control-Allow-Headers: Range, Content-Type\r\n"
                        + "Access-Control-Allow-Private-Network: true"
                        : "")
                + "\r\nCache-Control: no-store\r\nContent-Length: " + data.length + "\r\n\r\n";
        output.write(headers.getBytes(StandardCharsets.US_ASCII));
        if (!headOnly) {
            output.write(data);
        }
        // Flushed here because the stream is buffered and the connection is not reused.
        output.flush();
    }

    /**
     * Uses the bound address and port, so it is only meaningful after the constructor's bind
     * succeeded.
     */
    public final String getBaseUrl() {
        return "http://" + serverSocket.getInetAddress().getHostAddress() + ":"
                + serverSocket.getLocalPort();
    }

    /**
     * Synchronized with pushFrame, so a frame is never half-applied while buffers are cleared;
     * socket close failures are ignored so every client socket gets closed.
     */
    @Override
    public final synchronized void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (final IOException ignored) {
        }
        for (var client : clients) {
            try {
                client.socket.close();
            } catch (final IOException ignored) {
            }
        }
        pendingChunks.clear();
        segments.clear();
        buffer.reset();
    }

    /**
     * Appends a chunk of the TS stream. A key frame closes the open segment and starts a new one.
     */
    public final synchronized void pushFrame(final byte[] chunk, final boolean keyFrame, final long endTime) {
        // Closed servers accept nothing, so the cleared buffers stay empty.
        if (closed) {
            return;
        } else if (keyFrame) {
            // A key frame with no open segment, or with an empty one, finishes nothing and only
            // starts a segment.
            if (segmentStart >= 0 && buffer.size() > 0) {
                // Close the finished segment and record its duration.
                final var duration = (endTime - segmentStart) / 1_000_000.;
                // Example: segmentStart 0 and endTime 2_400_000 give 2.4 seconds; ceil gives 3 for
                // maxSegmentSeconds and round gives 2 for targetDuration; both only ever grow.
                maxSegmentSeconds = Math.max(maxSegmentSeconds, (int) Math.ceil(duration));
                targetDuration = Math.max(targetDuration, (int) Math.round(duration));
                // Each finished segment takes the current sequence number, which is then
                // incremented for the next one.
                segments.addLast(new TimedSample(sequence++, duration, buffer.toByteArray()));

                // Keep a sliding window of eight segments.
                if (segments.size() > 8) {
                    segments.removeFirst();
                }
            }
            // The key frame's own chunk becomes the first data of the new segment, written below.
            segmentStart = endTime;
            buffer.reset();
            pendingChunks.clear();
            frameBytes = 0;
        }

        if (segmentStart < 0 || buffer.size() + chunk.length > 4194304) {
            // No open segment or the segment grew too large: drop the buffered data and the playlist.
            if (buffer.size() > 0) {
                // skip the sequence number of the dropped segment
                sequence += 1;
            }
            // With segmentStart at -1, every later chunk is dropped the same way until the next key
            // frame opens a segment.
            segmentStart = -1;
            buffer.reset();
            // Clearing the window empties the playlist, and isReady stays false until two new
            // segments finish.
            segments.clear();
        } else {
            buffer.write(chunk, 0, chunk.length);
        }
        // Runs start at a key frame; once cleared, non-key chunks are no longer added, because the
        // list is empty, until the next key frame.
        if (keyFrame || !pendingChunks.isEmpty()) {
            frameBytes += chunk.length;
            // The run is abandoned once it passes 2 MiB (2097152 bytes) or holds 128 chunks.
            if (frameBytes > 2097152 || pendingChunks.size() >= 128) {
                pendingChunks.clear();
            } else {
                pendingChunks.add(chunk);
            }
        }

        // A client with `awaitingKeyFrame` set gets nothing until the next key frame.
        for (var client : clients) {
            if (!client.connected) {
                continue;
            } else if (!client.awaitingKeyFrame || keyFrame) {
                client.awaitingKeyFrame = false;
                // A client whose queue is full has its socket closed instead of blocking the
                // producer.
                if (!client.queue.offer(chunk)) {
                    try {
                        client.socket.close();
                    } catch (final IOException ignored) {
                    }
                }
            }
        }
    }
}

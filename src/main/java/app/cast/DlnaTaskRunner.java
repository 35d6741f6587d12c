/*
 * Runs one of several background jobs chosen by kind: dismissing a dialog, accepting connections
 * for an HlsServer, serving one accepted HTTP connection, or restarting discovery on the main
 * activity. The accept job (kind 1) wraps each admitted socket in a SocketSession, registers it in
 * the server's client list and starts a kind 2 runner on it. That runner answers a single request
 * and streams queued chunks for the two stream paths. When it ends, it removes its session from
 * the list. Both jobs lock the server object whenever they touch its client list.
 */
package app.cast;

import android.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import local.quest.tvcast.MainActivity;

public final class DlnaTaskRunner implements Runnable {
    public final int kind;
    public final Object target;

    public DlnaTaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                AlertDialog dialog = (AlertDialog) target;
                if (dialog.isShowing()) dialog.dismiss();
                break;
            case 1: {
                HlsServer server = (HlsServer) target;
                while (!server.closed) {
                    try {
                        Socket socket = server.serverSocket.accept();
                        synchronized (server) {
                            // A socket is admitted only if it comes from the server's configured
                            // address and fewer than four clients are registered. A closed server
                            // also refuses late arrivals. The check and the add share one lock
                            // with the session cleanup, so the count stays exact.
                            if (server.closed || !socket.getInetAddress().equals(server.address) ||
                                    server.clients.size() >= 4) {
                                socket.close();
                                continue;
                            }
                            SocketSession session = new SocketSession(server, socket);
                            server.clients.add(session);
                            new Thread(new DlnaTaskRunner(2, session), "DLNA player").start();
                        }
                    } catch (IOException ignored) {
                        // Any accept failure, including the server socket being closed while
                        // blocked here, shuts the server and ends this loop.
                        server.close();
                        return;
                    }
                }
                break;
            }
            case 2:
                serveConnection();
                break;
            default:
                MainActivity activity = (MainActivity) target;
                activity.startDiscovery(true);
                break;
        }
    }

    private void serveConnection() { SocketSession sessionData = (SocketSession) target; try (Socket socket = sessionData.socket) {
            // The 3.5 s timeout bounds reads of the request, so a client that stalls mid-header
            // throws and frees its slot.
            socket.setSoTimeout(3500);
            socket.setSendBufferSize(98304);
            BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream(), 32768);
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            String method, file;
            {
                // The request line splits into method, path and version. More than 64 header lines
                // abort the connection with an IOException.
                String[] parts = HlsServer.readHeaderLine(input).split(" ", 3);
                // skip the remaining request headers
                for (int headers = 0; !HlsServer.readHeaderLine(input).isEmpty(); ) if (++headers >= 64) throw new IOException("Too many HTTP headers");
                // A CORS preflight for a path under streamPrefix gets an empty 204. Any malformed
                // line, or a method other than GET or HEAD, gets an empty 404.
                if (parts.length == 3 && "OPTIONS".equals(parts[0]) && parts[1].startsWith(sessionData.owner.streamPrefix + "/")) { HlsServer.writeResponse(output, "204 No Content", "text/plain", new byte[0], true, true); return; }
                if (parts.length != 3 || !"GET".equals(parts[0]) && !"HEAD".equals(parts[0])) { HlsServer.writeResponse(output, "404 Not Found", "text/plain", new byte[0], true, false); return; }
                method = parts[0];
                file = parts[1];
            }
            boolean realtime = "/realtime.ts".equals(file);
            // Only a GET on the realtime or stream path notifies the handler; HEAD probes do not.
            if ("GET".equals(method) && (realtime || sessionData.owner.streamPath.equals(file))) sessionData.owner.handler.execute();
            // Every other path, HEAD included, is handed to HlsServer.respond, which writes the
            // whole reply.
            if (!realtime && !sessionData.owner.streamPath.equals(file)) { HlsServer.respond(sessionData.owner, output, file, "HEAD".equals(method)); return; }
            if (realtime) socket.setTcpNoDelay(true);
            // Realtime is sent as plain MPEG-TS with a CORS header, and the stream path with DLNA
            // streaming headers plus the server's label. Both use chunked encoding because the
            // length is unknown.
            String response = "HTTP/1.1 200 OK\r\n" + (realtime ? "Content-Type: video/mp2t\r\nAccess-Control-Allow-Origin: *" : "Content-Type: video/mpeg\r\ntransferMode.dlna.org: Streaming\r\nrealTimeInfo.dlna.org: DLNA.ORG_TLAG=*\r\ncontentFeatures.dlna.org: " + sessionData.owner.mime) + "\r\nCache-Control: no-cache\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n";
            output.write(response.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            if ("HEAD".equals(method)) return;
            synchronized (sessionData.owner) {
                // awaitingKeyFrame is true only when no chunks are pending. On the stream path
                // with pending chunks and frameBytes under 65536, the newest segment's data is
                // queued first. All pending chunks follow in order, and only then is the session
                // marked connected.
                sessionData.awaitingKeyFrame = sessionData.owner.pendingChunks.isEmpty();
                TimedSample newest = sessionData.owner.segments.peekLast();
                if (!realtime && !sessionData.awaitingKeyFrame && sessionData.owner.frameBytes < 65536 && newest != null) sessionData.queue.add(newest.data);
                sessionData.queue.addAll(sessionData.owner.pendingChunks);
                sessionData.connected = true;
            }
            // chunked transfer; a 4 s gap without data ends the stream
            while (!socket.isClosed()) {
                // Example: a 4096-byte chunk goes out as "1000\r\n", the bytes, then CRLF. If
                // nothing arrives within 4 s, the zero-length terminator ends the response.
                byte[] chunk = sessionData.queue.poll(4L, TimeUnit.SECONDS);
                if (chunk == null) {
                    output.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    output.flush();
                    break;
                }
                output.write((Integer.toHexString(chunk.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                output.write(chunk);
                output.write('\r');
                output.write('\n');
                // After each flushed chunk, System.nanoTime is stored in lastFetch for realtime or
                // in lastPrefixedFetch otherwise.
                output.flush();
                (realtime ? sessionData.owner.lastFetch : sessionData.owner.lastPrefixedFetch).set(System.nanoTime());
            }
        } catch (
                IOException ignored) {
        } catch (
                InterruptedException ignored) {
            // Restores the interrupt flag; the finally block then removes the session so the
            // accept loop can admit another client.
            Thread.currentThread().interrupt();
        } finally { synchronized (sessionData.owner) { sessionData.owner.clients.remove(sessionData); }
        } }
}

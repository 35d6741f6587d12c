/*
 * Per-connection state for HlsServer: its socket, the owning server, two flags and a bounded
 * queue.
 */
package app.cast;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

/** Holds a socket, its owner and a queue of pending items. */
public final class SocketSession {
  public boolean connected;
  public boolean awaitingKeyFrame;
  /** Server owning this session. */
  public final HlsServer owner;
  /** Pending items, at most 160. */
  public final ArrayBlockingQueue<byte[]> queue;
  /** Connected socket. */
  public final Socket socket;

  public SocketSession(HlsServer owner, Socket socket) {
    this.owner = owner;
    // put blocks and offer fails once 160 items are pending.
    queue = new ArrayBlockingQueue<>(160);
    this.socket = socket;
  }
}

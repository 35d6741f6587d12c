/*
 * Binds the native entry points for global settings and session creation. The static block loads
 * the runtime support first and then runs native initialization, so any class that calls touch()
 * gets both done before it makes its own native calls.
 */
package daltevel;

import go.Seq;

public abstract class Daltevel {
  static {
    Seq.touch();
    _init();
  }

  private Daltevel() {} // uninstantiable

  // touch is called from other bound packages to initialize this package
  public static void touch() {}

  private static native void _init();

  public static native void setAirPlay1Mode(boolean v);

  public static native void setCredentialsPath(String path) throws Exception;

  public static native Session newSession(EventHandler h);

  /**
   * Wraps an event handler that lives on the native side under its reference number, so Java
   * callers reach it through these native methods.
   */
  private static final class proxyEventHandler implements Seq.Proxy, EventHandler {
    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    proxyEventHandler(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void onDeviceFound(String name);
    public native void onPinRequired();
    public native void onConnected();
    public native void onDisconnected(String reason);
    public native void onError(String message);
    public native void onLog(String message);
  }
}

/*
 * Holds a streaming session on the native side, reached through refnum. Discovery, connection, pin
 * entry, video sending and audio sending all go straight to native methods, and the handler given
 * at creation is passed to the native side together with the session.
 */
package daltevel;

import go.Seq;

import java.util.Arrays;

public final class Session implements Seq.Proxy {
    static {
        Daltevel.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Creates the native session with the given handler and registers the handle it returns.
     */
    public Session(EventHandler h) {
        this.refnum = __NewSession(h);
        Seq.trackGoRef(refnum, this);
    }

    Session(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSession(EventHandler h);

    public native void discover(long seconds);

    public native void connect(String host, long port, long videoPort, long eventPort, long controlPort, boolean width2560, boolean mirror4k);

    public native void submitPin(String pin);

    public native void disconnect();

    public native boolean usesHEVC();

    public native long streamWidth();

    public native long streamHeight();

    public native void sendFrame(byte[] b, boolean h);

    public native void sendHEVC(byte[] s, byte[] d, boolean h) throws Exception;

    public native void setAirPlay1FrameSize(long w, long h);

    public native boolean hasAudio();

    public native void sendAudio(byte[] b);

    /**
     * No fields are compared, so any two Session instances are equal, and the constant hashCode
     * keeps that consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        Session that = (Session) o;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        // Always yields "Session{}".
        return b.append("}").toString();
    }
}

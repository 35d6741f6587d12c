/*
 * Wraps a native session that is held by reference number. Each constructor registers refnum with
 * Seq, which ties the native object to this proxy, and incRefnum adds a reference whenever the
 * proxy crosses the binding again. The static block calls Beam.touch, so native initialisation has
 * already run before any native method here is called.
 */
package beam;

import go.Seq;

import java.util.Arrays;

public final class Session implements Seq.Proxy {

	static { Beam.touch(); }

	private final int refnum;

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	public Session(String hostname, Listener listener) {
		// The native call creates the session and returns its reference number, which is
		// registered before the proxy is used.
		this.refnum = __NewSession(hostname, listener);
		Seq.trackGoRef(this.refnum, this);
	}

	private static native int __NewSession(String hostname, Listener listener);

	/**
	 * Wraps an existing native reference instead of creating a new session.
	 */
	public Session(int refnum) { Seq.trackGoRef(this.refnum = refnum, this); }

	public native void pairOnly(String pin, long countdown);

	public native void connect(String fingerprint, long bitrate, long padding, long interval, long period, boolean intact, boolean optimized);

	public native void sendHEVC(byte[] data, byte[] cursor, boolean intact);
	public native void sendVideo(byte[] data, byte[] cursor, boolean intact);
	public native void sendAudioAt(byte[] data, long t, long b);
	public native boolean hasAudio();
	public native boolean usesHEVC();
	public native void disconnect();

	public native void playLive(String content, long pointer, String view);

	public native void submitPin(String pin);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Session)) {
			return false;
		}
		Session that = (Session)o;
		return true;
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Session").append("{");
		return b.append("}").toString();
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}
}

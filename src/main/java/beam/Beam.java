/*
 * Loads the native side before any binding is used: the static block touches Seq and then runs
 * _init. touch is an empty call that other classes make only to force this class to initialise.
 * newSession and proxyListener connect Java listeners with native sessions.
 */
package beam;

import go.Seq;

public abstract class Beam {

	static {
		Seq.touch();
		_init();
	}

	private Beam() {} // uninstantiable

	private static native void _init();

	public static void touch() {}

	public static native Session newSession(String hostname, Listener listener);

	// Go-side Listener handed to Java; the native code binds to this nested class.
	static final class proxyListener implements Seq.Proxy, Listener {
		private final int refnum;

		@Override public final native void failed(String msg);

		@Override public final native void note(String msg);

		@Override public final native void pinRequired();

		@Override public final native void ready();

		public proxyListener(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}

		/**
		 * Adds a native-side reference each time this proxy is passed back across the binding.
		 */
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
	}
}

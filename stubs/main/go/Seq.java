/*
 * Stand-in for gomobile's runtime support class go.Seq, which cannot be had here: it keeps the
 * Java proxies of native objects by reference number and loads nothing. The native calls of the
 * bound packages (beam, daltevel) are answered by the Robolectric shadows in stubs/test.
 */
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Seq {
	private static final Map<Integer, Proxy> refs = new ConcurrentHashMap<>();

	private Seq() {}

	// A Java object that stands for a native one under a reference number.
	public interface Proxy {
		int incRefnum();
	}

	public static void touch() {}

	public static void trackGoRef(int refnum, Proxy proxy) {
		refs.put(refnum, proxy);
	}

	public static void incGoRef(int refnum, Proxy proxy) {
		refs.putIfAbsent(refnum, proxy);
	}
}

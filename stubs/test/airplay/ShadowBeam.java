/*
 * Stand-in for the native AirPlay sender library behind beam.Beam, which cannot be had: a
 * Robolectric shadow whose newSession makes a beam.Session that ShadowSession stands in for.
 */
package airplay;

import beam.Beam;
import beam.Listener;
import beam.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Beam.class)
public class ShadowBeam {
    /** The first argument is the directory where pairing keys are kept. */
    @Implementation
    protected static Session newSession(String store, Listener listener) {
        return new Session(store, listener);
    }
}

/*
 * Bridges an NSD resolve callback to a thread waiting on a latch. The result goes into a shared
 * one-element array. Both outcomes count the latch down, so the waiter always wakes.
 */
package app.cast;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.concurrent.CountDownLatch;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    /**
     * An out slot of length one. Element 0 is only written on success, so after a failure it still
     * holds whatever the caller put there.
     */
    public final NsdServiceInfo[] resolved;
    public final CountDownLatch latch;

    public ServiceResolveListener(NsdServiceInfo[] resolved, CountDownLatch latch) {
        this.resolved = resolved;
        this.latch = latch;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
        latch.countDown();
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo info) {
        resolved[0] = info;
        latch.countDown();
    }
}

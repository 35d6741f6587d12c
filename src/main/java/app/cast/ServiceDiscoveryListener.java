/*
 * Feeds NSD discovery results into a shared blocking queue. Found services are offered and lost
 * services are removed, so a consumer taking from the queue sees what is currently known. Start
 * and stop failures are ignored, which means a consumer gets no signal from them and sees only an
 * empty queue.
 */
package app.cast;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.concurrent.LinkedBlockingQueue;

public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final LinkedBlockingQueue services;

    public ServiceDiscoveryListener(LinkedBlockingQueue services) {
        this.services = services;
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        // offer on an unbounded LinkedBlockingQueue does not block, so the NSD callback thread
        // never stalls here.
        services.offer(info);
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        // remove drops the first element that equals the lost info, if there is one.
        services.remove(info);
    }
}

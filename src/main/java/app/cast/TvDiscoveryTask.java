/*
 * Looks for TVs on a background thread while holding a Wi-Fi multicast lock, then posts the result
 * to the activity's handler as a TvListUpdater. The request id is passed along so that
 * TvListUpdater can ignore results from a discovery that is no longer the current one.
 */
package app.cast;

import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class TvDiscoveryTask implements Runnable {
    public final MainActivity activity;
    public final int discoveryMode;
    public final int requestId;
    public TvDiscoveryTask(final MainActivity activity, final int discoveryMode, final int requestId) {
        this.activity = activity;
        this.discoveryMode = discoveryMode;
        this.requestId = requestId;
    }
    public void run() {
        final var app = activity;
        ArrayList<Intent> devices = new ArrayList<>();
        var error = app.getString(R.string.no_tvs);
        final var wifi = app.getApplicationContext().getSystemService(WifiManager.class);
        final var lock = wifi.createMulticastLock("Quest TV discovery");
        // Any exception during acquiring or discovery keeps the device list empty and switches the
        // message to the Wi-Fi failure text.
        try {
            lock.acquire();
            devices = CastUtil.discoverDevices(app, discoveryMode);
        } catch (final Exception e) {
            error = app.getString(R.string.wifi_failed);
        } finally {
            // Checked before release so that a failed acquire does not lead to releasing a lock
            // that is not held.
            if (lock.isHeld()) {
                lock.release();
            }
        }
        app.handler.post(new TvListUpdater(app, requestId, devices, error));
    }
}

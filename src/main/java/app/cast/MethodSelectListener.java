/*
 * Maps a picked dialog row to a route mode through methodValues, saves it as "method" and starts a
 * fresh discovery.
 */
package app.cast;

import java.util.Collections;
import java.util.function.IntConsumer;

import local.quest.tvcast.MainActivity;

public final class MethodSelectListener implements IntConsumer {
    public final MainActivity activity;
    public final int[] methodValues;

    public MethodSelectListener(final MainActivity activity, final int[] methodValues) {
        this.activity = activity;
        this.methodValues = methodValues;
    }

    public void accept(final int which) {
        final var app = activity;
        app.routeMode = methodValues[which];
        app.prefs.edit().putInt("method", app.routeMode).apply();
        // The old list and selection are reset, and the discovering flag cleared, before discovery
        // restarts with the new mode.
        app.devices = Collections.emptyList();
        app.selectedDevice = 0;
        app.discovering = false;
        app.startDiscovery(false);
    }
}

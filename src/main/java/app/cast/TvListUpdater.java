/*
 * Applies a finished discovery to the activity on the UI thread and restores the previously saved
 * TV choice.
 */
package app.cast;

import android.content.Intent;

import java.util.ArrayList;

import local.quest.tvcast.MainActivity;

public final class TvListUpdater implements Runnable {
    public final String error;
    public final MainActivity activity;
    public final ArrayList<Intent> devices;
    public final int requestId;
    public TvListUpdater(final MainActivity activity, final int requestId, final ArrayList<Intent> devices, final String error) {
        this.activity = activity;
        this.requestId = requestId;
        this.devices = devices;
        this.error = error;
    }
    public void run() {
        final var app = activity;
        // Results from a superseded request, or for a destroyed activity, are dropped without
        // touching the state.
        if (requestId != app.discoveryId || app.isDestroyed()) return;
        app.discovering = false;
        app.devices = devices;
        app.selectedDevice = 0;
        final var saved = app.prefs.getString("tv", "");
        // The first device whose route label equals the saved "tv" value is selected; with no
        // match, selection stays at 0.
        for (var i = 0; i < devices.size(); i++) {
            if (app.routeLabel(devices.get(i)).equals(saved)) {
                app.selectedDevice = i;
                break;
            }
        }
        // Show the error only when no TV was found and no manual address is set.
        app.statusDetail = devices.isEmpty() && !app.hasManualAddress() ? error : "";
        app.refreshUi();
    }
}

/*
 * Handles a pick in the TV list, where currentIndex is the position of an extra item after the
 * devices.
 */
package app.cast;

import java.util.function.IntConsumer;

import local.quest.tvcast.MainActivity;

public final class TvSelectListener implements IntConsumer {
    public final MainActivity activity;
    public final int currentIndex;

    public TvSelectListener(final MainActivity activity, final int currentIndex) {
        this.activity = activity;
        this.currentIndex = currentIndex;
    }

    public void accept(final int which) {
        final var app = activity;
        final var currentItem = currentIndex;
        // Picking the item at currentIndex restarts discovery; items after it open the settings
        // with focus on the IP field, and earlier items select that device.
        if (which == currentItem) {
            app.startDiscovery(false);
        } else if (which > currentItem) {
            app.setSettingsVisible(true);
            app.ipInput.requestFocus();
        } else {
            app.selectedDevice = which;
            var editor = app.prefs.edit()
                    .putString("tv", app.routeLabel(app.devices.get(which)));
            // In route mode 1, a chosen device replaces any manual address, so both the field and
            // the saved "browserIp" are cleared.
            if (app.routeMode == 1) {
                app.ipInput.setText("");
                editor.remove("browserIp");
            }
            editor.apply();
            app.refreshUi();
        }
    }
}

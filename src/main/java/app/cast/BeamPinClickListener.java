/*
 * Opens the pairing dialog for the selected TV, but only when no discovery or pending intent is in
 * progress, CastService is not running, and the selected device carries a "host" extra.
 */
package app.cast;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import local.quest.tvcast.CastService;
import local.quest.tvcast.MainActivity;

public final class BeamPinClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean useRussian;

    public BeamPinClickListener(final MainActivity activity, final boolean useRussian) {
        this.activity = activity;
        this.useRussian = useRussian;
    }

    public void onClick(final View view) {
        final var app = activity;
        final var russian = useRussian;
            Intent beamDevice = null;
            // The empty branch leaves beamDevice null, so these states show the toast below.
            if (app.discovering || app.pendingIntent != null || CastService.sessionActive) {
                // Pairing is not offered in these states.
            } else if (!app.devices.isEmpty()) {
                final var selected = app.devices.get(app.selectedDevice);
                if (selected.hasExtra("host")) beamDevice = selected;
            }
            if (beamDevice == null) {
                Toast.makeText(app, russian
                        ? "Сначала выберите телевизор AirPlay"
                        : "Select an AirPlay TV first",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The fragment tag prevents stacking a second pairing dialog on repeated clicks.
            if (app.getFragmentManager().findFragmentByTag("beam3-pin") != null) return;
            final var dialog = new PairingDialog();
            // The device's extras become the dialog's arguments.
            dialog.setArguments(beamDevice.getExtras());
            dialog.show(app.getFragmentManager(), "beam3-pin");
    }
}

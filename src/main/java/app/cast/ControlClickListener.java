/*
 * Dispatches the main screen's buttons by the action code fixed at construction: notices, opening
 * and closing settings, quality and method pickers, route picker, PIN submission, starting or
 * stopping a cast, and a rescan by default.
 */
package app.cast;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.view.View;

import java.util.ArrayList;

import local.quest.tvcast.CastService;
import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class ControlClickListener implements View.OnClickListener {

	public final int action;
	public final MainActivity activity;

	@Override public final void onClick(View v) {
		switch (action) {
		case 0:
			new LicenseDialogFragment().show(activity.getFragmentManager(), "notices");
			break;
		case 1:
			activity.setSettingsVisible(true);
			break;
		case 2:
			MainActivity a = activity;
			ArrayList<String> qualityOptions = new ArrayList<>();
			// An AirPlay route offers five quality presets; other routes offer three.
			for (int i = 0, n = a.isAirPlayRoute() ? 5 : 3; i < n; i++) qualityOptions.add(a.resolutionLabel(i));
			a.showPicker(a.getString(R.string.quality), qualityOptions, a.effectivePreset(), new PresetSelectListener(a));
			break;
		case 3:
			MainActivity.showRoutePicker(activity);
			break;
		case 4:
			MainActivity b = activity;
			String pin = b.pinInput.getText().toString().trim();
			BeamVideoSender s = CastService.activeBeam;
			if (s != null && !pin.isEmpty()) {
				// The PIN is sent only while the sender waits for one and has no error. pinPending
				// is cleared first, so a repeated tap cannot resend it. The input is cleared
				// either way.
				if (s.pinPending && s.errorMessage == null) {
					if (!pin.trim().isEmpty()) {
						s.pinPending = false;
						s.session.submitPin(pin);
					}
				}
				b.pinInput.setText("");
				b.refreshUi();
			}
			break;
		case 5:
			MainActivity c = activity;
			if (CastService.sessionActive) {
				c.startService(new Intent(c, CastService.class).setAction("local.quest.tvcast.STOP"));
			} else if (c.pendingIntent == null && !c.discovering) {
				Intent t;
				if (c.hasManualAddress()) {
					String host = c.ipInput.getText().toString().trim();
					t = new Intent(c, CastService.class).putExtra("browserIp", host).putExtra("name", host);
				} else if (c.devices.isEmpty()) {
					c.startDiscovery(false); // nothing found yet: start a scan
					break;
				} else {
					// The chosen device's intent is used as the target, and its route label is
					// saved under "tv".
					t = c.devices.get(c.selectedDevice);
					c.prefs.edit().putString("tv", c.routeLabel(t)).apply();
				}
				int preset = c.effectivePreset();
				// Copies the target and adds the capture settings; for example, preset 3 or higher
				// asks for 60 fps, and direct is false only for route mode 1.
				c.pendingIntent = new Intent(t)
					.putExtra("height", MainActivity.RESOLUTIONS[preset])
					.putExtra("fps", preset >= 3 ? 60 : 30).putExtra("sound", c.audioSwitch.isChecked())
					.putExtra("direct", c.routeMode != 1);
				CastService.statusText = "";
				CastService.statusCode = 0;
				c.statusDetail = "";
				c.refreshUi();
				// With sound on, RECORD_AUDIO is requested first with code 11; otherwise screen
				// capture consent is requested with code 10.
				if (c.audioSwitch.isChecked()
						&& c.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
							!= PackageManager.PERMISSION_GRANTED) {
					c.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 11);
				} else {
					c.startActivityForResult(c.getSystemService(MediaProjectionManager.class)
						.createScreenCaptureIntent(), 10);
				}
			}
			break;
		case 6:
			activity.setSettingsVisible(false);
			break;
		case 7:
			MainActivity d = activity;
			// Routes are listed in this order, and the current one is preselected by its position;
			// for example, route mode 4 appears first, at index 0.
			int[] order = { 4, 0, 3, 2, 1 };
			ArrayList<String> names = new ArrayList<>();
			for (int i : order) names.add(d.routeNames[i]);
			d.showPicker(d.getString(R.string.method), names, names.indexOf(d.routeNames[d.routeMode]),
				new MethodSelectListener(d, order));
			break;
		default:
			activity.startDiscovery(false);
		}
	}

	public ControlClickListener(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
}

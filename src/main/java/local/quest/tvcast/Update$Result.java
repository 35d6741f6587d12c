/*
 * Handles the installer's status broadcast for a pending update session. It acts only when the
 * action matches and the session id equals the one stored under "session". A pending user action
 * opens the confirmation screen and keeps the session. Every other outcome clears the stored
 * session, and anything but success also clears "target" and shows a canceled or failed toast.
 */
package local.quest.tvcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import local.quest.tvcast.pro.R;

import app.cast.UpdateFragment;

@SuppressWarnings("deprecation")
public final class Update$Result extends BroadcastReceiver {

	@Override public final void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("vrbeam.updates", Context.MODE_PRIVATE);
		int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
		// Negative ids are rejected first, so a missing extra can never match an empty preference
		// value of -1.
		if (!"vrbeam.updates".equals(intent.getAction()) || session < 0 || prefs.getInt("session", -1) != session) {
			return;
		}
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent action = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (action != null && !CastService.sessionActive) {
				try {
					context.startActivity(action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					return; // keep the session until a terminal status arrives
				} catch (RuntimeException ignored) {
					// fall through to abandoning the session below
				}
			}
			// the confirmation could not be shown; abandon the pending session
			try {
				context.getPackageManager().getPackageInstaller().abandonSession(session);
			} catch (RuntimeException ignored) {
			}
		}
		// Also reached when the confirmation could not be shown. The status is then still
		// STATUS_PENDING_USER_ACTION, which is not success, so the failed toast follows.
		prefs.edit().remove("session").apply();
		if (status != PackageInstaller.STATUS_SUCCESS) {
			prefs.edit().remove("target").apply();
			// an aborted install reads as canceled, anything else as failed
			UpdateFragment.showToast(context, context.getString(
				status == PackageInstaller.STATUS_FAILURE_ABORTED ? R.string.update_canceled : R.string.update_failed));
		}
	}
}

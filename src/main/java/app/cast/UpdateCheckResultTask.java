/*
 * Runs on the UI thread after an update check. It clears the fragment's checking flag and updates
 * the button text. When prompts are allowed, it either toasts the result of a manual check or
 * offers the newer version in a dialog whose download button goes on to
 * InstallPermissionClickListener.
 */
package app.cast;

import android.app.Activity;
import android.app.AlertDialog;

import local.quest.tvcast.CastService;
import local.quest.tvcast.pro.R;

// Applies the result of an update check to the update button and offers the download.
public final class UpdateCheckResultTask implements Runnable {

	public final Activity activity;
	public final UpdateInfo info;
	public final boolean userInitiated;

	@Override public final void run() {
		// Cleared before any early return, so a new check can start even when the fragment is
		// gone.
		fragment.checking = false;
		if (!fragment.isAdded() || activity.isDestroyed()) {
			return;
		}
		fragment.updateButton.setEnabled(true);
		// Newer only when a result arrived and its versionCode exceeds targetCode; a null result
		// is reported as offline.
		var newer = info != null && info.versionCode > fragment.targetCode;
		fragment.updateButton.setText(newer ? fragment.getString(R.string.update_available, info.version)
			: fragment.getString(R.string.update_check) + "  ·  " + fragment.versionName);
		// no prompts while casting or when the UI cannot be shown
		if (!fragment.canShowUi() || CastService.sessionActive) {
			return;
		}
		if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
			return; // don't stack a second dialog on an open one
		}
		if (info != null) {
			// The check time is stored only for a result that arrived and got past the guards
			// above.
			fragment.prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
		}
		if (!newer) {
			if (userInitiated) {
				UpdateFragment.showToast(activity, info == null ? fragment.getString(R.string.update_offline)
					: fragment.getString(R.string.update_latest, fragment.versionName));
			}
			return;
		}
		// Size in megabytes with one decimal in the user's locale; for example, 12345678 bytes
		// gives 12.3.
		String mb = String.format(activity.getResources().getConfiguration().getLocales().get(0),
			"%.1f", info.size / 1e6);
		// Stored in progressDialog so the open-dialog guard skips later prompts while this one
		// shows.
		fragment.progressDialog = new AlertDialog.Builder(activity)
			.setTitle(fragment.getString(R.string.update_available, info.version))
			.setMessage(fragment.getString(R.string.update_offer, fragment.versionName, mb))
			.setNegativeButton(R.string.update_later, null)
			.setPositiveButton(R.string.update_download, new InstallPermissionClickListener(fragment, info)).show();
	}

	public UpdateCheckResultTask(UpdateFragment updateFragment, Activity act, UpdateInfo ui, boolean userInitiated) {
		this.fragment = updateFragment;
		this.activity = act;
		this.info = ui;
		this.userInitiated = userInitiated;
	}

	public final UpdateFragment fragment;
}

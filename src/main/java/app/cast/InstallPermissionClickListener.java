/*
 * Handles the confirm click on an update prompt. It does nothing if the fragment cannot show UI.
 * It refuses with a toast while CastService.sessionActive is set. If the app may not install packages, it
 * first asks to open settings, and that dialog's settings button leads to
 * UnknownSourcesSettingsListener. Otherwise it starts the download of the chosen update straight
 * away.
 */
package app.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import local.quest.tvcast.CastService;
import local.quest.tvcast.pro.R;

public final class InstallPermissionClickListener implements DialogInterface.OnClickListener {
    public final UpdateFragment fragment;
    public final UpdateInfo update;

    public InstallPermissionClickListener(UpdateFragment fragment, UpdateInfo update) {
        this.fragment = fragment;
        this.update = update;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateFragment fragment = this.fragment;
        UpdateInfo update = this.update;
        if (!fragment.canShowUi())
            return;
        Activity activity = fragment.getActivity();
        if (CastService.sessionActive) {
            UpdateFragment.showToast(activity, fragment.getString(R.string.update_active));
            return;
        }
        // Without install permission the download is not started. The dialog is stored in
        // fragment.progressDialog, and the later path to the download goes through the settings
        // listener and the fragment's pendingUpdate.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            fragment.progressDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.settings)
                    .setMessage(R.string.update_permission)
                    .setNegativeButton(R.string.update_later, null)
                    .setPositiveButton(R.string.settings, new UnknownSourcesSettingsListener(fragment, update, activity))
                    .show();
        } else
            fragment.startDownload(update);
    }
}

/*
 * Opens the system screen where the user lets this app install unknown packages, scoped to this
 * package through a "package:" URI. The update is stored in pendingUpdate before launch, so the
 * fragment still knows what to download when the result comes back with request code 71. If the
 * launch throws, the stored update is cleared and a failure toast is shown, so no stale update is
 * left behind.
 */
package app.cast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import local.quest.tvcast.pro.R;

public final class UnknownSourcesSettingsListener implements DialogInterface.OnClickListener {
    public final UpdateFragment fragment;
    public final UpdateInfo update;
    public final Activity activity;

    public UnknownSourcesSettingsListener(UpdateFragment fragment, UpdateInfo update, Activity activity) {
        this.fragment = fragment;
        this.update = update;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateInfo update = this.update;
        Context context = this.activity;
        UpdateFragment fragment = this.fragment;
        try {
            fragment.pendingUpdate = update;
            Intent newIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + context.getPackageName()));
            fragment.startActivityForResult(newIntent, 71);
        } catch (RuntimeException exception) {
            fragment.pendingUpdate = null;
            UpdateFragment.showToast(context,
                    context.getString(R.string.update_failed));
        }
    }
}

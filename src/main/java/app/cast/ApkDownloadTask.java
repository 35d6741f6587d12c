/*
 * Downloads and verifies an update package into a temporary cache file on a worker thread. It then
 * hands the file to the fragment for installation, unless a cast has started or the activity is
 * going away. Every outcome posts a task to the UI thread: UpdateStatusTask codes 1 to 4 for
 * errors, or CastDispatchTask with a message id otherwise. The temporary file is deleted on every
 * path.
 */
package app.cast;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import local.quest.tvcast.CastService;
import local.quest.tvcast.pro.R;

public final class ApkDownloadTask implements Runnable {

	public final Activity activity;
	public final Context context;
	public final UpdateInfo info;

	@Override public final void run() {
		File apk = null;
		// Message id for CastDispatchTask; it stays 0 only when installApk was called and
		// returned.
		int messageId = 0;
		try {
			apk = File.createTempFile("vrbeam-", ".apk", context.getCacheDir());
			info.downloadAndVerify(context, apk);
			activity.runOnUiThread(new UpdateStatusTask(fragment, activity, 0));
			// a cast that started meanwhile blocks the install
			if (CastService.sessionActive) {
				messageId = R.string.update_active;
			} else if (activity.isFinishing() || activity.isDestroyed()) {
				messageId = R.string.update_canceled;
			} else {
				fragment.installApk(context, apk, info.versionCode);
			}
		} catch (SecurityException unused) {
			if (apk != null) apk.delete();
			activity.runOnUiThread(new UpdateStatusTask(fragment, activity, 1));
			return;
		} catch (SocketTimeoutException | UnknownHostException unused) {
			if (apk != null) apk.delete();
			activity.runOnUiThread(new UpdateStatusTask(fragment, activity, 2));
			return;
		} catch (Exception unused) {
			if (apk != null) apk.delete();
			activity.runOnUiThread(new UpdateStatusTask(fragment, activity, 3));
			return;
		} catch (Throwable e) {
			if (apk != null) apk.delete();
			activity.runOnUiThread(new UpdateStatusTask(fragment, activity, 4));
			throw e;
		}
		apk.delete();
		activity.runOnUiThread(new CastDispatchTask(fragment, activity, messageId));
	}

	public ApkDownloadTask(UpdateFragment updateFragment, Context ctx, UpdateInfo ui, Activity act) {
		this.fragment = updateFragment;
		this.context = ctx;
		this.info = ui;
		this.activity = act;
	}

	public final UpdateFragment fragment;
}

/*
 * Runs on the UI thread with a code from the download worker. Code 0 only replaces the progress
 * message, and only when the fragment can still show UI. Codes 1 to 3 finish with the invalid,
 * offline or failed message.
 */
package app.cast;

import android.app.Activity;

import local.quest.tvcast.pro.R;

// Shows the verifying step or a download error in the update UI.
public final class UpdateStatusTask implements Runnable {

	public final int status;
	public final Activity activity;

	@Override public final void run() {
		switch (status) {
		case 0:
			if (fragment.canShowUi()) {
				fragment.progressDialog.setMessage(activity.getString(R.string.update_verifying));
			}
			break;
		case 1:
			UpdateFragment.finishWithMessage(fragment, activity, R.string.update_invalid);
			break;
		case 2:
			UpdateFragment.finishWithMessage(fragment, activity, R.string.update_offline);
			break;
		case 3:
			UpdateFragment.finishWithMessage(fragment, activity, R.string.update_failed);
			break;
		// Code 4, and any other value, finishes with 0 as the message id.
		default:
			UpdateFragment.finishWithMessage(fragment, activity, 0);
		}
	}

	public UpdateStatusTask(UpdateFragment updateFragment, Activity a, int status) {
		this.status = status;
		this.fragment = updateFragment;
		this.activity = a;
	}

	public final UpdateFragment fragment;
}

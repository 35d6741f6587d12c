/*
 * Posted to the UI thread after a failed license check to re-enable the button and show a long
 * toast: mode 0 shows the verify message, any other mode the no_code message.
 */
package app.cast;

import android.widget.Button;
import android.widget.Toast;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class ToastTask implements Runnable {
  public final int mode;
  public final Button button;
  public final MainActivity activity;

  public ToastTask(Button button, MainActivity activity, int mode) {
    this.mode = mode;
    this.button = button;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        // Re-enabled in both modes because the check disabled it before starting.
        button.setEnabled(true);
        Toast.makeText(activity, R.string.verify, Toast.LENGTH_LONG).show();
        return;
      default:
        button.setEnabled(true);
        Toast.makeText(activity, activity.getString(R.string.no_code), Toast.LENGTH_LONG).show();
        return;
    }
  }
}

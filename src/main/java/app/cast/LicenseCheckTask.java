/*
 * A Runnable with two jobs, chosen by mode. Mode 1 runs on its own thread: it asks LicenseClient
 * whether the stored key is already active and, if not, fetches an offer. It then posts
 * ProDialogTask to the UI thread with that offer or null. Mode 0 runs on the UI thread to
 * re-enable a button and show an IOException message as a field error.
 */
package app.cast;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import local.quest.tvcast.MainActivity;

import org.json.JSONObject;

public final class LicenseCheckTask implements Runnable {
  public final int mode;
  /**
   * Typed KeyEvent.Callback because it holds either the MainActivity or the EditText, and both
   * implement that interface.
   */
  public final KeyEvent.Callback view;
  public final Object target;
  public final Button button;

  public LicenseCheckTask(Button button, MainActivity activity, LicenseController licenseController) {
    this.mode = 1;
    this.view = activity;
    this.button = button;
    this.target = licenseController;
  }

  public LicenseCheckTask(Button button, EditText editText, IOException iOException) {
    this.mode = 0;
    this.button = button;
    this.view = editText;
    this.target = iOException;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        button.setEnabled(true);
        ((EditText) this.view).setError(((IOException) this.target).getMessage());
        return;
      default:
        MainActivity mainActivity = (MainActivity) this.view;
        Button button = this.button;
        LicenseController licenseController = (LicenseController) this.target;
        try {
          LicenseClient instance = LicenseClient.getInstance(mainActivity);
          // offerDetails is null exactly when the stored key is active; an empty key is used when
          // none is stored.
          JSONObject offerDetails = instance.activate(mainActivity.getSharedPreferences("license", 0).getString("key", "")) ? null : instance.fetchOffer();
          mainActivity.runOnUiThread(new ProDialogTask(mainActivity, button, offerDetails, instance, licenseController));
          return;
        } catch (IOException e) {
          mainActivity.runOnUiThread(new ToastTask(button, mainActivity, 0));
          return;
        } catch (Exception e) {
          mainActivity.runOnUiThread(new ToastTask(button, mainActivity, 1));
          return;
        }
    }
  }
}

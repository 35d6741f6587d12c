/*
 * Validates the typed license key and starts activation. An empty or blank key only marks the
 * field with an error. Otherwise a PaymentTask thread receives the trimmed key together with the
 * client, controller, button and field.
 */
package app.cast;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class ActivateClickListener implements View.OnClickListener {
  public final MainActivity activity;
  public final LicenseController controller;
  public final LicenseClient client;
  public final Button activateButton;
  public final EditText keyField;

  public ActivateClickListener(EditText editText, MainActivity mainActivity, Button button, LicenseClient client, LicenseController licenseController) {
    keyField = editText;
    activity = mainActivity;
    activateButton = button;
    this.client = client;
    controller = licenseController;
  }

  @Override
public final void onClick(View v) {
   String keyText = keyField.getText().toString().trim();
   if (keyText.isEmpty()) {
       keyField.setError(activity.getString(R.string.enter_key));
       return;
   }
   // Disabled so a second tap cannot start another activation while the thread runs.
   activateButton.setEnabled(false);
   new Thread(new PaymentTask(client, keyText, activity, controller, activateButton, keyField), "Activate Quest license").start();
}
}

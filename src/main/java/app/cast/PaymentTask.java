/*
 * Runnable with two modes set by the constructor, using shared fields whose types depend on the
 * mode. Mode 0 unlocks the order form and restores the pay label with the shown price. Mode 1
 * posts the key to /activate and saves it in the "license" preferences while clearing
 * pendingPayment. It then passes a follow-up task to runOnUiThread, or an error task if the call
 * throws IOException.
 */
package app.cast;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class PaymentTask implements Runnable {
  public final int mode;
  public final LicenseController host;
  public final Button button;
  /**
   * AlertDialog in mode 0, LicenseClient in mode 1; payload and view are overloaded the same way,
   * so the casts in run must match the mode.
   */
  public final Object state;
  public final EditText emailField;
  public final Object payload;
  public final KeyEvent.Callback view;

  public PaymentTask(LicenseController host, Button button, AlertDialog dialog, EditText emailField,
      RadioGroup currencyGroup, TextView priceView) {
    mode = 0;
    this.host = host;
    this.button = button;
    state = dialog;
    this.emailField = emailField;
    payload = currencyGroup;
    view = priceView;
  }

  public PaymentTask(LicenseClient api, String licenseKey, MainActivity activity,
      LicenseController host, Button button, EditText emailField) {
    mode = 1;
    state = api;
    payload = licenseKey;
    view = activity;
    this.host = host;
    this.button = button;
    this.emailField = emailField;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> {
      button.setEnabled(true);
      ((AlertDialog) state).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
      emailField.setEnabled(true);
      for (int index = 0; index < 2; index++) {
        ((RadioGroup) payload).getChildAt(index).setEnabled(true);
      }
      // The label is rebuilt from the price text currently shown.
      button.setText(host.activity.getString(R.string.pay, ((TextView) view).getText()));
      }
      default -> {
      LicenseClient client = (LicenseClient) state;
      String key = (String) payload;
      MainActivity activity = (MainActivity) view;
      Button paymentButton = button;
      EditText email = emailField;
      try {
        // Preferences change only if this call returns without IOException.
        client.requestWithCache("/activate", UUID.randomUUID().toString(), key);
        // The key is stored and the pending flag removed in one edit.
        activity.getSharedPreferences("license", 0).edit().putString("key", key)
          .remove("pendingPayment").apply();
        activity.runOnUiThread(new CastWorker(activity, host, 3));
      } catch (IOException error) {
        activity.runOnUiThread(new LicenseCheckTask(paymentButton, email, error));
      }
      }
    }
  }
}

/*
 * Handles the pay button in the order dialog. It checks the typed email, picks a currency and
 * locks the form. It then starts a background thread running CheckoutTask. A PaymentTask in its
 * form-restoring mode is passed along, so the form can be unlocked again if checkout fails.
 */
package app.cast;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import local.quest.tvcast.pro.R;

public final class OrderClickListener implements View.OnClickListener {
  public final LicenseController host;
  public final TextView statusView;
  public final EditText emailField;
  public final RadioGroup currencyGroup;
  public final int rubRadioId;
  public final Button payButton;
  public final AlertDialog dialog;
  public final LicenseClient api;
  public final TextView priceView;

  public OrderClickListener(LicenseController host, TextView statusView, EditText emailField,
      RadioGroup currencyGroup, int rubRadioId, Button payButton, AlertDialog dialog,
      LicenseClient api, TextView priceView) {
    this.host = host;
    this.statusView = statusView;
    this.emailField = emailField;
    this.currencyGroup = currencyGroup;
    this.rubRadioId = rubRadioId;
    this.payButton = payButton;
    this.dialog = dialog;
    this.api = api;
    this.priceView = priceView;
  }

  @Override
  public void onClick(View button) {
    // Hides the status from any earlier attempt.
    statusView.setVisibility(View.GONE);
    String email = emailField.getText().toString().trim();
    Context context = host.activity;
    // Too long or malformed input only marks the field and leaves the form editable.
    if (email.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      emailField.setError(context.getString(R.string.pay_format));
      return;
    }
    // Any selection other than the rubRadioId button, including none, means USD.
    String currency = currencyGroup.getCheckedRadioButtonId() == rubRadioId ? "RUB" : "USD";
    payButton.setEnabled(false);
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
    emailField.setEnabled(false);
    // Only the group's first two children are disabled, and PaymentTask re-enables the same two.
    for (int index = 0; index < 2; index++) {
      currencyGroup.getChildAt(index).setEnabled(false);
    }
    payButton.setText(context.getString(R.string.preparing));
    // The retry count on the host is reset for each new order.
    host.retryCount = 0;
    PaymentTask fallback = new PaymentTask(host, payButton,
        dialog, emailField, currencyGroup, priceView);
    // The network call runs off the UI thread; CheckoutTask posts every outcome back through the
    // host's handler.
    new Thread(new CheckoutTask(host, api, email, currency, dialog, fallback,
      statusView), "Create Quest order").start();
  }
}

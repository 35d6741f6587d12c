/*
 * Background job for one order that sends email and currency to /lava/checkout and posts every UI
 * step to the host's handler. If the response says paid, the returned key is activated at once.
 * Otherwise the checkout URL and echoed currency are checked, the pending flag is stored, and a
 * dialog task receives the URL and price. Any exception, including a rejected URL, goes to an
 * error task along with the PaymentTask fallback.
 */
package app.cast;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.widget.TextView;

import java.util.UUID;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

import org.json.JSONObject;

public final class CheckoutTask implements Runnable {
  public final AlertDialog dialog;
  public final LicenseController host;
  public final LicenseClient api;
  public final PaymentTask fallback;
  public final TextView statusView;
  public final String email;
  public final String currency;

  public CheckoutTask(LicenseController host, LicenseClient api, String email, String currency,
      AlertDialog dialog, PaymentTask fallback,
      TextView statusView) {
    this.host = host;
    this.api = api;
    this.email = email;
    this.currency = currency;
    this.dialog = dialog;
    this.fallback = fallback;
    this.statusView = statusView;
  }

  @Override
  public void run() {
    LicenseClient client = api;
    String userEmail = email;
    String selectedCurrency = currency;
    AlertDialog activeDialog = dialog;
    LicenseController hostController = host;
    // Taken before the try so the catch block can post through it.
    Handler handler = hostController.handler;
    try {
      JSONObject response = client.sendRequest("/lava/checkout",
        UUID.randomUUID().toString(), "", userEmail, selectedCurrency);
      MainActivity activity = hostController.activity;
      // optBoolean returns false when "paid" is missing, so such a response takes the URL path.
      if (response.optBoolean("paid")) {
        String paidKey = response.getString("key");
        LicenseClient.getInstance(activity).requestWithCache("/activate",
          UUID.randomUUID().toString(), paidKey);
        handler.post(new PaymentPoller(hostController, 4));
        handler.post(new DlnaTaskRunner(0, activeDialog));
      } else {
        String checkoutUrl = response.getString("url");
        Uri url = Uri.parse(checkoutUrl);
        if (!"https".equals(url.getScheme()) || url.getHost() == null
          || !checkoutUrl.matches("https://(?:[a-z0-9-]+\\.)*lava\\.top/[^\\s\\\\]+")
          || !selectedCurrency.equals(response.getString("currency"))) {
          throw new Exception(activity.getString(R.string.bad_url));
        }
        // commit writes synchronously here, so the flag is saved before the poller is posted.
        hostController.prefs.edit().putBoolean("pendingPayment", true).commit();
        handler.post(new PaymentPoller(hostController, 0));
        boolean emailed = response.optBoolean("emailed", false);
        // The currency was already checked to equal the requested one.
        String price = "RUB".equals(response.getString("currency")) ? "500 ₽" : "$7";
        handler.post(new PaymentDialogTask(hostController, activeDialog, url, emailed, price));
      }
    } catch (Exception error) {
      handler.post(new ProDialogTask(hostController, fallback, error,
        activeDialog, statusView));
    }
  }
}

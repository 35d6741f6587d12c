/*
 * Runs the paid-license flow from a purchase button. begin asks the server for a checkout on a
 * background thread, then either activates at once or shows the payment link as a QR code.
 * Meanwhile a polling loop on the main thread asks for the purchase status every 5 s while the
 * pendingPayment preference is set. The loop runs while the button is attached to a window, skips
 * network calls while that window is hidden, and ends when activate stores the key and clears
 * pendingPayment.
 */
package local.quest.tvcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.UUID;

import org.json.JSONObject;

final class Checkout implements View.OnAttachStateChangeListener {
    private final Activity activity;
    private final Button purchase;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is used, so removeCallbacks can cancel every pending poll at
     * once.
     */
    private final Runnable poll = () -> check();
    private AlertDialog payment;
    /**
     * Set while a status request is running, so a poll that arrives meanwhile does not start a
     * second request. It is read and written only on the main thread.
     */
    private boolean checking;

    Checkout(Activity activity, Button purchase) {
        this.activity = activity;
        this.purchase = purchase;
        prefs = activity.getSharedPreferences("license", Activity.MODE_PRIVATE);
        purchase.addOnAttachStateChangeListener(this);
        // The view may have been attached before the listener was added, so in that case polling
        // is started by hand.
        if (purchase.isAttachedToWindow()) onViewAttachedToWindow(purchase);
    }

    @Override
    public void onViewAttachedToWindow(View view) { ui.post(poll); }
    @Override
    public void onViewDetachedFromWindow(View view) { ui.removeCallbacks(poll); }

    void begin(DeviceLicense license, Button button, AlertDialog summary) {
        button.setEnabled(false);
        button.setText("Готовим ссылку…");
        // The flag is stored before the request, so the status poll, rescheduled for 5 s later,
        // can still find a payment even if this thread fails.
        prefs.edit().putBoolean("pendingPayment", true).apply();
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 5_000);
        new Thread(() -> {
            try {
                JSONObject response = license.request("/checkout",
                        UUID.randomUUID().toString(), "");
                if (response.optBoolean("paid")) {
                    activate(response.getString("key"));
                    ui.post(() -> {
                        if (summary.isShowing()) summary.dismiss();
                    });
                    return;
                }
                String url = response.getString("url");
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (!"https".equals(uri.getScheme()) || host == null
                        || !host.matches("(?:[a-z0-9-]+\\.)?payform\\.ru")) {
                    throw new Exception("Некорректная ссылка оплаты");
                }
                BitMatrix matrix = new QRCodeWriter().encode(url,
                        BarcodeFormat.QR_CODE, 320, 320);
                // Each of the 320 by 320 modules becomes an opaque black or white ARGB pixel,
                // filled row by row.
                int[] pixels = new int[320 * 320];
                for (int y = 0; y < 320; y++) {
                    for (int x = 0; x < 320; x++) {
                        pixels[y * 320 + x] = matrix.get(x, y)
                                ? 0xff000000 : 0xffffffff;
                    }
                }
                Bitmap qr = Bitmap.createBitmap(pixels, 320, 320,
                        Bitmap.Config.ARGB_8888);
                String price = "RUB".equals(response.getString("currency"))
                        ? "1 000 ₽" : "$15";
                ui.post(() -> {
                    // The result is dropped if the screen is gone, the summary has been closed, or
                    // the payment was confirmed in the meantime.
                    if (!alive() || !summary.isShowing()
                            || !prefs.getBoolean("pendingPayment", false)) {
                        return;
                    }
                    summary.dismiss();
                    showPayment(uri, qr, price);
                    ui.removeCallbacks(poll);
                    // Polls at once instead of waiting for the 5 s delay.
                    ui.post(poll);
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (!alive()) return;
                    button.setEnabled(true);
                    button.setText("Повторить оплату");
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }, "Create Quest order").start();
    }

    private boolean alive() {
        return !activity.isDestroyed() && !activity.isFinishing()
                && purchase.isAttachedToWindow();
    }

    private void showPayment(Uri uri, Bitmap qr, String price) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // The padding is 20 dp in pixels, and the QR image is pad*8, or 160 dp, tall. For example,
        // at density 2 pad is 40 px and the image is 320 px tall.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(qr);
        image.setContentDescription("QR-код оплаты Prodamus");
        box.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, pad * 8);
        TextView link = new TextView(activity);
        link.setText("Откройте ссылку на телефоне или в браузере шлема. " +
                "После оплаты Pro активируется на этом Quest.\n\n" + uri);
        link.setTextIsSelectable(true);
        box.addView(link);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(box);
        payment = new AlertDialog.Builder(activity)
                .setTitle("Оплата · " + price)
                .setView(scroller)
                .setPositiveButton("Открыть ссылку", null)
                .setNeutralButton("Поделиться", null)
                .setNegativeButton("Закрыть", null)
                .show();
        // The listeners are set on the buttons after show and replace the dialog's default click
        // handling, which would dismiss it. So the dialog stays open after the link is opened or
        // shared.
        payment.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                view -> launch(new Intent(Intent.ACTION_VIEW, uri)));
        payment.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                view -> launch(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, uri.toString()),
                        "Ссылка для оплаты")));
    }

    private void launch(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, "Скопируйте ссылку с экрана", Toast.LENGTH_LONG).show();
        }
    }

    private void activate(String key) {
        // Removing pendingPayment ends the poll loop the next time it is checked, because apply
        // updates the in-memory preferences at once.
        prefs.edit().putString("key", key).remove("pendingPayment").apply();
        ui.post(() -> {
            if (!alive()) return;
            if (payment != null && payment.isShowing()) payment.dismiss();
            purchase.setText("Лицензия Pro");
            Toast.makeText(activity, "Оплата подтверждена. Pro активирована",
                    Toast.LENGTH_LONG).show();
        });
    }

    private void check() {
        // These exits do not reschedule. A request already in flight reschedules itself when it
        // finishes, and with no pending payment the loop simply ends.
        if (!alive() || checking || !prefs.getBoolean("pendingPayment", false)) return;
        // While the window is hidden only the timer runs, with no network request.
        if (purchase.getWindowVisibility() != View.VISIBLE) {
            ui.postDelayed(poll, 5_000);
            return;
        }
        checking = true;
        new Thread(() -> {
            try {
                // Each status request loads the license again. Any error is ignored, and the
                // request is retried on the next poll.
                JSONObject response = DeviceLicense.load(activity)
                        .request("/purchase/status", UUID.randomUUID().toString(), "");
                if (response.optBoolean("paid")) activate(response.getString("key"));
            } catch (Exception ignored) {
            } finally {
                // checking is cleared and the next poll scheduled on the main thread, which keeps
                // it consistent with the guard in check().
                ui.post(() -> {
                    checking = false;
                    if (alive() && prefs.getBoolean("pendingPayment", false)) {
                        ui.postDelayed(poll, 5_000);
                    }
                });
            }
        }, "Check Quest order").start();
    }
}

/*
 * Keeps a timed license lease for one casting session and adds the purchase and activation UI.
 * open loads the device identity and the saved key, then asks for a lease. schedule turns each
 * reply into a deadline: a main-thread timer reports expiry through the failure callback, and a
 * single network thread renews at half the remaining time while renewal is allowed. close cancels
 * both and ends the lease in the background. purchase and show build a button and dialog that
 * recheck the saved key, list prices from the offer, copy the Quest code and activate a typed key.
 */
package local.quest.tvcast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class Edition {
    private static SharedPreferences Prefs(Context context) {
        return context.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    private final Context context;
    private final Consumer<Exception> failure;
    /**
     * Random per-session id sent with every /open, /renew and /end request, so all calls of one
     * session share it.
     */
    private final String sid = UUID.randomUUID().toString();
    private final java.util.concurrent.ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel the exact timeout posted earlier.
     */
    private final Runnable timeout = this::Expire;
    private DeviceLicense device;
    private String key = "";
    /**
     * Set on the caller's or network thread and read by Expire on the main thread; 0 means closed
     * and disables Expire.
     */
    private volatile long deadline;
    private volatile boolean lastTrialLease;
    private boolean started;
    private boolean closed;

    Edition(Context context, Consumer<Exception> failure) {
        this.context = context;
        this.failure = failure;
    }

    /**
     * Rechecks the clock, so a timeout that runs while deadline is 0 or not yet reached reports
     * nothing.
     */
    private void Expire() {
        if (deadline == 0 || SystemClock.elapsedRealtime() < deadline) return;
        failure.accept(new IOException(lastTrialLease
            ? "Пробные 5 минут закончились. Активируйте ключ, чтобы продолжить"
            : "Связь с сервисом лицензий прервалась. Запустите трансляцию снова"));
    }

    /**
     * A second call makes no request and only fails once the current lease has run out.
     */
    synchronized void open() throws java.io.IOException {
        if (closed) throw new java.io.IOException("Сеанс завершён");
        if (started) {
            if (SystemClock.elapsedRealtime() >= deadline) throw new java.io.IOException("Сеанс истёк");
            return;
        }
        try {
            device = DeviceLicense.load(context);
        } catch (Exception e) {
            throw new java.io.IOException("Недоступен ключ устройства", e);
        }
        key = Prefs(context).getString("key", "");
        // The time is taken before the request, so the deadline counts from the send and is never
        // later than the server's.
        long requestedAt = SystemClock.elapsedRealtime();
        JSONObject start = device.request("/open", sid, key);
        // Set only after /open succeeds, so a failed open can be retried and close sends /end only
        // for a granted lease.
        started = true;
        schedule(start, requestedAt);
    }

    private synchronized void schedule(JSONObject response, long requestedAt) {
        if (closed) return;
        // A reply that is not paid and has no more remaining time than one lease is the last trial
        // lease: no renewal follows, and Expire then names the trial.
        lastTrialLease = !response.optBoolean("paid")
            && response.optLong("remainingMs") <= response.optLong("leaseMs");
        // Example: request sent at 1000 ms, leaseMs 60000, reply at 1500 gives deadline 61000,
        // timeout in 59500 ms and renewal in 29750 ms.
        deadline = requestedAt + response.optLong("leaseMs");
        long miss = Math.max(0, deadline - SystemClock.elapsedRealtime());
        timer.removeCallbacks(timeout);
        timer.postDelayed(timeout, miss);
        // Renewal at half the time left, at least 1 ms, so a failed renewal still has time to
        // retry.
        if (response.optBoolean("paid") || response.optLong("remainingMs") > response.optLong("leaseMs"))
            network.schedule(this::Renew, Math.max(1, miss / 2), TimeUnit.MILLISECONDS);
    }

    private void Renew() {
        long requestedAt = SystemClock.elapsedRealtime();
        try {
            schedule(device.request("/renew", sid, key), requestedAt);
        } catch (java.io.IOException ignored) {
            // Lock held so close cannot shut the executor between the closed check and schedule.
            // Retries every second until 2 s remain, then leaves expiry to the timer.
            synchronized (this) {
                if (!closed && SystemClock.elapsedRealtime() + 2000 < deadline)
                    network.schedule(this::Renew, 1, TimeUnit.SECONDS);
            }
        }
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        // Clearing the deadline turns a timeout already queued into a no-op.
        deadline = 0;
        timer.removeCallbacks(timeout);
        network.shutdownNow();
        if (started)
            new Thread(() -> {
                try { device.request("/end", sid, key); } catch (java.io.IOException ignored) { }
            }, "End license lease").start();
    }

    static void purchase(Activity activity, android.widget.LinearLayout layout) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(Prefs(activity).contains("key") ? "Лицензия Pro" : "Купить полную версию");
        GradientDrawable shape = new GradientDrawable();
        // A 1 dp stroke, kept at least 1 px on low-density screens.
        int stroke = Math.round(activity.getResources().getDisplayMetrics().density);
        shape.setCornerRadius(15 * activity.getResources().getDisplayMetrics().density);
        shape.setColor(0xff202a2d);
        shape.setStroke(Math.max(1, stroke), 0xff8a8064);
        button.setTextColor(0xffeddcae);
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x33fff3cb), shape, null));
        // The height is 46 dp converted to pixels.
        layout.addView(button, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, Math.round(46 * activity.getResources().getDisplayMetrics().density)));
        // One Checkout per button, reused by every dialog it opens.
        Checkout checkout = new Checkout(activity, button);
        button.setOnClickListener(v -> {
            button.setEnabled(false);
            // Loading the license and the network calls run off the main thread; the button stays
            // disabled until a result comes back.
            new Thread(() -> {
                try {
                    DeviceLicense license = DeviceLicense.load(activity);
                    String saved = Prefs(activity).getString("key", "");
                    // A saved key is rechecked first; RejectedKey drops it so the dialog offers
                    // payment again, while other I/O errors keep it.
                    if (!saved.isEmpty()) try {
                        license.request("/activate", UUID.randomUUID().toString(), saved);
                    } catch (DeviceLicense.RejectedKey e) {
                        Prefs(activity).edit().remove("key").apply();
                    } catch (java.io.IOException ignored) { }
                    JSONObject offer = DeviceLicense.offer();
                    activity.runOnUiThread(() -> {
                        // The activity may have been closed while the thread ran; no dialog is
                        // shown then.
                        if (activity.isDestroyed()) return;
                        button.setEnabled(true);
                        show(activity, button, license, offer, checkout);
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        button.setEnabled(true);
                        Toast.makeText(activity, "Не удалось получить код Quest", Toast.LENGTH_LONG).show();
                    });
                }
            }, "Quest license identity").start();
        });
    }

    private static void show(
        Activity activity, Button button, DeviceLicense license, JSONObject offer, Checkout checkout
    ) {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        TextView text = new TextView(activity);
        String ru = offer.optString("ru");
        String intl = offer.optString("intl");
        String buy = offer.optString("contact");
        String russia = ru.isEmpty() ? "" : "\n\nОплата в России\n" + ru;
        String abroad = intl.isEmpty() ? "" : "\n\nОплата в других странах\n" + intl;
        // The buyer's own region is listed first
        String prices = "RU".equals(offer.optString("region")) ? russia + abroad : abroad + russia;
        // With no prices and no checkout, the text says whether the offer named a region.
        if (prices.isEmpty() && !offer.optBoolean("checkout"))
            prices = "\n\n" + (offer.has("region")
                ? "Приём оплаты пока не открыт."
                : "Реквизиты сейчас недоступны.");
        text.setText("Россия — 1 000 ₽ · Другие страны — $15\n"
            + "Бессрочная лицензия для одного Quest. Пробный период — 5 минут трансляции суммарно."
            + prices + (buy.isEmpty() ? "" : "\n\nПолучить ключ: " + buy));
        text.setTextIsSelectable(true);
        layout.addView(text);
        Button payment = new Button(activity);
        // Direct payment is offered only when the offer allows checkout and no key is saved.
        boolean payable = offer.optBoolean("checkout") && !Prefs(activity).contains("key");
        if (payable) {
            payment.setText("Оплатить " + ("RU".equals(offer.optString("region")) ? "1 000 ₽" : "$15"));
            payment.setAllCaps(false);
            layout.addView(payment);
        }
        Button copy = new Button(activity);
        copy.setText("Скопировать код Quest");
        copy.setAllCaps(false);
        layout.addView(copy);
        copy.setOnClickListener(v -> {
            activity.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(
                android.content.ClipData.newPlainText("Quest", license.code));
            copy.setText("Код скопирован");
        });
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setSaveEnabled(false);
        edit.setHint("Ключ лицензии");
        edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        layout.addView(edit);
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(layout);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
            .setTitle("Quest на ТВ Pro").setView(scroll)
            .setNegativeButton("Закрыть", null).setPositiveButton("Активировать", null).create();
        dialog.show();
        // Set after show because checkout.begin needs the created dialog.
        if (payable) payment.setOnClickListener(v -> checkout.begin(license, payment, dialog));
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A listener set on the shown dialog's button replaces the default one, so the dialog
        // stays open until activation succeeds.
        positive.setOnClickListener(v -> {
            String code = edit.getText().toString().trim();
            if (code.isEmpty()) { edit.setError("Введите выданный ключ"); return; }
            positive.setEnabled(false);
            new Thread(() -> {
                try {
                    license.request("/activate", UUID.randomUUID().toString(), code);
                    // The key is saved and pendingPayment cleared only after /activate succeeds.
                    Prefs(activity).edit().putString("key", code)
                        .remove("pendingPayment").apply();
                    activity.runOnUiThread(() -> {
                        if (activity.isDestroyed()) return;
                        button.setText("Лицензия Pro");
                        dialog.dismiss();
                        Toast.makeText(activity, "Бессрочная лицензия активирована", Toast.LENGTH_LONG).show();
                    });
                } catch (java.io.IOException e) {
                    // The button is re-enabled and the failure message is shown on the field so
                    // the key can be corrected.
                    activity.runOnUiThread(() -> { positive.setEnabled(true); edit.setError(e.getMessage()); });
                }
            }, "Activate Quest license").start();
        });
    }
}

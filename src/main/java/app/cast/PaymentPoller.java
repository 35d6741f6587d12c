/*
 * Steps of a payment status check, selected by kind and chained through the controller's handler.
 * Kind 1 starts a background kind 2 lookup when a payment is pending and the button is visible.
 * Kind 2 queries status, activates on payment and always posts kind 3. Kind 3 clears the pending
 * flag and schedules the next refresh, while the last kind reports success.
 */
package app.cast;

import android.view.View;
import android.widget.Toast;

import java.util.UUID;

import local.quest.tvcast.pro.R;

import org.json.JSONObject;

public final class PaymentPoller implements Runnable {
    public final int kind;
    public final LicenseController manager;

    public PaymentPoller(LicenseController manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                // Removing before posting keeps at most one refresh queued.
                manager.handler.removeCallbacks(manager.refreshTask);
                manager.handler.post(manager.refreshTask);
                break;
            case 1:
                if (!manager.isAlive()) break;
                // pending prevents overlapping lookups; nothing runs once the pendingPayment
                // preference is cleared.
                if (manager.pending || !manager.prefs.getBoolean("pendingPayment", false)) break;
                if (manager.button.getWindowVisibility() != View.VISIBLE)
                    manager.handler.postDelayed(manager.refreshTask, 5000);
                else {
                    manager.pending = true;
                    new Thread(new PaymentPoller(manager, 2),
                            "Check Quest order").start();
                }
                break;
            case 2:
                try {
                    // Each request carries a fresh random UUID. A paid status activates with the
                    // returned key, while a review or failed state goes to CastWorker and clearing
                    // the preference stops polling. Errors are swallowed, but the finally block
                    // still posts kind 3.
                    JSONObject status = LicenseClient.getInstance(manager.activity)
                            .requestWithCache(
                                    "/lava/status", UUID.randomUUID().toString(),
                                    "");
                    if (status.optBoolean("paid")) {
                        String key = status.getString("key");
                        LicenseClient.getInstance(manager.activity)
                                .requestWithCache(
                                        "/activate", UUID.randomUUID().toString(),
                                        key);
                        manager.prefs.edit().putString("key", key).remove("pendingPayment").apply();
                        manager.handler.post(new PaymentPoller(manager, 4));
                    } else if ("review".equals(status.optString("state"))
                            || "failed".equals(status.optString("state"))) {
                        manager.handler.post(new CastWorker(manager, status, 2));
                        manager.prefs.edit().remove("pendingPayment").apply();
                    }
                } catch (Exception ignored) {
                } finally {
                    manager.handler.post(new PaymentPoller(manager, 3));
                }
                break;
            case 3:
                manager.pending = false;
                if (!manager.isAlive() || !manager.prefs.getBoolean("pendingPayment", false)) break;
                // Example: retries 1 to 35 wait 6 s each (210 s) and retries 36 to 79 wait 30 s
                // each (1320 s). At 80 no further refresh is scheduled.
                if (++manager.retryCount < 80)
                    manager.handler.postDelayed(manager.refreshTask, manager.retryCount < 36 ? 6000 : 30000);
                break;
            default:
                if (!manager.isAlive()) break;
                manager.refreshState();
                Toast.makeText(manager.activity, manager.activity.getString(R.string.paid), Toast.LENGTH_LONG).show();
                break;
        }
    }
}

/*
 * Swaps a dialog that is still showing for a payment status dialog, built from the plan card, a
 * sent or unsent message and help text inside a scroll view. The new dialog is stored as the
 * controller's activationDialog. Its Open and Share buttons go to ClickHandler with the payment
 * Uri.
 */
package app.cast;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import local.quest.tvcast.pro.R;

public final class PaymentDialogTask implements Runnable {
    public final LicenseController manager;
    public final AlertDialog dialog;
    public final Uri uri;
    public final boolean sent;
    public final String price;

    public PaymentDialogTask(LicenseController manager, AlertDialog dialog, Uri uri, boolean sent, String price) {
        this.manager = manager;
        this.dialog = dialog;
        this.uri = uri;
        this.sent = sent;
        this.price = price;
    }

    @Override public void run() {
        // Does nothing if the controller is gone, the dialog was closed or the payment is no
        // longer pending.
        if (!manager.isAlive() || !dialog.isShowing() || !manager.prefs.getBoolean("pendingPayment", false))
            return;
        dialog.dismiss();
        LinearLayout content = new LinearLayout(manager.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels. Example: density 2.0 gives 40 px at the sides and 20 px at the
        // top.
        int padding = Math.round(20 * manager.activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 2, padding, 0);
        manager.addPlanCard(content, price);
        TextView status = new TextView(manager.activity);
        status.setText(sent ? R.string.pay_sent : R.string.pay_unsent);
        status.setTextSize(17);
        status.setPadding(0, padding / 2, 0, padding);
        content.addView(status);
        TextView help = new TextView(manager.activity);
        help.setText(R.string.pay_help);
        content.addView(help);
        ScrollView scrollable = new ScrollView(manager.activity);
        scrollable.addView(content);
        manager.activationDialog = new AlertDialog.Builder(manager.activity).setTitle(R.string.payment)
                .setView(scrollable).setPositiveButton(manager.activity.getString(R.string.open), null).setNeutralButton(
                        manager.activity.getString(R.string.share), null).setNegativeButton(manager.activity.getString(R.string.close),
                        null).show();
        // Buttons exist only after show(). Setting listeners here replaces the builder's
        // auto-dismiss, so Open and Share keep the dialog open while Close dismisses it.
        manager.activationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ClickHandler(manager, uri, 0));
        manager.activationDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClickHandler(manager, uri, 1));
    }
}

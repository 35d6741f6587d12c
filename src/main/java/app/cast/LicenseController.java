/*
 * Keeps the license button in line with the "key" stored in the "license" preferences, and owns
 * the license dialogs. All wiring follows the button's attach state. On attach it registers the
 * preference listener, refreshes the button, adds the focus listener and posts the refresh task.
 * Detach undoes all of this and closes any dialogs. Callers use isAlive before touching UI and
 * addPlanCard to build the plan card. A non-empty key counts as active.
 */
package app.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.quest.tvcast.CastService;
import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class LicenseController implements View.OnAttachStateChangeListener {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    /**
     * Bound to the main looper, so the refresh task always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean pending;
    public int retryCount;
    public final PaymentPoller refreshTask = new PaymentPoller(this, 1);
    public final Button button;
    public AlertDialog activationDialog, proDialog, paymentDialog;
    public final LicenseKeyListener prefsListener;
    public final WindowFocusListener focusListener;

    public LicenseController(MainActivity activity, Button button) {
        this.prefsListener = new LicenseKeyListener(this);
        this.focusListener = new WindowFocusListener(this);
        this.activity = activity;
        this.button = button;
        this.prefs = activity.getSharedPreferences("license", Context.MODE_PRIVATE);
        button.addOnAttachStateChangeListener(this);
        // An already attached view never gets the attach callback, so it is run by hand. Both
        // listeners are created above because that callback uses them.
        if (button.isAttachedToWindow())
            onViewAttachedToWindow(button);
    }

    /**
     * Builds the horizontal plan card, with the price on the left and the title and scope beside
     * it, and appends it to parent. It returns the price view so the caller can change the price
     * later, as PlanCheckedListener does.
     */
    public final TextView addPlanCard(LinearLayout parent, String price) {
        Context context = activity;
        ViewFactory factory = new ViewFactory(context);
        LinearLayout card = factory.createRow(LinearLayout.HORIZONTAL);
        card.setBackground(factory.createRoundedBackground(-15524565, -14470845, 14));
        card.setPadding(factory.dp(12), factory.dp(10), factory.dp(12), factory.dp(10));
        TextView priceView = factory.createText(price, 23, -9310508, true);
        priceView.setPadding(0, 0, factory.dp(12), 0);
        priceView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout details = factory.createRow(LinearLayout.VERTICAL);
        details.addView(factory.createText(context.getString(R.string.plan_title), 16, -722689, true));
        TextView scope = factory.createText(context.getString(R.string.plan_scope), 14,
                -3681568, false);
        scope.setPadding(0, factory.dp(3), 0, 0);
        details.addView(scope);
        card.addView(priceView);
        card.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, factory.dp(6), 0, factory.dp(6));
        parent.addView(card, params);
        return priceView;
    }

    public final boolean isAlive() {
        Activity activity = this.activity;
        // Needs all three checks. A living activity whose button has detached also counts as dead,
        // which matches the point where onViewDetachedFromWindow has already torn down the
        // listeners.
        return !activity.isDestroyed() && !activity.isFinishing() && button.isAttachedToWindow();
    }

    public final void dismissDialogs() {
        if (paymentDialog != null)
            paymentDialog.dismiss();
        if (proDialog != null)
            proDialog.dismiss();
        if (activationDialog != null)
            activationDialog.dismiss();
        // Cleared after dismissing, so a second call does nothing and no stale dialog is kept.
        paymentDialog = proDialog = activationDialog = null;
    }

    public final void refreshState() {
        boolean active = !prefs.getString("key", "").isEmpty();
        ViewFactory factory = new ViewFactory(activity);
        int tint = active ? -9376612 : -1058905;
        int text = active ? R.string.activated : R.string.buy;
        TextView button = this.button;
        button.setText(text);
        button.setTextColor(tint);
        button.setCompoundDrawables(factory.loadIcon(active ? "ic_check" : "ic_key", 21, tint), null, factory.loadIcon("ic_right", 16, -5983031), null);
        // Once a key is active, the usage counter in CastService is zeroed and every purchase or
        // activation dialog still open is closed.
        if (active) {
            CastService.usageCount = 0;
            dismissDialogs();
        }
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        refreshState();
        view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        // Posted rather than run directly, so the first refresh runs after the current attach pass
        // ends.
        handler.post(refreshTask);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        dismissDialogs();
        view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        // Drops any queued refresh so the task never runs against a detached button.
        handler.removeCallbacks(refreshTask);
    }
}

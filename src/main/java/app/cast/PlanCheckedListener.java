/*
 * Updates the plan card and pay button when the country radio selection changes. The radio ID
 * given as firstButtonId maps to "500 ₽" and any other ID, including -1 after a cleared selection,
 * maps to "$7".
 */
package app.cast;

import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import local.quest.tvcast.pro.R;

public final class PlanCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public final LicenseController controller;
    public final int firstButtonId;
    public final TextView priceView;
    public final Button payButton;

    public PlanCheckedListener(LicenseController controller, int firstButtonId, TextView priceView, Button payButton) {
        this.controller = controller;
        this.firstButtonId = firstButtonId;
        this.priceView = priceView;
        this.payButton = payButton;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        String price = checkedId == firstButtonId ?
                "500 ₽" : "$7";
        priceView.setText(price);
        // The same price string fills both the card and the pay button, so the two always agree.
        payButton.setText(controller.activity.getString(R.string.pay, price));
    }
}

/*
 * Runs one of two UI jobs on the main thread, picked by which constructor built it. Mode 0 reports
 * a failed payment: it checks the controller is still alive, runs the reset task, and shows a
 * localized error inside the payment dialog if that dialog is still open. Any other mode opens the
 * license dialog. With a stored key it shows an activated notice. Otherwise it builds the purchase
 * dialog from the plan JSON, records it in the controller, and wires its buttons to the given
 * client and controller. The four Object fields hold different types per mode and are cast back in
 * run.
 */
package app.cast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

import org.json.JSONObject;

public final class ProDialogTask implements Runnable {
    // 0 shows a payment error, 1 shows the license or purchase dialog
    public final int mode;
    /**
     * Holds the PaymentTask in mode 0 and the MainActivity in mode 1.
     */
    public final Object owner;
    /**
     * Holds the failure Exception in mode 0 and the pay Button in mode 1.
     */
    public final Object button;
    /**
     * Holds the payment AlertDialog in mode 0 and the plan JSONObject, which may be null, in mode
     * 1.
     */
    public final Object data;
    /**
     * Holds the message TextView in mode 0 and the LicenseClient in mode 1.
     */
    public final Object target;
    public final LicenseController controller;

    public ProDialogTask(LicenseController controller, PaymentTask resetTask, Exception failure, AlertDialog paymentDialog, TextView paymentMessage) {
        this.mode = 0;
        this.controller = controller;
        this.owner = resetTask;
        this.button = failure;
        this.data = paymentDialog;
        this.target = paymentMessage;
    }

    public ProDialogTask(MainActivity activity, Button payButton, JSONObject plan, LicenseClient client, LicenseController controller) {
        this.mode = 1;
        this.owner = activity;
        this.button = payButton;
        this.data = plan;
        this.target = client;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Stops here once the activity is finishing or the license button has left the
                // window, so no views of a dead screen are touched.
                if (!controller.isAlive()) return;
                PaymentTask resetTask = (PaymentTask) this.owner;
                resetTask.run();
                Context ctx = controller.activity;
                // Falls back to the generic error text. The loop below swaps in one of four known
                // strings when the exception message equals it exactly, so only those messages
                // reach the user.
                String paymentMessage =
                        ctx.getString(R.string.pay_error);
                for (int res : new int[]{R.string.pay_support, R.string.pay_invalid, R.string.pay_wait, R.string.closed})
                    if (ctx.getString(res).equals(((Exception) this.button).getMessage()))
                        paymentMessage = ctx.getString(res);
                // The user may have closed the dialog while the request ran, and then the message
                // is dropped.
                if (((AlertDialog) this.data).isShowing()) {
                    TextView messageView = (TextView) this.target;
                    messageView.setText(paymentMessage);
                    messageView.setVisibility(View.VISIBLE);
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.owner;
                // Any mode other than 0 lands here. The pay button is enabled again before any
                // early return, so the user can retry.
                if (activity.isDestroyed() || activity.isFinishing()) return;
                ((Button) this.button).setEnabled(true);
                SharedPreferences prefs = activity.getSharedPreferences("license", Context.MODE_PRIVATE);
                // A non-empty stored key means the app is already licensed, so only a confirmation
                // dialog is shown and no plan is read.
                if (!prefs.getString("key", "").isEmpty()) {
                    ViewFactory factory = new ViewFactory(activity);
                    TextView status = factory.createText(
                            activity.getString(R.string.activated), 18,
                            -9376612, true);
                    status.setCompoundDrawables(factory.loadIcon("ic_check", 24, -9376612), null, null, null);
                    status.setCompoundDrawablePadding(factory.dp(12));
                    status.setPadding(factory.dp(24), factory.dp(20), factory.dp(24), factory.dp(12));
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.license)
                            .setView(status)
                            .setPositiveButton(R.string.close, null)
                            .show();
                    return;
                }
                JSONObject plan = (JSONObject) this.data;
                // With a null plan nothing more is shown beyond the re-enabled button.
                if (plan != null) {
                    LinearLayout details = new LinearLayout(activity);
                    details.setOrientation(LinearLayout.VERTICAL);
                    int pad = Math.round(24 *
                            activity.getResources().getDisplayMetrics().density);
                    details.setPadding(pad, pad / 2, pad, 0);
                    TextView info = new TextView(activity);
                    String ru = plan.optString("ru");
                    String intl = plan.optString("intl");
                    String contact = plan.optString("contact");
                    String payment = activity.getString(R.string.trial_summary);
                    // Without the "lava" flag, the text is the plan title, its scope and the terms
                    // filled with "500 ₽" and "$7", followed by the trial summary.
                    if (!plan.optBoolean("lava"))
                        payment = activity.getString(R.string.plan_title) +
                                "\n" + activity.getString(R.string.plan_scope) +
                                "\n" + activity.getString(
                                R.string.terms, "500 ₽", "$7"
                        ) + "\n" + payment;
                    String links;
                    // The region only sets the order of the links. For "RU" the domestic link
                    // comes before the international one, and any other region reverses them. An
                    // empty link is skipped together with its heading.
                    if ("RU".equals(plan.optString("region")))
                        links = (ru.isEmpty() ? "" :
                                "\n\n" + activity.getString(R.string.pay_ru) + '\n' + ru) +
                                (intl.isEmpty() ? "" :
                                        "\n\n" + activity.getString(R.string.pay_other) + '\n' + intl);
                    else
                        links = (intl.isEmpty() ? "" :
                                "\n\n" + activity.getString(R.string.pay_other) + '\n' + intl) +
                                (ru.isEmpty() ? "" :
                                        "\n\n" + activity.getString(R.string.pay_ru) + '\n' + ru);
                    // With no link, no "lava" flag and no "key" entry, a notice replaces the
                    // links: "closed" when the plan has any region, "unavailable" when it has
                    // none. contains is true even for a stored empty key, and then no notice is
                    // added.
                    if (links.isEmpty() && !plan.optBoolean("lava") &&
                            !activity.getSharedPreferences("license", Context.MODE_PRIVATE)
                                    .contains("key"))
                        links = "\n\n" + activity.getString(plan.has("region") ?
                                R.string.closed : R.string.unavailable);
                    links += (contact.isEmpty() ? "" :
                            "\n\n" + activity.getString(R.string.contact, contact));
                    info.setText(payment + links);
                    info.setTextIsSelectable(true);
                    details.addView(info);
                    new EulaView(activity).attach(details, false);
                    LinearLayout lavaBox = new LinearLayout(activity);
                    lavaBox.setOrientation(LinearLayout.VERTICAL);
                    details.addView(lavaBox);
                    ScrollView scrollView = new ScrollView(activity);
                    scrollView.addView(details);
                    // The neutral button gets a null listener here and its own click listener
                    // below. A listener set directly on the Button replaces the dialog's
                    // auto-dismiss, so the dialog stays open while the key flow runs. getButton
                    // only returns the button after show.
                    AlertDialog paymentDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_pro)
                            .setView(scrollView)
                            .setNegativeButton(R.string.close, null)
                            .setNeutralButton(R.string.have_key, null)
                            .show();
                    // Recorded so that dismissDialogs can close this dialog when the key becomes
                    // active or the button detaches.
                    controller.proDialog = paymentDialog;
                    Button haveKey = paymentDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    haveKey.setAllCaps(false);
                    LicenseClient client = (LicenseClient) this.target;
                    haveKey.setOnClickListener(new LicenseClickHandler(activity, client, controller, 2));
                    // Only plans with the "lava" flag get the in-dialog order form below.
                    if (!plan.optBoolean("lava")) return;
                    Context ui = controller.activity;
                    TextView legal = new TextView(ui);
                    boolean russian = "ru".equals(ui.getResources().getConfiguration().getLocales().get(0).getLanguage());
                    // A device whose first locale language is Russian gets the unsuffixed legal
                    // pages. Every other language gets the "-en" variants.
                    String suffix = russian ? "" : "-en";
                    legal.setText(ui.getString(R.string.pay_note) +
                            "\nhttps://vendor.example/offer" + suffix + "  ·  " +
                            "https://vendor.example/privacy" + suffix);
                    Linkify.addLinks(legal, Linkify.WEB_URLS);
                    lavaBox.addView(legal);
                    RadioGroup countries = new RadioGroup(ui);
                    // The two radio buttons get generated IDs. Child 0 is always the domestic
                    // option and child 1 the other one, and the listeners below rely on that
                    // order.
                    for (int resId : new int[]{R.string.pay_ru, R.string.pay_other}) {
                        RadioButton country = new RadioButton(ui);
                        country.setId(View.generateViewId());
                        country.setText(resId);
                        countries.addView(country);
                    }
                    lavaBox.addView(countries);
                    EditText email = new EditText(ui);
                    email.setHint("Email · Lava.top");
                    email.setSingleLine(true);
                    email.setSaveEnabled(false);
                    email.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    lavaBox.addView(email);
                    TextView lavaStatus = new TextView(ui);
                    lavaStatus.setVisibility(View.GONE);
                    lavaStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                    lavaBox.addView(lavaStatus);
                    // The card starts with an empty price. The check call below fills it in.
                    TextView lavaPrice = controller.addPlanCard(lavaBox, "");
                    Button lavaButton = new Button(ui);
                    lavaButton.setAllCaps(false);
                    lavaBox.addView(lavaButton);
                    int ruId = countries.getChildAt(0).getId(), otherId = countries.getChildAt(1).getId();
                    // The listener is installed before check so that check fires it once and sets
                    // the card price and the button text. In reverse order the button would start
                    // blank.
                    countries.setOnCheckedChangeListener(new PlanCheckedListener(controller, ruId, lavaPrice, lavaButton));
                    // The default choice follows the locale, so a Russian locale gets "500 ₽" and
                    // any other gets "$7".
                    countries.check(russian ? ruId : otherId);
                    lavaButton.setOnClickListener(new OrderClickListener(controller, lavaStatus, email, countries, ruId, lavaButton, paymentDialog, client,
                            lavaPrice));
                }
            }
        }
    }
}

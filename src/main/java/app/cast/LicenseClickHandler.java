/*
 * Serves three click actions of the license screen, chosen by kind: kind 0 copies the device id of
 * a LicenseClient to the clipboard, kind 1 starts a background license check, and any other kind
 * opens the key-entry dialog. Because data and button are typed Object, what they hold depends on
 * kind and each branch casts them. In the dialog branch, button must hold the LicenseController,
 * not a Button. The dialog builds a nested kind 0 handler for its copy button and hands the typed
 * key to ActivateClickListener.
 */
package app.cast;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class LicenseClickHandler implements View.OnClickListener {
  public final int kind;
  public final MainActivity activity;
  public final Object data;
  public final Object button;

  /**
   * Used for kind 0 with a real Button, and for the dialog kind with the LicenseController passed
   * as button. A wrong pairing fails with a ClassCastException in onClick.
   */
  public LicenseClickHandler(MainActivity activity, LicenseClient data, Object button, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.data = data;
    this.button = button;
  }

  /**
   * Always kind 1: the check button disables itself, and the controller travels on to
   * LicenseCheckTask.
   */
  public LicenseClickHandler(Button button, MainActivity activity, LicenseController controller) {
    this.kind = 1;
    this.button = button;
    this.activity = activity;
    this.data    = controller;
  }

  @Override
public final void onClick(View view){
   switch(this.kind){
       case 0: {
           Button button = (Button) this.button;
           MainActivity activity = this.activity;
           // The button label stays "copied" afterwards; nothing here restores the original text.
           activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Quest", ((LicenseClient) this.data).deviceId));
           button.setText(activity.getString(R.string.copied));
           break;
       }
       case 1: {
           Button button = (Button) this.button;
           // Disabled before the thread starts so repeated taps cannot launch parallel checks;
           // ToastTask re-enables it when the check fails.
           button.setEnabled(false);
           new Thread(new LicenseCheckTask(button, this.activity, (LicenseController) this.data), "Quest license identity").start();
           break;
       }
       default: {
           Button button;
           EditText keyField;
           LicenseController controller;
           MainActivity activity = this.activity;
           final LinearLayout linearLayout = new LinearLayout(activity);
           linearLayout.setOrientation(LinearLayout.VERTICAL);
           linearLayout.setGravity(Gravity.CENTER_VERTICAL);
           // Converts density-independent units to pixels. With density 2.0, 24 dp gives 48 px on
           // the left and right, and 12 dp gives 24 px on top.
           final int dp24 = Math.round(activity.getResources().getDisplayMetrics().density * 24.0f);
           linearLayout.setPadding(dp24, Math.round(12.0f * activity.getResources().getDisplayMetrics().density), Math.round(24.0f * activity.getResources().getDisplayMetrics().density), 0);
           Button copyButton = new Button(activity);
           copyButton.setText(activity.getString(R.string.copy));
           copyButton.setAllCaps(false);
           linearLayout.addView(copyButton);
           LicenseClient client = (LicenseClient) this.data;
           copyButton.setOnClickListener(new LicenseClickHandler(activity, client, copyButton, 0));
           keyField = new EditText(activity);
           keyField.setSingleLine(true);
           keyField.setSaveEnabled(false);
           keyField.setHint(activity.getString(R.string.key));
           keyField.setInputType(524433);
           linearLayout.addView(keyField);
           ScrollView scrollView = new ScrollView(activity);
           scrollView.addView(linearLayout);
           // Both dialog buttons get null listeners here; the positive one is replaced after
           // show().
           AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.have_key).setView(scrollView).setNegativeButton(activity.getString(R.string.close), null).setPositiveButton(activity.getString(R.string.activate), null).create();
           dialog.show();
           controller = (LicenseController) this.button;
           controller.activationDialog = dialog;
           // getButton only returns the button once the dialog is showing. A listener set directly
           // on it replaces the default dismiss-on-click, so a rejected key leaves the dialog
           // open.
           button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
           button.setOnClickListener(new ActivateClickListener(keyField, activity, button, client, controller));
           break;
       }
   }
}
}

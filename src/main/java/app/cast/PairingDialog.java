/*
 * Pairs with a TV at the host and port given in the arguments. onStart creates one
 * BeamVideoSender, starts pairing and runs the PollRunnable on the main-thread handler, which
 * reacts to the session state, while ClickListener sends the PIN. onDestroyView stops polling and
 * disconnects, so reopening starts a fresh session.
 */
package app.cast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PairingDialog extends DialogFragment {
    public BeamVideoSender session;
    public EditText pinInput;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PollRunnable poller = new PollRunnable(1, this);
    public TextView statusText;
    public Button submitButton;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp of padding to pixels; the bottom padding is left at zero.
        int padding = Math.round(getResources().getDisplayMetrics().density * 20.0f);
        linearLayout.setPadding(padding, padding, padding, 0);
        TextView textView = new TextView(getActivity());
        this.statusText = textView;
        textView.setText("Запрашиваю код на телевизоре…");
        linearLayout.addView(this.statusText);
        EditText editText = new EditText(getActivity());
        this.pinInput = editText;
        editText.setHint("Код с экрана телевизора");
        this.pinInput.setSingleLine(true);
        // Input type 18 is a numeric password field. Saving is turned off so a typed code is not
        // restored after recreation.
        this.pinInput.setInputType(18);
        this.pinInput.setSaveEnabled(false);
        linearLayout.addView(this.pinInput);
        // The positive button gets a null listener here and its real one in onStart, so a click
        // does not dismiss the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("name")).setView(linearLayout).setNegativeButton("Закрыть", null).setPositiveButton("Ввести код", null).create();
    }

    @Override
    public final void onDestroyView() {
        this.handler.removeCallbacks(this.poller);
        BeamVideoSender beamVideoSender = this.session;
        if (beamVideoSender != null) {
            beamVideoSender.session.disconnect();
        }
        this.session = null;
        super.onDestroyView();
    }

    @Override
    public final void onStart() {
        super.onStart();
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // Flag 128 keeps the screen on while the dialog is shown.
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        this.submitButton = b;
        b.setEnabled(false);
        this.submitButton.setOnClickListener(new ClickListener(this, 0));
        // The session is created only once. If pairing fails to start, the error is shown, the
        // session is dropped and the poller is not started.
        if (this.session == null) {
            try {
                BeamVideoSender beamVideoSender = new BeamVideoSender(getActivity());
                this.session = beamVideoSender;
                BaseBundle arguments = getArguments();
                beamVideoSender.session.pairOnly(arguments.getString("host"), arguments.getInt("port"));
            } catch (Exception e) {
                this.statusText.setText("Ошибка сопряжения: " + e.getMessage());
                this.session = null;
                return;
            }
        }
        // Removing pending callbacks before running avoids two polling chains when onStart runs
        // again.
        this.handler.removeCallbacks(this.poller);
        this.poller.run();
    }
}

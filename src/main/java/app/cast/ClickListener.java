/*
 * Button handler chosen by kind: kind 0 submits the pairing PIN from a PairingDialog, and other
 * kinds start an update check on an UpdateFragment.
 */
package app.cast;

import android.app.Fragment;
import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Fragment fragment;

    public ClickListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PairingDialog pairingDialog = (PairingDialog) this.fragment;
                String pin = pairingDialog.pinInput.getText().toString().trim();
                BeamVideoSender beamVideoSender = pairingDialog.session;
                // Acts only when text was entered and the session is waiting for a PIN; otherwise
                // the click does nothing.
                if (!pin.isEmpty() && beamVideoSender != null && beamVideoSender.pinPending) {
                    if (beamVideoSender.pinPending && beamVideoSender.errorMessage == null && !pin.trim().isEmpty()) {
                        // Clearing pinPending first stops the poller from re-enabling the button
                        // until the TV asks for a code again.
                        beamVideoSender.pinPending = false;
                        beamVideoSender.session.submitPin(pin);
                    }
                    pairingDialog.pinInput.setText("");
                    pairingDialog.submitButton.setEnabled(false);
                    pairingDialog.statusText.setText("Телевизор проверяет код…");
                    return;
                }
                return;
            default:
                ((UpdateFragment) this.fragment).checkForUpdate(true);
                return;
        }
    }
}

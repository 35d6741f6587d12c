/*
 * Periodic UI poller picked by kind. Kind 0 refreshes a MainActivity every 350 ms. Any other kind
 * watches a PairingDialog's BeamVideoSender every 200 ms. Each run re-posts itself on the target's
 * handler, so one call starts a loop that lasts until a run returns without re-posting or the
 * callbacks are removed.
 */
package app.cast;

import local.quest.tvcast.MainActivity;

public final class PollRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PollRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 never stops by itself; only removing it from the activity's handler ends that
        // loop.
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.refreshUi();
                mainActivity.handler.postDelayed(this, 350L);
                return;
            default:
                PairingDialog pairingDialog = (PairingDialog) this.target;
                BeamVideoSender beamVideoSender = pairingDialog.session;
                // With no session (none created, or cleared when the dialog view is destroyed),
                // polling ends without re-posting.
                if (beamVideoSender == null) {
                    return;
                }
                // An error or a completed pairing is final: the status shows the outcome, both
                // controls are disabled and nothing is re-posted.
                if (beamVideoSender.errorMessage != null || pairingDialog.session.sessionReady) {
                    // An error ending with "pair-setup M4 error: 2" is replaced by a fixed
                    // code-rejected message; any other error text is shown as is, followed by a
                    // hint to close and request the code again.
                    boolean codeRejected = pairingDialog.session.errorMessage != null && pairingDialog.session.errorMessage.endsWith("pair-setup M4 error: 2");
                    String message = codeRejected ? "Телевизор отклонил проверку кода (M4, ошибка 2)." : pairingDialog.session.errorMessage;
                    pairingDialog.statusText.setText(pairingDialog.session.sessionReady ? "Телевизор связан. Закройте окно и начните трансляцию." : message + "\nЧтобы запросить код ещё раз, закройте окно и нажмите «Показать код на ТВ».");
                    pairingDialog.pinInput.setEnabled(false);
                    pairingDialog.submitButton.setEnabled(false);
                    return;
                }
                // The disabled-button check makes the prompt, enabling and focusing happen once
                // per PIN request, because the submit click disables the button again.
                if (pairingDialog.session.pinPending && !pairingDialog.submitButton.isEnabled()) {
                    pairingDialog.statusText.setText("Введите код, который телевизор показывает сейчас.");
                    pairingDialog.submitButton.setEnabled(true);
                    pairingDialog.pinInput.requestFocus();
                }
                pairingDialog.handler.postDelayed(this, 200L);
                return;
        }
    }
}

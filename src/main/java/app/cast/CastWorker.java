/*
 * Runs one of several background or UI jobs, chosen by kind, with two untyped arguments cast by
 * each case. Kinds 0 and 1 forward to CastService; 2 and 3 report licence results; any other kind
 * loops reading length-prefixed Cast frames into a sender's inbox until its socket closes or
 * reading fails.
 */
package app.cast;

import android.content.Intent;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;

import local.quest.tvcast.CastService;
import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

import org.json.JSONObject;

public final class CastWorker implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public CastWorker(final Object first, final Object second, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final var service = (CastService) first;
                final var intent = (Intent) second;
                service.runCast(intent);
                break;
            }
            case 1: {
                final var service = (CastService) first;
                final var message = (String) second;
                // Reports the message with option 0.
                CastService.finish(service, 0, message);
                break;
            }
            case 2: {
                final var controller = (LicenseController) first;
                final var response = (JSONObject) second;
                // The toast is skipped if the controller is no longer alive.
                if (!controller.isAlive()) break;
                if (controller.activationDialog != null) {
                    controller.activationDialog.dismiss();
                }
                Toast.makeText(controller.activity,
                        "review".equals(response.optString("state"))
                                ? R.string.pay_support : R.string.pay_error, Toast.LENGTH_LONG).show();
                break;
            }
            case 3: {
                final var activity = (MainActivity) first;
                final var controller = (LicenseController) second;
                // The trial counter is reset even when the activity is already destroyed, since
                // that check comes after it.
                CastService.usageCount = 0;
                if (activity.isDestroyed()) break;
                controller.dismissDialogs();
                Toast.makeText(activity, activity.getString(R.string.activated),
                        Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                final var sender = (CastSender) first;
                final var input = (DataInputStream) second;
                try {
                    while (!sender.socket.isClosed()) {
                        // readInt reads a 4-byte big-endian length; only 1 to 65536 bytes are
                        // accepted, so a corrupt length cannot force a huge allocation.
                        int payloadLength = input.readInt();
                        if (payloadLength <= 0 || payloadLength > 65536) {
                            throw new IOException("Invalid Cast frame size");
                        }
                        byte[] payload = new byte[payloadLength];
                        input.readFully(payload);
                        // A full inbox is treated as a failure rather than blocking the reader.
                        if (!sender.inbox.offer(ProtoMessage.parse(payload))) {
                            throw new IOException(LocaleHelper.appResources.getString(R.string.cast_full, new Object[0]));
                        }
                    }
                } catch (IOException e) {
                    // End of stream, a bad size or an overflow all end the loop here and are kept
                    // in sender.failure for the sender to see.
                    sender.failure = e;
                }
                break;
            }
        }
    }
}

/*
 * Defers one of two calls to a Runnable: a status report to CastService, or
 * UpdateFragment.finishWithMessage.
 */
package app.cast;

import android.app.Activity;
import android.content.ComponentCallbacks2;

import local.quest.tvcast.CastService;

public final class CastDispatchTask implements Runnable {
    public final int number;

    public final Object payload;

    /**
     * Typed as ComponentCallbacks2 so that one field can hold either target; kind records which
     * constructor ran and how to cast it.
     */
    public final ComponentCallbacks2 target;

    public final int kind;

    public CastDispatchTask(final UpdateFragment target, final Activity payload, final int number) {
        kind = 1;
        this.target = target;
        this.payload = payload;
        this.number = number;
    }

    public CastDispatchTask(final CastService target, final int number, final String payload) {
        kind = 0;
        this.target = target;
        this.number = number;
        this.payload = payload;
    }

    public void run() {
        switch (kind) {
            case 0 -> { final var service = (CastService) target;
                final var errorCode = number;
                final var message = (String) payload;
                // The number is passed as the error code and the string as the message.
                CastService.finish(service, errorCode, message); }
            default -> { final var owner = (UpdateFragment) target;
                final var activity = (Activity) payload;
                final var messageId = number;
                // The number is passed on as the message id.
                UpdateFragment.finishWithMessage(owner, activity, messageId); }
        }
    }
}

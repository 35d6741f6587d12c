/*
 * Receives an exception from an asynchronous job and stores it in the service's error field.
 */
package app.cast;

import java.util.function.Consumer;

import local.quest.tvcast.CastService;

public final class CastErrorHandler implements Consumer {
    public final CastService service;
    public final int kind;

    public CastErrorHandler(final CastService service, final int kind) {
        this.service = service;
        this.kind = kind;
    }

    public void accept(final Object message) {
        final var service = this.service;
        final var error = (Exception) message;
        switch (kind) {
            // Kind 0 also closes the service's server if one exists; other kinds only record the
            // error.
            case 0 -> {
                service.failure = error;
                final var server = service.hlsServer;
                if (server != null) server.close();
            }
            default -> service.failure = error;
        }
    }
}

/*
 * Returns true once the CastService's stopped flag is set or its error field holds an exception,
 * and false otherwise.
 */
package app.cast;

import java.util.function.BooleanSupplier;

import local.quest.tvcast.CastService;

public final class ServiceActiveSupplier implements BooleanSupplier {
    public final CastService service;

    public ServiceActiveSupplier(CastService castService) {
        this.service = castService;
    }

    @Override
    public final boolean getAsBoolean() {
        CastService castService = this.service;
        return castService.stopRequested || castService.failure != null;
    }
}

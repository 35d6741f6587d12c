/*
 * Starts a LicenseLease on behalf of a CastService; both kinds do exactly the same thing.
 */
package app.cast;

import java.io.IOException;

import local.quest.tvcast.CastService;

public final class ServiceTask {
    public final int kind;
    public final CastService service;
    public final LicenseLease action;

    public ServiceTask(CastService castService, LicenseLease licenseLease, int i) {
        this.kind = i;
        this.service = castService;
        this.action = licenseLease;
    }

    public final void execute() throws IOException {
        switch (kind) {
            case 0:
                CastService service = this.service;
                LicenseLease licenseLease = this.action;
                boolean running = CastService.sessionActive;
                try {
                    // A failing start is stored in service.failure before rethrowing, which makes
                    // ServiceActiveSupplier return true while the caller still gets the
                    // IOException.
                    licenseLease.ensureLicensed();
                    return;
                } catch (IOException e) {
                    service.failure = e;
                    throw e;
                }
            // Same steps as kind 0 in a separate branch.
            default:
                CastService service2 = this.service;
                LicenseLease licenseLease2 = this.action;
                boolean running2 = CastService.sessionActive;
                try {
                    licenseLease2.ensureLicensed();
                    return;
                } catch (IOException e2) {
                    service2.failure = e2;
                    throw e2;
                }
        }
    }
}

/*
 * When the system ends the media projection, marks the CastService stopped, which makes
 * ServiceActiveSupplier return true; the status switches to the stopping text only while the
 * service is running.
 */
package app.cast;

import android.media.projection.MediaProjection;

import local.quest.tvcast.CastService;
import local.quest.tvcast.pro.R;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final CastService service;

    public ProjectionStopCallback(CastService castService) {
        this.service = castService;
    }

    @Override
    public final void onStop() {
        boolean running = CastService.running;
        CastService castService = this.service;
        castService.stopped = true;
        if (CastService.running) {
            CastService.status = castService.getString(R.string.stopping);
        }
    }
}

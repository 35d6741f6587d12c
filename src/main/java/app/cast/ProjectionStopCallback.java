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
        CastService castService = this.service;
        castService.stopRequested = true;
        if (CastService.sessionActive) {
            CastService.statusText = castService.getString(R.string.stopping);
        }
    }
}

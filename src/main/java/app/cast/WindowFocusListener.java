/*
 * When the window regains focus, resets the controller's retry counter and schedules a fresh
 * license refresh at once. Losing focus does nothing.
 */
package app.cast;

import android.view.ViewTreeObserver;

public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final LicenseController controller;

    public WindowFocusListener(LicenseController controller) {
        this.controller = controller;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            controller.retryCount = 0;
            // Removing first drops every queued copy of the refresh task, so the post leaves
            // exactly one copy pending instead of stacking runs.
            controller.handler.removeCallbacks(controller.refreshTask);
            controller.handler.post(controller.refreshTask);
        }
    }
}

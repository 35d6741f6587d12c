/*
 * Refreshes the license button whenever the "key" preference changes. Changes to any other
 * preference are ignored.
 */
package app.cast;

import android.content.SharedPreferences;

public final class LicenseKeyListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final LicenseController controller;

    public LicenseKeyListener(LicenseController controller) {
        this.controller = controller;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("key".equals(key))
            controller.refreshState();
    }
}

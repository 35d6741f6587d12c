/*
 * Stores the picked row index directly as the quality preset, saves it under "preset" and redraws
 * the activity.
 */
package app.cast;

import java.util.function.IntConsumer;

import local.quest.tvcast.MainActivity;

public final class PresetSelectListener implements IntConsumer {
    public final MainActivity activity;

    public PresetSelectListener(final MainActivity activity) {
        this.activity = activity;
    }

    public void accept(final int which) {
        final var app = activity;
        app.qualityPreset = which;
        app.prefs.edit().putInt("preset", app.qualityPreset).apply();
        app.refreshUi();
    }
}

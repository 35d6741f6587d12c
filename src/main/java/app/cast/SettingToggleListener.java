/*
 * Saves a switch's state, with kind choosing both the type of target and the key.
 */
package app.cast;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import local.quest.tvcast.MainActivity;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public SettingToggleListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onCheckedChanged(final android.widget.CompoundButton button, final boolean isChecked) {
        switch (kind) {
            // Kind 0 expects target to be SharedPreferences and writes "player"; any other kind
            // expects a MainActivity and writes "sound" to its prefs.
            case 0 -> { final var prefs = (SharedPreferences) target;
                prefs.edit().putBoolean("player", isChecked).apply(); }
            default -> { final var app = (MainActivity) target;
                app.prefs.edit().putBoolean("sound", isChecked).apply(); }
        }
    }
}

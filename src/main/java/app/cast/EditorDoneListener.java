/*
 * Hides the settings panel on any editor action.
 */
package app.cast;

import android.view.KeyEvent;
import android.widget.TextView;

import local.quest.tvcast.MainActivity;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorDoneListener(final MainActivity activity) {
        this.activity = activity;
    }

    public boolean onEditorAction(final android.widget.TextView view, final int actionId, final KeyEvent event) {
        activity.setSettingsVisible(false);
        // Returning true consumes the action, so the default editor handling does not run.
        return true;
    }
}

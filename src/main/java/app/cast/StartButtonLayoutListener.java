/*
 * Recentres the start button's icon and label whenever the button's width changes, because
 * MainActivity.centerStartLabel computes the left padding from that width. Layout passes that keep
 * the width, including ones caused by the padding change itself, do nothing.
 */
package app.cast;

import android.view.View;

import local.quest.tvcast.MainActivity;

public final class StartButtonLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public StartButtonLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft) {
            activity.centerStartLabel();
        }
    }
}

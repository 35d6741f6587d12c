/*
 * Gives one dialog row a fixed value: a click dismisses the dialog, then passes that value to the
 * shared callback.
 */
package app.cast;

import android.app.Dialog;
import android.view.View;

import java.util.function.IntConsumer;

public final class DialogChoiceListener implements View.OnClickListener {
    public final Dialog dialog;
    public final IntConsumer callback;
    public final int value;

    public DialogChoiceListener(final Dialog dialog, final IntConsumer callback, final int value) {
        this.dialog = dialog;
        this.callback = callback;
        this.value = value;
    }

    public void onClick(final View v) {
        dialog.dismiss();
        callback.accept(value);
    }
}

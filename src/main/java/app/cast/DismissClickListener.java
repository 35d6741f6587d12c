/*
 * Closes the given dialog when its view is clicked; both modes end with dismiss(), so mode does
 * not change what the user sees.
 */
package app.cast;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
  public final int mode;
  public final Dialog dialog;

  public DismissClickListener(Dialog dialog, int mode) {
    this.mode = mode;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View view) {
    Dialog dialog = this.dialog;
    switch (mode) {
      case 0:
        dialog.dismiss();
        return;
      default:
        dialog.dismiss();
        return;
    }
  }
}

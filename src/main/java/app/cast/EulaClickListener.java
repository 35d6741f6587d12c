/*
 * Handles the EULA buttons by mode. Mode 0 declines by finishing the activity, and mode 1 records
 * acceptance in the "eula" preferences. It then recreates the activity so it starts again in the
 * accepted state. Any other mode shows the content from buildContent in a full-screen dialog
 * without a title.
 */
package app.cast;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import local.quest.tvcast.MainActivity;

public final class EulaClickListener implements View.OnClickListener {
  public final int mode;
  public final EulaView eula;

  public EulaClickListener(EulaView eula, int mode) {
    this.mode = mode;
    this.eula = eula;
  }

  @Override
public final void onClick(View v) {
   switch(mode) {
       case 0:
           eula.activity.finish();
           return;
       case 1:
           EulaView view = eula;
           MainActivity activity = view.activity;
           // apply() writes asynchronously, but the in-memory preferences already hold the new
           // values when recreate() runs.
           activity.getSharedPreferences("eula", 0).edit().putString("edition", "2026-12-13.2").putLong("acceptedAt", System.currentTimeMillis()).apply();
           activity.recreate();
           return;
       default:
           Dialog dialog = new Dialog(eula.activity);
           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           dialog.setContentView(eula.buildContent(dialog));
           dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF080D17));
           dialog.show();
           // Set after show().
           dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
           return;
   }
}
}

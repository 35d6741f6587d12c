/*
 * Shows a dialog whose scrollable, selectable text joins two bundled notice assets, read line by
 * line into one string.
 */
package app.cast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import local.quest.tvcast.pro.R;

public final class LicenseDialogFragment extends DialogFragment {
  @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
    var context = getActivity();
    var scrollView = new ScrollView(context);
    var textView = new TextView(context);
    // 18 dp in pixels, rounded; density 2.0 gives 36 px.
    var padding = Math.round(context.getResources().getDisplayMetrics().density * 18.0F);
    textView.setPadding(padding, padding, padding, padding);
    textView.setTextIsSelectable(true);
    var builder = new StringBuilder("VRBeam\n");
    for (var asset : new String[] {"notices.txt", "hls-LICENSE.txt"}) {
      try (var reader = new BufferedReader(
          new InputStreamReader(context.getAssets().open(asset), "UTF-8"))) {
        // notices.txt gets no heading; for hls-LICENSE.txt, splitting on the dash gives the
        // heading hls.
        if (!asset.equals("notices.txt")) {
          // Heading is the asset name up to the first dash
          builder.append("\n")
              .append(asset.split("-")[0])
              .append("\n");
        }
        for (String line; (line = reader.readLine()) != null; ) {
          builder.append(line).append('\n');
        }
      } catch (IOException e) {
        // A missing or unreadable asset adds its name and error message in place of its text, and
        // the next asset is still read.
        builder.append(asset).append(" \u2014 ").append(e.getMessage());
      }
    }
    textView.setText(builder);
    scrollView.addView(textView);
    return new AlertDialog.Builder(context)
        .setTitle(R.string.library_info)
        .setView(scrollView)
        .setPositiveButton(R.string.close, null)
        .create();
  }
}

/*
 * Builds the EULA screens for one MainActivity. createView is the first-start screen with a title,
 * a short summary and buttons to read, accept or decline the agreement. buildContent is the
 * full-screen dialog content with the whole text from assets/eula.txt and a back button.
 * addFooter and attach add a link to that full text to an existing layout. isEulaAccepted tells
 * whether the current edition was accepted. Every button click goes through EulaClickListener.
 */
package app.cast;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class EulaView {
    /**
     * The accepted edition. EulaClickListener mode 1 writes the same literal, so the two must be
     * changed together; a new value asks every user to accept again.
     */
    public static final String EDITION = "2026-12-13.2";

    public final MainActivity activity;
    public final ViewFactory ui;

    public EulaView(MainActivity activity) {
        this.activity = activity;
        this.ui = new ViewFactory(activity);
    }

    /**
     * True when the "eula" preferences hold the current edition; a missing or older edition counts
     * as not accepted.
     */
    public static boolean isEulaAccepted(Context context) {
        return EDITION.equals(context.getSharedPreferences("eula", 0).getString("edition", null));
    }

    /**
     * The first-start screen. The dialog is not read; MainActivity passes null.
     */
    public View createView(Dialog dialog) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout column = ui.createRow(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_VERTICAL);
        column.setPadding(ui.dp(24), ui.dp(32), ui.dp(24), ui.dp(32));
        scroll.addView(column);

        column.addView(ui.createText(activity.getString(R.string.eula), 24, -722689, true));
        TextView summary = ui.createText(activity.getString(R.string.eula_summary), 15, -5983031, false);
        summary.setLineSpacing(ui.dp(4), 1);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = ui.dp(12);
        column.addView(summary, summaryParams);

        // Mode 2 opens the full text in a dialog, mode 1 accepts and mode 0 declines, which
        // finishes the activity.
        addButton(column, "ic_info", -9310508, R.string.eula_read, 2, 52, 24);
        Button accept = addButton(column, "ic_check", -16571354, R.string.accept, 1, 56, 24);
        // The accept button is accent-filled with dark text, like the start button.
        accept.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        accept.setBackground(ui.rippleOf(ui.createRoundedBackground(-9310508, 0, 16), 16));
        addButton(column, "ic_back", -5983031, R.string.decline, 0, 52, 10);
        return scroll;
    }

    private Button addButton(LinearLayout column, String icon, int color, int text, int mode,
            int height, int topMargin) {
        Button button = ui.createButton(icon, color);
        button.setText(activity.getString(text));
        if (mode != 2) {
            button.setCompoundDrawables(null, null, null, null);
            button.setGravity(Gravity.CENTER);
        }
        button.setOnClickListener(new EulaClickListener(this, mode));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(height));
        params.topMargin = ui.dp(topMargin);
        column.addView(button, params);
        return button;
    }

    /**
     * The full text for the dialog, in a centred column no wider than 580 dp, under a header whose
     * back button dismisses the dialog. If the asset cannot be read, the error message is shown
     * instead of the text.
     */
    public View buildContent(Dialog dialog) {
        String text;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("eula.txt"), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            text = builder.toString().trim();
        } catch (IOException e) {
            text = String.valueOf(e.getMessage());
        }

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(-16249577);
        LinearLayout layout = ui.createRow(LinearLayout.VERTICAL);
        layout.setPadding(ui.dp(10), ui.dp(14), ui.dp(10), ui.dp(12));
        int column = Math.min(ui.dp(580),
                ui.dp(activity.getResources().getConfiguration().screenWidthDp));
        root.addView(layout, new FrameLayout.LayoutParams(
                column, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

        LinearLayout header = ui.createRow(LinearLayout.HORIZONTAL);
        header.addView(ui.createIconButton("ic_back", activity.getString(R.string.back),
                new DismissClickListener(dialog, 0)), ui.dp(44), ui.dp(44));
        TextView title = ui.createText(activity.getString(R.string.eula), 19, -722689, true);
        title.setPadding(ui.dp(10), 0, 0, 0);
        header.addView(title);
        layout.addView(header);

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        TextView body = ui.createText(text, 15, -722689, false);
        body.setGravity(Gravity.START);
        body.setLineSpacing(ui.dp(4), 1);
        body.setPadding(ui.dp(10), ui.dp(14), ui.dp(10), ui.dp(14));
        scroll.addView(body);
        // Weight 1 gives the scroll view all height below the header.
        layout.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /**
     * Adds a link that opens the full text. With card true it is a full-width 52 dp row like the
     * other buttons of a settings card; with card false it is a small underlined accent text for
     * a plain layout such as the purchase dialog.
     */
    public void addFooter(LinearLayout parent, boolean card) {
        if (card) {
            Button row = ui.createButton("ic_check", -5983031);
            row.setText(activity.getString(R.string.eula));
            row.setOnClickListener(new EulaClickListener(this, 2));
            parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52));
            return;
        }
        TextView link = ui.createText(activity.getString(R.string.eula), 14, -9310508, false);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // 48 dp keeps the small link an easy touch target.
        link.setMinHeight(ui.dp(48));
        link.setFocusable(true);
        link.setBackground(ui.rippleOf(ui.createRoundedBackground(0, 0, 8), 8));
        link.setOnClickListener(new EulaClickListener(this, 2));
        parent.addView(link, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same as addFooter.
     */
    public void attach(LinearLayout parent, boolean card) {
        addFooter(parent, card);
    }
}

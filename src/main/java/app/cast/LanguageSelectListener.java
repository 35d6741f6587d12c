/*
 * Applies a language picked from a list whose rows must line up by index with
 * LocaleHelper.supportedLanguages.
 */
package app.cast;

import android.content.Context;
import android.os.LocaleList;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

import local.quest.tvcast.MainActivity;

public final class LanguageSelectListener implements IntConsumer {
    public final TextView labelView;
    public final MainActivity activity;
    public final List<CharSequence> labels;
    public final int selectedIndex;

    public LanguageSelectListener(final MainActivity activity, final int selectedIndex, final TextView labelView, final List labels) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.labelView = labelView;
        this.labels = labels;
    }

    public void accept(final int which) {
        // Picking the current language does nothing, which avoids a needless activity restart.
        if (which == selectedIndex) return;
        labelView.setText(labels.get(which));
        // The same index picks the language tag, so labels and supportedLanguages must share their
        // order.
        final var tag = LocaleHelper.supportedLanguages.get(which);
        final var localeManager = LocaleHelper.getLocaleManager(activity);
        if (localeManager != null) {
            localeManager.setApplicationLocales(LocaleList.forLanguageTags(tag));
        } else {
            // No LocaleManager: save the language tag and recreate the activity.
            activity.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString("language", tag).apply();
            activity.recreate();
        }
    }
}

/*
 * Applies a language picked from a list whose rows must line up by index with
 * LocaleHelper.supportedLanguages.
 */
package app.cast;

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
        final var app = activity;
        final var currentItem = selectedIndex;
        final var i = which;
        // Picking the current language does nothing, which avoids a needless activity restart.
        if (i == currentItem) return;
        labelView.setText(labels.get(i));
        // The same index picks the language tag, so labels and supportedLanguages must share their
        // order.
        final var tag = (String) LocaleHelper.supportedLanguages.get(i);
        final var localeManager = LocaleHelper.getLocaleManager(app);
        if (localeManager != null) {
            localeManager.setApplicationLocales(LocaleList.forLanguageTags(tag));
        } else {
            // No LocaleManager: save the language tag and recreate the activity.
            app.getSharedPreferences("language", 0).edit().putString("language", tag).apply();
            app.recreate();
        }
    }
}

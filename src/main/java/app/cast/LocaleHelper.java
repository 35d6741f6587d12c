/*
 * Chooses the UI language from a fixed list. On API 33 and later LocaleManager holds the per-app
 * choice, so wrapWithLocale returns the context unchanged; earlier, the language saved in the
 * language preferences is applied by wrapping both the given and the application context. Either
 * way appResources is refreshed for readers on other threads.
 */
package app.cast;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class LocaleHelper {
  // Selectable UI languages; the empty tag follows the system language
  public static final List<String> supportedLanguages = Arrays.asList(
      "",
      "en",
      "ru",
      "es",
      "de",
      "fr");
  public static volatile Resources appResources;

  public static Context wrapWithLocale(Context context) {
    var application = context.getApplicationContext();
    // Without LocaleManager the saved language is applied by hand
    if (getLocaleManager(context) == null) {
      var language = supportedLanguages.get(getSavedLanguageIndex(context));
      if (!language.isEmpty()) {
        var configuration = new Configuration();
        configuration.setLocale(Locale.forLanguageTag(language));
        context = context.createConfigurationContext(configuration);
        application = application.createConfigurationContext(configuration);
      }
    }
    appResources = application.getResources();
    return context;
  }

  public static LocaleManager getLocaleManager(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? context.getSystemService(LocaleManager.class)
        : null;
  }

  public static int getSavedLanguageIndex(Context context) {
    var localeManager = getLocaleManager(context);
    var language = "";
    if (localeManager != null) {
      var locales = localeManager.getApplicationLocales();
      if (!locales.isEmpty()) {
        language = locales.get(0).getLanguage();
      }
    } else {
      language = context.getSharedPreferences("language", Context.MODE_PRIVATE)
          .getString("language", "");
    }
    // A language not in the list gives -1 and falls back to index 0, the system language; on API
    // 33 and later only the first locale's language counts, so en-GB maps to en.
    return Math.max(0, supportedLanguages.indexOf(language));
  }
}

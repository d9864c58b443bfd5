package ma.achamel.data;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * Langue de l'interface, arabe marocain par défaut. Le choix est mémorisé dans les préférences de
 * l'app ; {@link #wrap} applique la locale choisie à un contexte.
 */
public final class AppLocale {

  public static final String DEFAULT = "ar-MA";
  private static final String KEY = "lang";

  private AppLocale() {}

  public static void save(Context c, String tag) {
    c.getApplicationContext()
        .getSharedPreferences("achamel", Context.MODE_PRIVATE)
        .edit()
        .putString(KEY, tag)
        .apply();
  }

  /**
   * Order of precedence: the saved tag, then the AppCompatDelegate locales, then DEFAULT. An empty
   * saved string counts as unset.
   */
  public static String tag(Context c) {
    String saved =
        c.getApplicationContext()
            .getSharedPreferences("achamel", Context.MODE_PRIVATE)
            .getString(KEY, null);
    if (saved != null && !saved.isEmpty()) return saved;
    // Sinon, les locales appliquées via AppCompatDelegate.
    try {
      LocaleListCompat l = AppCompatDelegate.getApplicationLocales();
      if (!l.isEmpty()) return l.toLanguageTags();
    } catch (RuntimeException ignored) {
    }
    return DEFAULT;
  }

  public static Context wrap(Context base) {
    Locale loc = Locale.forLanguageTag(tag(base));
    // The copy changes only locale and layout direction in the returned context, leaving the base
    // configuration as it was.
    Configuration cfg = new Configuration(base.getResources().getConfiguration());
    cfg.setLocales(new LocaleList(loc));
    // Layout direction follows the locale, so an Arabic tag gives right-to-left.
    cfg.setLayoutDirection(loc);
    return base.createConfigurationContext(cfg);
  }
}

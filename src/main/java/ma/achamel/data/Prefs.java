package ma.achamel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Réglages de lecture et collection de signets persistés localement (SharedPreferences). Un signet
 * enregistre la sourate, le verset, une note libre et une couleur de surlignage.
 */
public final class Prefs {

  /**
   * ARGB values, all fully opaque (alpha FF).
   */
  public static final int[] MARK_COLORS = {0xFFD4AE59, 0xFF2FA284, 0xFF4F7FC9, 0xFFC9574F};
  public static final int MIN_TEXT = 18;
  public static final int MAX_TEXT = 44;
  private static final Gson GSON = new Gson();
  /**
   * Same "achamel" file as AppLocale, which stores "lang" there, so keys in both classes must not
   * collide.
   */
  private final SharedPreferences sp;

  public Prefs(Context c) {
    sp =
        c.getApplicationContext()
            .getSharedPreferences("achamel", Context.MODE_PRIVATE);
  }

  /** Dernière page ouverte. */
  public int lastPage() {
    return sp.getInt("quran.page", 1);
  }

  public void setLastPage(int p) {
    sp.edit().putInt("quran.page", p).apply();
  }

  /** Récitateur mémorisé. */
  public String reciter() {
    return sp.getString("quran.reciter", "qazabri");
  }

  public void setReciter(String id) {
    sp.edit().putString("quran.reciter", id).apply();
  }

  public float speed() {
    return sp.getFloat("quran.speed", 1f);
  }

  public void setSpeed(float s) {
    sp.edit().putFloat("quran.speed", s).apply();
  }

  /** Ajuster la page à l'écran. */
  public boolean fitPage() {
    return sp.getBoolean("quran.fit", true);
  }

  public void setFitPage(boolean fit) {
    sp.edit().putBoolean("quran.fit", fit).apply();
  }

  /** Vue en liste plutôt que la page mushaf. */
  public boolean listView() {
    // Any stored value other than "liste", including a missing one, reads as the mushaf view.
    return "liste".equals(sp.getString("quran.vue", "mushaf"));
  }

  public void setListView(boolean list) {
    sp.edit().putString("quran.vue", list ? "liste" : "mushaf").apply();
  }

  /** Taille du texte en vue liste (sp). */
  public int listTextSize() {
    return sp.getInt("quran.size", 26);
  }

  public void setListTextSize(int sp) {
    // The parameter shadows the field, hence this.sp. The value is clamped to [MIN_TEXT,
    // MAX_TEXT]: 10 becomes 18 and 50 becomes 44.
    this.sp.edit().putInt("quran.size", Math.max(MIN_TEXT, Math.min(MAX_TEXT, sp))).apply();
  }

  /** Affichage de la traduction. */
  public boolean showTranslation() {
    return sp.getBoolean("quran.trad", false);
  }

  public void setShowTranslation(boolean on) {
    sp.edit().putBoolean("quran.trad", on).apply();
  }

  /** Notes de gharib (glossaire des mots difficiles). */
  public boolean gharib() {
    return sp.getBoolean("quran.gharib", false);
  }

  public void setGharib(boolean on) {
    sp.edit().putBoolean("quran.gharib", on).apply();
  }

  /** Source de tafsir choisie. */
  public String tafsir() {
    return sp.getString("quran.tafsir", "tabari");
  }

  public void setTafsir(String id) {
    sp.edit().putString("quran.tafsir", id).apply();
  }

  /** Mode nuit mémorisé, -1 par défaut. */
  public int nightMode() {
    // The stored value is returned as given; -1 only when nothing has been saved.
    return sp.getInt("theme", -1);
  }

  public void setNightMode(int mode) {
    sp.edit().putInt("theme", mode).apply();
  }

  /** true une fois le choix de langue enregistré. */
  public boolean localeInitialized() {
    return sp.getBoolean("locale.init", false);
  }

  public void setLocaleInitialized() {
    sp.edit().putBoolean("locale.init", true).apply();
  }

  /**
   * Each call parses again and returns a new mutable list. Unreadable or "null" JSON gives an
   * empty list instead of throwing. Changes to the returned objects are not stored until a put or
   * remove.
   */
  public List<Bookmark> bookmarks() {
    List<Bookmark> list = null;
    String json = sp.getString("quran.marks", null);
    if (json != null) {
      try {
        list = GSON.fromJson(json, new TypeToken<List<Bookmark>>() {}.getType());
      } catch (RuntimeException ignored) {
      }
    }
    return list != null ? list : new ArrayList<>();
  }

  private void save(List<Bookmark> list) {
    // Stored sorted by surah, then verse, so bookmarks() reads back in reading order.
    list.sort(Comparator.comparingInt((Bookmark b) -> b.s).thenComparingInt(b -> b.v));
    sp.edit().putString("quran.marks", GSON.toJson(list)).apply();
  }

  /**
   * Linear scan over a freshly parsed list; null when the verse has no bookmark.
   */
  public Bookmark findBookmark(int s, int v) {
    for (Bookmark b : bookmarks()) {
      if (b.s == s && b.v == v) return b;
    }
    return null;
  }

  /** Ajoute ou remplace le signet d'un verset. */
  public void putBookmark(int s, int v, String note, int color) {
    List<Bookmark> list = bookmarks();
    // At most one bookmark per (s, v). A replaced bookmark loses its old note, color and time.
    list.removeIf(old -> old.s == s && old.v == v);
    Bookmark b = new Bookmark();
    b.s = s;
    b.v = v;
    b.note = note;
    b.color = color;
    // Time of the latest put, not of the first creation.
    b.at = System.currentTimeMillis();
    list.add(b);
    save(list);
  }

  public void removeBookmark(int s, int v) {
    List<Bookmark> list = bookmarks();
    // Writes only when something was actually removed.
    if (list.removeIf(b -> b.s == s && b.v == v)) save(list);
  }

  /** Signet : sourate s, verset v, note, couleur et date de création. */
  public static final class Bookmark {
    public int s;
    public int v;
    public String note;
    public int color;
    public long at;
  }
}

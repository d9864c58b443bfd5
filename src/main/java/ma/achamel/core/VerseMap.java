package ma.achamel.core;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Correspondance des versets Warsh vers la numérotation Hafs, lue depuis un JSON de la forme
 * {@code [[[h],[h]],[[h1,h2,h3]],...]} : par sourate, par verset Warsh, la liste des versets Hafs.
 */
public final class VerseMap {

  /**
   * Shared empty result, so out-of-range lookups return length 0 rather than null.
   */
  private static final int[] NONE = new int[0];

  private final int[][][] map;

  private VerseMap(int[][][] map) {
    this.map = map;
  }

  /**
   * Both surah and verse are 1-based. Any out-of-range value returns NONE and never throws.
   */
  public int[] hafsOf(int surah, int verse) {
    if (surah < 1 || surah > map.length) return NONE;
    int[][] s = map[surah - 1];
    if (verse < 1 || verse > s.length) return NONE;
    return s[verse - 1];
  }

  public int[] hafsOf(Verse v) {
    return hafsOf(v.surah, v.number);
  }

  /** true si le verset n'a pas la même référence dans les deux systèmes. */
  public boolean differs(Verse v) {
    int[] h = hafsOf(v);
    // True when the Warsh verse has no Hafs match, several, or one with another number. Warsh 5 →
    // [5] is equal; [6] or [5,6] differs.
    return h.length != 1 || h[0] != v.number;
  }

  /** Libellé Hafs « 8 » ou « 202–206 », vide si le verset n'a pas de correspondance. */
  public String hafsLabel(Verse v) {
    int[] h = hafsOf(v);
    if (h.length == 0) return "";
    // Only the first and last entries are shown: [202,203,204,205,206] gives "202–206".
    return h.length == 1 ? String.valueOf(h[0]) : h[0] + "–" + h[h.length - 1];
  }

  public static VerseMap load(InputStream in) throws IOException {
    // 114 is only the initial capacity; the number of surahs comes from the file.
    List<int[][]> surahs = new ArrayList<>(114);
    try (JsonReader r = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      r.beginArray();
      while (r.hasNext()) {
        List<int[]> verses = new ArrayList<>();
        r.beginArray();
        while (r.hasNext()) {
          List<Integer> hafs = new ArrayList<>(2);
          r.beginArray();
          while (r.hasNext()) hafs.add(r.nextInt());
          r.endArray();
          // Unboxed into a plain int[] of exact size; an empty inner array gives a verse with no
          // Hafs match.
          int[] row = new int[hafs.size()];
          for (int i = 0; i < row.length; i++) row[i] = hafs.get(i);
          verses.add(row);
        }
        r.endArray();
        surahs.add(verses.toArray(new int[0][]));
      }
      r.endArray();
    }
    return new VerseMap(surahs.toArray(new int[0][][]));
  }
}

package ma.achamel.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lecture d'un tafsir au format JSON : une liste d'objets portant chacun un champ {@code ayah} et un
 * champ {@code text}. Seule la première occurrence de chaque verset est conservée.
 */
public final class TafsirParser {

  private TafsirParser() {}

  /** Carte ordonnée numéro-de-verset → texte du tafsir pour un chapitre. */
  public static Map<Integer, String> parse(Reader in) throws IOException {
    // TreeMap keeps the result sorted by verse number, whatever order the array has.
    Map<Integer, String> out = new TreeMap<>();
    try (JsonReader r = new JsonReader(in)) {
      r.beginArray();
      while (r.hasNext()) {
        int ayah = 0;
        String text = null;
        r.beginObject();
        while (r.hasNext()) {
          // Keys are matched case-insensitively, so "Ayah" or "TEXT" are read too.
          String key = r.nextName().toLowerCase();
          // A null value is consumed and ignored, leaving ayah at 0 or text at null, so the entry
          // is dropped below.
          if (r.peek() == JsonToken.NULL) {
            r.nextNull();
            continue;
          }
          switch (key) {
            case "ayah" -> ayah = r.nextInt();
            case "text" -> text = r.nextString();
            default -> r.skipValue();
          }
        }
        r.endObject();
        // Entries with a verse number of 0 or less, or with no text, are skipped. For a repeated
        // verse, the first entry wins.
        if (ayah > 0 && text != null && !out.containsKey(ayah)) {
          out.put(ayah, text);
        }
      }
      r.endArray();
    }
    return out;
  }

  /** Sélectionne les commentaires des versets Hafs donnés à partir de la carte chargée (dédupliqués). */
  public static List<String> select(Map<Integer, String> surah, int[] hafsVerses) {
    // LinkedHashSet keeps the order of the requested verses and drops repeated texts. Two Hafs
    // verses sharing one commentary yield it once.
    Set<String> seen = new LinkedHashSet<>();
    for (int v : hafsVerses) {
      String t = surah.get(v);
      if (t != null && !t.trim().isEmpty()) seen.add(t);
    }
    return new ArrayList<>(seen);
  }
}

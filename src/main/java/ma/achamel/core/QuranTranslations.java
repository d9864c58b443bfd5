package ma.achamel.core;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Traductions et translittération des versets. La traduction d'un verset
 * affiché compose, dans l'ordre, les versets Hafs que {@link VerseMap} lui
 * associe et que le verset affiché précédent n'a pas déjà rendus.
 *
 * <p>Format JSON attendu : {@code title}, {@code source} et {@code verses}
 * en tableau de sourates, chaque sourate étant un tableau de versets.
 * Les fichiers peuvent être en .json.gz (décompression automatique).
 */
public final class QuranTranslations {

    /**
     * Une édition de texte : tableaux sourate -> versets, indexés par
     * numéro - 1.
     */
    public static final class Edition {
        public final String title;
        public final String source;
        /** [sourate - 1][verset - 1] -> texte. */
        final String[][] verses;

        Edition(String title, String source, String[][] verses) {
            this.title = title;
            this.source = source;
            this.verses = verses;
        }

        /** Charge un JSON d'édition depuis un flux (gzip auto-détecté). */
        public static Edition load(InputStream in) throws IOException {
            String title = "", source = "";
            List<String[]> surahs = new ArrayList<>(114);
            try (JsonReader r = new JsonReader(new InputStreamReader(
                    Streams.maybeGunzip(in), StandardCharsets.UTF_8))) {
                r.beginObject();
                while (r.hasNext()) {
                    switch (r.nextName()) {
                        case "title": title = r.nextString(); break;
                        case "source": source = r.nextString(); break;
                        case "verses":
                            r.beginArray();
                            while (r.hasNext()) {
                                List<String> vs = new ArrayList<>();
                                r.beginArray();
                                while (r.hasNext()) vs.add(r.nextString());
                                r.endArray();
                                surahs.add(vs.toArray(new String[0]));
                            }
                            r.endArray();
                            break;
                        default: r.skipValue();
                    }
                }
                r.endObject();
            }
            // Without a "verses" key, the edition has no surah arrays, and any lookup then throws.
            return new Edition(title, source, surahs.toArray(new String[0][]));
        }
    }

    /** Traduction d'un verset affiché. */
    public static final class VerseTranslation {
        public final String text;
        /**
         * true : le verset n'a aucun verset Hafs propre, il est rendu par le
         * verset affiché précédent ; le texte est alors vide.
         */
        public final boolean continuesPrevious;

        VerseTranslation(String text, boolean continuesPrevious) {
            this.text = text;
            this.continuesPrevious = continuesPrevious;
        }
    }

    private QuranTranslations() {
    }

    /**
     * Traduction du verset {@code v} dans l'édition donnée ; {@code map}
     * associe versets affichés et numéros Hafs.
     */
    public static VerseTranslation translate(VerseMap map,
                                             Edition ed, Verse v) {
        // Numéros Hafs associés à ce verset affiché.
        int[] hafs = map.hafsOf(v);
        // Les versets Hafs déjà rendus par le verset précédent affiché.
        int[] before = v.number > 1
                ? map.hafsOf(v.surah, v.number - 1) : new int[0];
        // Indexed by surah - 1. An edition with fewer surah arrays throws
        // ArrayIndexOutOfBoundsException.
        String[] verses = ed.verses[v.surah - 1];
        StringBuilder sb = new StringBuilder();
        boolean own = false;
        for (int h : hafs) {
            // If displayed verse 5 maps to {5,6} and 6 maps to {6}, verse 6 has nothing of its
            // own. It gets empty text with continuesPrevious true.
            if (contains(before, h)) continue;
            own = true;
            // A Hafs number outside the edition still counts as own. The result can be empty text
            // with continuesPrevious false.
            if (h >= 1 && h <= verses.length) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(verses[h - 1]);
            }
        }
        // Aucun verset Hafs propre : le verset est rendu par le précédent.
        return own ? new VerseTranslation(sb.toString(), false)
                : new VerseTranslation("", true);
    }

    /** Translittération du verset {@code v}, indexée par le numéro du verset affiché. */
    public static String transliteration(Edition translit, Verse v) {
        // Uses the displayed verse number, not Hafs numbers. Out-of-range numbers give "".
        String[] verses = translit.verses[v.surah - 1];
        return v.number >= 1 && v.number <= verses.length
                ? verses[v.number - 1] : "";
    }

    private static boolean contains(int[] a, int x) {
        for (int i : a) if (i == x) return true;
        return false;
    }
}

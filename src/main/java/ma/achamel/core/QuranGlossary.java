package ma.achamel.core;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Glossaire des mots du Coran (« al-Muyassar fi gharib al-Qur'an »).
 *
 * <p>Chaque verset porte ses entrées : un mot ou groupe de mots avec son
 * sens, placé sur l'intervalle de mots {@code first..last} du verset.
 * {@code first = -1} désigne une entrée sans emplacement dans le verset.
 */
public final class QuranGlossary {

    /** Source éditoriale du glossaire. */
    public static final String SOURCE_AR =
            "\u0627\u0644\u0645\u064a\u0633\u0631 \u0641\u064a \u063a\u0631\u064a\u0628 \u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0643\u0631\u064a\u0645 \u2014 \u0645\u062c\u0645\u0639 \u0627\u0644\u0645\u0644\u0643 \u0641\u0647\u062f \u0644\u0637\u0628\u0627\u0639\u0629 \u0627\u0644\u0645\u0635\u062d\u0641 \u0627\u0644\u0634\u0631\u064a\u0641";

    /** Une entrée du glossaire. */
    public static final class Entry {
        public final int first;
        public final int last;
        public final String phrase;
        public final String meaning;

        Entry(int first, int last, String phrase, String meaning) {
            this.first = first;
            this.last = last;
            this.phrase = phrase;
            this.meaning = meaning;
        }

        /** Vrai si l'entrée couvre le mot ; jamais pour une entrée sans emplacement (-1). */
        public boolean covers(int word) {
            // With first -1, no word is covered whatever last holds.
            return this.first >= 0 && word >= this.first && word <= this.last;
        }
    }

    /** sourate * 1000 + verset -> entrées. */
    private final Map<Long, List<Entry>> entries = new HashMap<>(4096);

    private QuranGlossary() {
    }

    private static long key(int surah, int verse) {
        // 2:255 gives 2255. Keys stay distinct while verse numbers are below 1000.
        return surah * 1000L + verse;
    }

    /** Entrées du verset, dans l'ordre du fichier (vide si aucune). */
    public List<Entry> get(int surah, int verse) {
        List<Entry> e = entries.get(key(surah, verse));
        // An unknown verse returns a shared immutable empty list.
        return e != null ? e : Collections.emptyList();
    }

    /** Entrées couvrant le mot donné (index dans le verset). */
    public List<Entry> forWord(Verse v, int word) {
        List<Entry> out = new ArrayList<>(1);
        // Entries come in file order. Overlapping entries can all cover one word.
        for (Entry e : get(v.surah, v.number)) {
            if (e.covers(word)) out.add(e);
        }
        return out;
    }

    /** Nombre total d'entrées. */
    public int count() {
        int n = 0;
        for (List<Entry> l : entries.values()) n += l.size();
        return n;
    }

    /** Charge le glossaire depuis un flux .json.gz (ou .json). */
    public static QuranGlossary load(InputStream in) throws IOException {
        QuranGlossary g = new QuranGlossary();
        try (JsonReader r = new JsonReader(new InputStreamReader(
                Streams.maybeGunzip(in), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                // Names must be "surah:verse", e.g. "2:255". Otherwise parsing throws
                // NumberFormatException or ArrayIndexOutOfBoundsException.
                String[] ref = r.nextName().split(":");
                int surah = Integer.parseInt(ref[0]);
                int verse = Integer.parseInt(ref[1]);
                List<Entry> verseEntries = new ArrayList<>(2);
                r.beginArray();
                while (r.hasNext()) {
                    r.beginArray();
                    int first = r.nextInt();
                    int last = r.nextInt();
                    String phrase = r.nextString();
                    String meaning = r.nextString();
                    // Champs supplémentaires ignorés.
                    while (r.hasNext()) r.skipValue();
                    r.endArray();
                    verseEntries.add(new Entry(first, last, phrase, meaning));
                }
                r.endArray();
                // A repeated verse key replaces its earlier entries.
                g.entries.put(key(surah, verse), Collections.unmodifiableList(verseEntries));
            }
            r.endObject();
        }
        return g;
    }
}

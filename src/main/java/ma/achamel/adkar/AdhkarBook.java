package ma.achamel.adkar;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ma.achamel.core.QuranCorpus;
import ma.achamel.core.Surah;
import ma.achamel.core.Verse;

/**
 * Modèle du livre d'adhkar (assets/adkar/adhkar.json) et de sa résolution contre le corpus.
 *
 * Les passages coraniques sont référencés par sourate + intervalle de versets : leur texte
 * vient du corpus {@link QuranCorpus}.
 */
public final class AdhkarBook {

    /**
     * Gson fills these fields by name, so renaming a field changes which JSON key it reads.
     */
    public Source source;
    /**
     * An explicit "categories": null in the JSON overrides this default. load() rejects that case.
     */
    public List<Category> categories = new ArrayList<>();

    /** Référence d'intervalle dans le corpus. {@code w1}/{@code w2} : mots (0-indexés, inclus) si l'on ne cite qu'une partie du verset. */
    public static final class QuranRange {
        public int s;          // surahId
        public Integer from;   // ayahMin (null = pas de borne)
        public Integer to;     // ayahMax (null = pas de borne)
        public Integer w1;     // motMin optionnel
        public Integer w2;     // motMax optionnel
    }

    public static final class Dhikr {
        public String text;
        public String ref;
        /**
         * A value of 0 or a negative value in the JSON is read as 1 through count().
         */
        public int count = 1;
        public List<QuranRange> quran;
        public String preface;
        public String note;
        public String virtue;
        public boolean basmala;

        /** Nombre de répétitions, au moins 1. */
        public int count() {
            return Math.max(1, count);
        }
    }

    public static final class Category {
        public String id;
        public String title;
        public String titleFr;
        public boolean main;
        public List<Dhikr> items = new ArrayList<>();

        public String title(boolean arabic) {
            // Falls back to the Arabic title when there is no French one.
            return arabic || titleFr == null ? title : titleFr;
        }
    }

    public static final class Source {
        public String book;
        public String data;
        public String quran;
    }

    /** Lit le JSON du livre d'adhkar depuis le flux donné. */
    public static AdhkarBook load(InputStream in) {
        // fromJson returns null on empty input. A parse error throws a Gson RuntimeException.
        AdhkarBook b = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                AdhkarBook.class);
        if (b == null || b.categories == null) {
            throw new IllegalStateException("adhkar.json vide");
        }
        return b;
    }

    /** Catégories principales. */
    public List<Category> main() {
        List<Category> l = new ArrayList<>();
        for (Category c : categories) {
            if (c.main) l.add(c);
        }
        return l;
    }

    /** Les autres catégories. */
    public List<Category> others() {
        List<Category> l = new ArrayList<>();
        for (Category c : categories) {
            if (!c.main) l.add(c);
        }
        return l;
    }

    /** Catégorie par id, sans tenir compte de la casse (null si absente). */
    public Category find(String id) {
        for (Category c : categories) {
            // Every category needs a non-null id. A null argument matches nothing.
            if (c.id.equalsIgnoreCase(id)) return c;
        }
        return null;
    }

    /** Versets de {@code r} dans la sourate, ou vide si la sourate est absente du corpus. */
    public static List<Verse> verses(QuranCorpus corpus, QuranRange r) {
        Surah s = corpus.getSurah(r.s);
        if (s == null) return Collections.emptyList();
        List<Verse> l = new ArrayList<>();
        for (Verse v : s.verses) {
            // Both bounds are inclusive. A null bound leaves that side open.
            if (r.from != null && v.number < r.from) continue;
            if (r.to != null && v.number > r.to) continue;
            l.add(v);
        }
        return l;
    }

    /**
     * Pièces d'affichage de {@code r} : chaque verset entier (texte du corpus),
     * ou seulement les mots {@code w1..w2} de chaque verset.
     */
    public static List<Piece> pieces(QuranCorpus corpus, QuranRange r) {
        List<Piece> out = new ArrayList<>();
        for (Verse v : verses(corpus, r)) {
            if (r.w1 == null && r.w2 == null) {
                out.add(new Piece(v, v.text, true));
                continue;
            }
            String[] words = v.displayWords;
            // w1 is clamped into the word range. For a 5-word verse, w1 = 9 gives index 4.
            int a = Math.max(0, Math.min(words.length - 1, r.w1 != null ? r.w1 : 0));
            // b is never below a, and a missing w2 means the last word.
            int b = Math.max(a, Math.min(words.length - 1, r.w2 != null ? r.w2 : words.length - 1));
            StringBuilder sb = new StringBuilder();
            for (int i = a; i <= b; i++) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(words[i]);
            }
            // end is true only when the slice reaches the verse's last word.
            out.add(new Piece(v, sb.toString(), b == words.length - 1));
        }
        return out;
    }

    /** Une pièce rendue d'un intervalle : un verset (ou une tranche de mots d'un verset). */
    public static final class Piece {
        public final Verse verse;
        public final String text;
        /** Vrai si la pièce va jusqu'au dernier mot du verset. */
        public final boolean end;

        Piece(Verse verse, String text, boolean end) {
            this.verse = verse;
            this.text = text;
            this.end = end;
        }
    }
}

/*
 * Holds hadith collections in memory, read by streaming JSON through Gson's JsonReader, and offers
 * lookup by number, full-text search and a date-based daily pick. load() reads one collection's
 * metadata, books and flat hadith list, then index() links each hadith to its collection and book.
 * index() also computes the hadith's normalized search keys with ArabicKey and fills the number
 * map. Books hold no hadiths themselves; they point into the collection's list through first and
 * count. Displayed text fields are never altered; only the separate key fields are normalized.
 */
package ma.achamel.hadith;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ma.achamel.core.Streams;

/**
 * Bibliothèque de hadiths, en mémoire (index de recherche construit au
 * chargement). Le texte arabe vient DIRECTEMENT de la ressource
 * (non-destructive, jamais réécrit). Lecture en streaming.
 */
public final class HadithLibrary {

    // ─── Modèle public ─────────────────────────────────────────────────────

    public static final class Chapter {
        public String title = "";
        public String intro;   // nullable
    }

    /**
     * A book is the slice [first, first + count) of Collection.hadiths, and its chapters are
     * addressed by Hadith.ch.
     */
    public static final class Book {
        public int n;              // numéro du kitab
        public String title = "";
        public final List<Chapter> chapters = new ArrayList<>();
        public int first;          // index global du 1er hadith
        public int count;
    }

    /**
     * collection, book and index are set only by Collection.index(), and only for hadiths that
     * fall inside some book's range; other hadiths keep null links.
     */
    public static final class Hadith {
        public Collection collection;
        public Book book;
        public int index;          // index global dans la collection
        public String num = "";    // numéro(s), séparés par des virgules
        public String isnad = "";
        public String matn = "";
        public String post;        // nullable
        /**
         * The value -1 means no chapter, either because the JSON value was null or because the
         * field was missing.
         */
        public int ch = -1;        // index du chapitre dans book.chapters
        // index de recherche (arabe normalisé)
        String matnKey = "", isnadKey = "";

        public Chapter chapter() {
            // Returns null for -1 or any index outside the chapter list.
            return ch >= 0 && ch < book.chapters.size() ? book.chapters.get(ch) : null;
        }

        public String reference() {
            // Builds "<collection title>، <trimmed book title>، رقم <num>" using the Arabic comma.
            return collection.title + "، " + book.title.trim() + "، رقم " + num;
        }
    }

    public static final class Collection {
        public String id = "";
        public String title = "";
        public String titleFr = "";
        public String author = "";
        public String source = "";
        public final List<Book> books = new ArrayList<>();
        public final List<Hadith> hadiths = new ArrayList<>();
        /**
         * Keys are lowercased with spaces removed; the first hadith to claim a key keeps it.
         */
        private final Map<String, Hadith> byNumber = new HashMap<>();

        public String title(boolean ar) { return ar ? title : titleFr; }

        public Book book(int n) {
            for (Book b : books) if (b.n == n) return b;
            return null;
        }

        public List<Hadith> hadithsOf(Book b) {
            // The end is clamped to the list size, so a count that runs past the end yields a
            // shorter slice.
            return hadiths.subList(b.first, Math.min(hadiths.size(), b.first + b.count));
        }

        /** Résolution d'une citation par numéro (espaces ignorés, insensible à la casse). */
        public Hadith find(String num) {
            // The query is normalized the same way as the keys: "12 A" becomes "12a".
            if (num == null || num.trim().isEmpty()) return null;
            return byNumber.get(num.replace(" ", "").trim().toLowerCase(Locale.ROOT));
        }

        /**
         * Must run after books and hadiths are fully read; hadiths are visited in book order,
         * which decides who wins a shared number key.
         */
        void index() {
            for (Book b : books) {
                // The loop stops at whichever comes first, the book's count or the end of the
                // list.
                for (int i = b.first; i < b.first + b.count && i < hadiths.size(); i++) {
                    Hadith h = hadiths.get(i);
                    h.collection = this;
                    h.book = b;
                    h.index = i;
                    h.matnKey = ArabicKey.normalize(h.matn);
                    // The post text is appended to the isnad key, so an isnad search also matches
                    // it.
                    h.isnadKey = ArabicKey.normalize(h.isnad + " " + (h.post != null ? h.post : ""));
                    // num peut être composite (séparé par des virgules) : indexer chaque morceau
                    // ET son préfixe numérique.
                    for (String part : h.num.split(",")) {
                        // Example: num "7, 7a" splits into "7" and " 7a", giving keys "7" and
                        // "7a"; the digit prefix "7" of "7a" is already taken and is not
                        // overwritten.
                        String key = part.replace(" ", "").toLowerCase(Locale.ROOT);
                        if (key.isEmpty()) continue;
                        if (!byNumber.containsKey(key)) byNumber.put(key, h);
                        int k = 0;
                        while (k < key.length() && Character.isDigit(key.charAt(k))) k++;
                        // Registers the digit prefix as well, so "3461b" also answers to "3461" if
                        // no earlier hadith holds it.
                        if (k > 0 && !byNumber.containsKey(key.substring(0, k))) {
                            byNumber.put(key.substring(0, k), h);
                        }
                    }
                }
            }
        }
    }

    public static final class SearchResult {
        /**
         * hits holds at most max entries, while total counts every match.
         */
        public final List<Hadith> hits;   // plafonné
        public final int total;           // total réel des correspondances
        SearchResult(List<Hadith> hits, int total) { this.hits = hits; this.total = total; }
    }

    // ─── Instance ──────────────────────────────────────────────────────────

    private final List<Collection> collections;

    public HadithLibrary(List<Collection> collections) {
        this.collections = Collections.unmodifiableList(collections);
    }

    public List<Collection> collections() { return collections; }

    public Collection find(String id) {
        // The match ignores case; a null id matches nothing and returns null.
        for (Collection c : collections) if (c.id.equalsIgnoreCase(id)) return c;
        return null;
    }

    public int count() {
        int n = 0;
        for (Collection c : collections) n += c.hadiths.size();
        return n;
    }

    /**
     * Recherche plein-texte (matn, et isnad si demandé) : tous les mots
     * doivent être contenus dans le texte normalisé.
     */
    public SearchResult search(String query, String collectionId, boolean inIsnad, int max) {
        // The query gets the same normalization as the keys, so spelling and vowel differences
        // still match.
        String q = ArabicKey.normalize(query);
        if (q.isEmpty()) return new SearchResult(Collections.emptyList(), 0);
        // normalize() collapses separators into single spaces and trims the result, so splitting
        // produces no empty terms.
        String[] terms = q.split(" ");
        List<Hadith> hits = new ArrayList<>();
        int total = 0;
        for (Collection c : collections) {
            if (collectionId != null && !c.id.equalsIgnoreCase(collectionId)) continue;
            for (Hadith h : c.hadiths) {
                boolean all = true;
                for (String t : terms) {
                    // Each term is a substring test. With inIsnad set, one term may match the matn
                    // while another matches the isnad.
                    if (!h.matnKey.contains(t) && !(inIsnad && h.isnadKey.contains(t))) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    total++;
                    // Counting continues past max, so with max 0 the hits list stays empty while
                    // total still reports every match.
                    if (hits.size() < max) hits.add(h);
                }
            }
        }
        return new SearchResult(hits, total);
    }

    /** Hadith du jour, déterministe par date (hachage entier), évite les très longs. */
    public Hadith ofTheDay(LocalDate d) {
        long dayNumber = d.toEpochDay() + 719162L;
        // The collection is chosen by the remainder of the day number; with two collections,
        // consecutive days alternate between them.
        Collection c = collections.get((int) (dayNumber % collections.size()));
        int n = c.hadiths.size();
        // The day number is multiplied by a constant, only the low 32 bits are kept, and the
        // remainder modulo n gives a starting index spread across the collection.
        int start = (int) (((dayNumber * 2654435761L) & 0xFFFFFFFFL) % n);
        // Walks forward circularly from start to the first hadith with a 60–320 character matn and
        // a non-empty isnad; if none qualifies, start itself is returned.
        for (int k = 0; k < n; k++) {
            Hadith h = c.hadiths.get((start + k) % n);
            if (h.matn.length() >= 60 && h.matn.length() <= 320 && !h.isnad.isEmpty()) return h;
        }
        return c.hadiths.get(start);
    }

    // ─── Chargement (streaming) ────────────────────────────────────────────

    /** Lit une collection JSON (éventuellement gzip) et construit l'index. */
    public static Collection load(InputStream in) throws IOException {
        Collection c = new Collection();
        try (JsonReader r = new JsonReader(new InputStreamReader(
                Streams.maybeGunzip(in), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                // Unknown keys are skipped. Key order does not matter, because links and indexes
                // are built only after the whole object has been read.
                switch (r.nextName()) {
                    case "id": c.id = str(r); break;
                    case "title": c.title = str(r); break;
                    case "titleFr": c.titleFr = str(r); break;
                    case "author": c.author = str(r); break;
                    case "source": c.source = str(r); break;
                    case "books":
                        r.beginArray();
                        while (r.hasNext()) c.books.add(readBook(r));
                        r.endArray();
                        break;
                    case "hadiths":
                        r.beginArray();
                        while (r.hasNext()) c.hadiths.add(readHadith(r));
                        r.endArray();
                        break;
                    default: r.skipValue();
                }
            }
            r.endObject();
        }
        // Indexing here lets "books" appear before or after "hadiths" in the file.
        c.index();
        return c;
    }

    private static Book readBook(JsonReader r) throws IOException {
        Book b = new Book();
        r.beginObject();
        while (r.hasNext()) {
            switch (r.nextName()) {
                case "n": b.n = r.nextInt(); break;
                case "title": b.title = str(r); break;
                case "first": b.first = r.nextInt(); break;
                case "count": b.count = r.nextInt(); break;
                case "chapters":
                    r.beginArray();
                    while (r.hasNext()) {
                        Chapter ch = new Chapter();
                        r.beginObject();
                        while (r.hasNext()) {
                            String n = r.nextName();
                            if (n.equals("title")) ch.title = str(r);
                            else if (n.equals("intro")) ch.intro = str(r);
                            else r.skipValue();
                        }
                        r.endObject();
                        b.chapters.add(ch);
                    }
                    r.endArray();
                    break;
                default: r.skipValue();
            }
        }
        r.endObject();
        return b;
    }

    private static Hadith readHadith(JsonReader r) throws IOException {
        Hadith h = new Hadith();
        r.beginObject();
        while (r.hasNext()) {
            switch (r.nextName()) {
                case "ch":
                    // A null ch is consumed and the default -1 is kept.
                    if (r.peek() == JsonToken.NULL) r.nextNull(); else h.ch = r.nextInt();
                    break;
                case "num": h.num = str(r); break;
                case "isnad": h.isnad = str(r); break;
                case "matn": h.matn = str(r); break;
                case "post": h.post = str(r); break;
                default: r.skipValue();
            }
        }
        r.endObject();
        return h;
    }

    private static String str(JsonReader r) throws IOException {
        // Returns null for a JSON null instead of letting nextString throw.
        if (r.peek() == JsonToken.NULL) { r.nextNull(); return null; }
        return r.nextString();
    }
}

/*
 * Builds the corpus from a verses JSON array whose rows are sorted by id, grouped into surahs by
 * surah number and sorted by aya inside each group. Loading fails unless exactly 114 groups
 * result. The constructor flattens all verses in surah order, then two sweeps over sorted start
 * lists write each verse's hizb, thumnStart and thumnId. Lookups take 1-based numbers and return
 * null when out of range.
 */
package ma.achamel.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Le corpus : 114 sourates et leurs versets, avec le rattachement de chaque
 * verset à son hizb et à son thumn.
 */
public final class QuranCorpus {

    /** Basmala affichée en tête des sourates. */
    public static final String BASMALA =
            "\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0650\u06ec\u0644\u0644\u064e\u0651\u0647\u0650 \u0627\u0650\u06ec\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0650\u06ec\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650";

    private final List<Surah> surahs;
    private final List<Verse> verses;
    private final List<Thumn> athman;

    private QuranCorpus(List<Surah> surahs, List<int[]> hizbStarts, List<Thumn> athman) {
        this.surahs = Collections.unmodifiableList(surahs);
        // Flattened in surah order after load has sorted the surahs, so position n-1 holds the
        // n-th verse; verseById and assignThumn index by that position.
        List<Verse> all = new ArrayList<>(6214);
        for (Surah s : surahs) all.addAll(s.verses);
        this.verses = Collections.unmodifiableList(all);
        this.athman = Collections.unmodifiableList(athman);
        // Both assignments must run after verses is set, because they walk it and write the
        // mutable hizb, thumnStart and thumnId fields of each Verse.
        assignHizb(hizbStarts);
        assignThumn();
    }

    public List<Surah> surahs() { return surahs; }
    public List<Verse> verses() { return verses; }
    public List<Thumn> athman() { return athman; }

    public Surah getSurah(int number) {
        return number >= 1 && number <= surahs.size() ? surahs.get(number - 1) : null;
    }

    public Verse getVerse(int surah, int verse) {
        Surah s = getSurah(surah);
        return s != null && verse >= 1 && verse <= s.verseCount() ? s.verses.get(verse - 1) : null;
    }

    public Verse verseById(int id) {
        // Indexes by position in the flattened list, not by searching for a matching Verse.id.
        return id >= 1 && id <= verses.size() ? verses.get(id - 1) : null;
    }

    public Thumn getThumn(int id) {
        return id >= 1 && id <= athman.size() ? athman.get(id - 1) : null;
    }

    /**
     * Rattache chaque verset au hizb du dernier début de hizb dont l'id est
     * inférieur ou égal au sien ; les versets avant le premier début
     * reçoivent le premier hizb.
     */
    private void assignHizb(List<int[]> starts) {
        // Empty when the hizb stream was null; every verse then keeps its default hizb value.
        if (starts.isEmpty()) return;
        int k = 0;
        for (Verse v : verses) {
            while (k + 1 < starts.size() && v.id >= starts.get(k + 1)[1]) k++;
            v.hizb = starts.get(k)[0];
        }
    }

    private void assignThumn() {
        if (athman.isEmpty()) return;
        // Each thumn's verseId is used as a 1-based position in verses to mark where that thumn
        // begins.
        for (Thumn t : athman) verses.get(t.verseId - 1).thumnStart = t;
        int k = 0;
        for (Verse v : verses) {
            // Un thumn qui commence en milieu de verset ne couvre ce verset qu'à partir du suivant.
            while (k + 1 < athman.size()) {
                Thumn next = athman.get(k + 1);
                // If the next thumn starts mid-verse at verseId 10, verse 10 stays in the current
                // thumn and verse 11 advances; if mid is false, verse 10 itself advances. Verses
                // before the second thumn's verse keep the first thumn's id.
                if (v.id > next.verseId || (v.id == next.verseId && !next.mid)) k++;
                else break;
            }
            v.thumnId = athman.get(k).id;
        }
    }

    /** Charge les trois fichiers ; hizbJson et thumnJson peuvent être null. */
    public static QuranCorpus load(InputStream versesJson, InputStream hizbJson, InputStream thumnJson)
            throws IOException {
        List<Row> rows = readRows(versesJson);
        // Sorting by id makes each surah's rows contiguous, which the grouping loop below depends
        // on.
        rows.sort(Comparator.comparingInt(r -> r.id));

        List<Surah> surahs = new ArrayList<>(114);
        int i = 0;
        while (i < rows.size()) {
            Row first = rows.get(i);
            List<Row> group = new ArrayList<>();
            while (i < rows.size() && rows.get(i).sura == first.sura) group.add(rows.get(i++));
            // Aya order within the surah, so Surah.first() returns aya 1 when it exists.
            group.sort(Comparator.comparingInt(r -> r.aya));
            List<Verse> vs = new ArrayList<>(group.size());
            for (Row r : group) {
                // page : "604" ou "9-10" (verset sur deux pages).
                int[] pages = parsePages(r.page);
                // pages[0] and pages[1] are the verse's first and last page; they are equal for a
                // single-page verse.
                vs.add(new Verse(r.id, r.sura, r.aya, r.juz, pages[0], pages[1],
                        ArabicText.stripVerseNumber(r.text)));
            }
            // The names come from the group's first row only, with whitespace trimmed.
            surahs.add(new Surah(first.sura, first.nameAr.trim(), first.nameEn.trim(), vs));
        }
        Collections.sort(surahs, Comparator.comparingInt(s -> s.number));
        // A count other than 114 fails here, before any hizb or thumn data is read.
        if (surahs.size() != 114) {
            throw new IOException("114 sourates attendues, " + surahs.size() + " trouvées.");
        }
        return new QuranCorpus(surahs, readHizb(hizbJson), readAthman(thumnJson));
    }

    /** "604" -> {604,604} ; "9-10" -> {9,10}. */
    private static int[] parsePages(String page) {
        // "9-10" splits into "9" and "10"; "604" gives one part. A non-numeric part throws
        // NumberFormatException.
        String[] parts = page.split("-");
        int start = Integer.parseInt(parts[0].trim());
        // Without a second part, the end page equals the start page, so "604" gives {604,604}.
        int end = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : start;
        return new int[]{start, end};
    }

    private static JsonReader reader(InputStream in) {
        return new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static List<Row> readRows(InputStream in) throws IOException {
        List<Row> rows = new ArrayList<>(6214);
        try (JsonReader r = reader(in)) {
            r.beginArray();
            while (r.hasNext()) {
                Row row = new Row();
                r.beginObject();
                while (r.hasNext()) {
                    // Unknown keys are skipped; missing keys leave the Row defaults.
                    switch (r.nextName()) {
                        case "id": row.id = r.nextInt(); break;
                        case "jozz": row.juz = r.nextInt(); break;
                        case "page": row.page = r.nextString(); break;
                        case "sura_no": row.sura = r.nextInt(); break;
                        case "sura_name_ar": row.nameAr = r.nextString(); break;
                        case "sura_name_en": row.nameEn = r.nextString(); break;
                        case "aya_no": row.aya = r.nextInt(); break;
                        case "aya_text": row.text = r.nextString(); break;
                        default: r.skipValue();
                    }
                }
                r.endObject();
                rows.add(row);
            }
            r.endArray();
        }
        return rows;
    }

    /** Renvoie les débuts {hizb, id} triés par id croissant. */
    private static List<int[]> readHizb(InputStream in) throws IOException {
        List<int[]> starts = new ArrayList<>(60);
        // A null stream gives an empty list, and assignHizb then returns immediately.
        if (in == null) return starts;
        try (JsonReader r = reader(in)) {
            r.beginArray();
            while (r.hasNext()) {
                // An object without "hizb" or "id" contributes 0 for that field.
                int hizb = 0;
                int id = 0;
                r.beginObject();
                while (r.hasNext()) {
                    String n = r.nextName();
                    if (n.equals("hizb")) hizb = r.nextInt();
                    else if (n.equals("id")) id = r.nextInt();
                    else r.skipValue();
                }
                r.endObject();
                starts.add(new int[]{hizb, id});
            }
            r.endArray();
        }
        // Sorted by verse id, the order that assignHizb's forward sweep requires.
        starts.sort(Comparator.comparingInt(a -> a[1]));
        return starts;
    }

    /** Repères de thumn lus sous la clé "athman", triés par id. */
    private static List<Thumn> readAthman(InputStream in) throws IOException {
        List<Thumn> list = new ArrayList<>(480);
        // A null stream gives no thumn marks, so assignThumn returns at once and verses keep
        // default thumn fields.
        if (in == null) return list;
        try (JsonReader r = reader(in)) {
            r.beginObject();
            while (r.hasNext()) {
                // Only the "athman" key is read; any other top-level value is skipped whole.
                if (!r.nextName().equals("athman")) {
                    r.skipValue();
                    continue;
                }
                r.beginArray();
                while (r.hasNext()) {
                    int id = 0, hizb = 0, pos = 0, surah = 0, verse = 0, verseId = 0;
                    boolean mid = false;
                    r.beginObject();
                    while (r.hasNext()) {
                        switch (r.nextName()) {
                            case "id": id = r.nextInt(); break;
                            case "hizb": hizb = r.nextInt(); break;
                            case "pos": pos = r.nextInt(); break;
                            case "surah": surah = r.nextInt(); break;
                            case "verse": verse = r.nextInt(); break;
                            case "verseId": verseId = r.nextInt(); break;
                            case "mid":
                                // A JSON null for "mid" is consumed and leaves mid false.
                                if (r.peek() == JsonToken.NULL) r.nextNull();
                                else mid = r.nextBoolean();
                                break;
                            default: r.skipValue();
                        }
                    }
                    r.endObject();
                    list.add(new Thumn(id, hizb, pos, surah, verse, verseId, mid));
                }
                r.endArray();
            }
            r.endObject();
        }
        // Sorting by id lets getThumn find thumn n at position n-1. assignThumn walks this same
        // order, so it also expects verseId to grow with id.
        Collections.sort(list, Comparator.comparingInt(t -> t.id));
        return list;
    }

    private static final class Row {
        int id, juz, sura, aya;
        /**
         * A row without "page" keeps "0", which parsePages reads as page 0 on both ends.
         */
        String page = "0", nameAr = "", nameEn = "", text = "";
    }
}

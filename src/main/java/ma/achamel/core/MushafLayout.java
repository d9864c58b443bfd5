package ma.achamel.core;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Les 604 pages du mushaf, construites depuis warsh_lines.json (largeur de
 * référence et lignes de texte de chaque page). Les titres de sourate et
 * les basmalas sont insérés avant le début de chaque sourate.
 */
public final class MushafLayout {

    /** Nature d'une ligne du mushaf. */
    public enum LineKind { TEXT, SURAH_TITLE, BASMALA }

    public static final int PAGE_COUNT = 604;

    private final List<Page> pages;
    private final double width;

    private MushafLayout(List<Page> pages, double width) {
        this.pages = Collections.unmodifiableList(pages);
        this.width = width;
    }

    public List<Page> pages() { return pages; }

    /** Largeur de référence lue dans warsh_lines.json. */
    public double width() { return width; }

    /**
     * Out-of-range numbers clamp instead of throwing: 0 gives page 1, 700 gives page 604.
     */
    public Page getPage(int number) { return pages.get(Math.max(1, Math.min(PAGE_COUNT, number)) - 1); }

    /**
     * Une sous-portion d'un verset : mots [firstWord..lastWord] (0-basés).
     */
    public static final class Piece {
        public final Verse verse;
        public final int firstWord;
        public final int lastWord;

        Piece(Verse verse, int firstWord, int lastWord) {
            this.verse = verse;
            this.firstWord = firstWord;
            this.lastWord = lastWord;
        }

        /** La portion contient-elle la fin du verset ? */
        public boolean isVerseEnd() { return lastWord == verse.displayWords.length - 1; }

        /** La portion contient-elle le signe ۞ ? */
        public boolean containsThumnSign() {
            // Only this piece's word range is scanned. A sign elsewhere in the same verse does not
            // count here.
            for (int i = firstWord; i <= lastWord; i++) {
                if (verse.displayWords[i].indexOf('۞') >= 0) return true;
            }
            return false;
        }
    }

    public static final class Line {
        public final int number;
        public final LineKind kind;
        /** Sourate du titre ou du basmala ; null pour une ligne de texte. */
        public final Surah surah;
        /** Portions de versets de la ligne ; vide pour un titre ou un basmala. */
        public final List<Piece> pieces;
        /** Largeur de la ligne ÷ largeur de référence ; 0 sur les pages 1-2, 1 pour titre et basmala. */
        public final double fill;

        Line(int number, LineKind kind, Surah surah, List<Piece> pieces, double fill) {
            this.number = number;
            this.kind = kind;
            this.surah = surah;
            this.pieces = pieces;
            this.fill = fill;
        }

        /** Repère de thumn dû à cette ligne, ou null. */
        public Thumn thumnMark() {
            // The mark goes on the line whose piece holds the sign. If the verse has no sign and
            // the thumn does not start mid-verse, it goes on the line where the verse begins
            // (firstWord 0). The first matching piece wins.
            for (Piece p : pieces) {
                Thumn t = p.verse.thumnStart;
                if (t != null && (p.containsThumnSign()
                        || (p.firstWord == 0 && !t.mid && p.verse.text.indexOf('۞') < 0))) return t;
            }
            return null;
        }
    }

    public static final class Page {
        public final int number;
        public final List<Line> lines;

        Page(int number, List<Line> lines) {
            this.number = number;
            this.lines = Collections.unmodifiableList(lines);
        }

        /** Pages 1-2 : pages d'ouverture. */
        public boolean isOpening() { return number <= 2; }

        /** Versets présents sur la page, dans l'ordre, sans doublon. */
        public List<Verse> verses() {
            // Insertion order keeps first appearance, and a verse split over several lines is
            // listed once.
            Set<Verse> set = new LinkedHashSet<>();
            for (Line l : lines) for (Piece p : l.pieces) set.add(p.verse);
            return new ArrayList<>(set);
        }

        /** Premier verset de la page. */
        public Verse firstVerse() {
            // Title and basmala lines have no pieces and are skipped. A page holding only those
            // throws.
            for (Line l : lines) if (!l.pieces.isEmpty()) return l.pieces.get(0).verse;
            throw new IllegalStateException("Page " + number + " sans verset");
        }
    }

    /**
     * Charge le mushaf. IOException si une page manque ou si une portion
     * ne correspond pas au corpus.
     */
    public static MushafLayout load(InputStream in, QuranCorpus corpus) throws IOException {
        double target = 0;
        // Construction : pages -> lignes triées par numéro.
        Map<Integer, TreeMap<Integer, Line>> byPage = new HashMap<>();

        record Raw(int page, int number, double width, List<int[]> pieces) {}
        // Lines are buffered so fill is computed after parsing, whatever the order of the "width"
        // and "lines" keys.
        List<Raw> raws = new ArrayList<>(9_100);

        try (JsonReader r = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                String k = r.nextName();
                if (k.equals("width")) {
                    target = r.nextDouble();
                } else if (k.equals("lines")) {
                    r.beginArray();
                    while (r.hasNext()) {
                        r.beginArray();
                        int page = r.nextInt();
                        int number = r.nextInt();
                        double width = r.nextDouble();
                        List<int[]> pieces = new ArrayList<>(3);
                        r.beginArray();
                        while (r.hasNext()) {
                            r.beginArray();
                            // Each triple is {verse id, first word, last word}.
                            pieces.add(new int[]{r.nextInt(), r.nextInt(), r.nextInt()});
                            r.endArray();
                        }
                        r.endArray();
                        r.endArray();
                        raws.add(new Raw(page, number, width, pieces));
                    }
                    r.endArray();
                } else r.skipValue();
            }
            r.endObject();
        }

        // Lignes de texte.
        for (Raw l : raws) {
            List<Piece> pieces = new ArrayList<>(l.pieces.size());
            for (int[] p : l.pieces) {
                Verse v = corpus.verseById(p[0]);
                // Rejects an unknown verse id or a last word beyond the verse's display words.
                if (v == null || p[2] >= v.displayWords.length) {
                    throw new IOException("warsh_lines.json ne correspond pas au texte (verset " + p[0] + ").");
                }
                pieces.add(new Piece(v, p[1], p[2]));
            }
            // Opening pages get 0 whatever their width. Elsewhere, width 300 against 400 gives
            // 0.75.
            double fill = l.page <= 2 ? 0 : l.width / target;
            // TreeMap keeps lines sorted by number. A repeated page/line pair replaces the earlier
            // line.
            byPage.computeIfAbsent(l.page, x -> new TreeMap<>())
                    .put(l.number, new Line(l.number, LineKind.TEXT, null,
                            Collections.unmodifiableList(pieces), fill));
        }

        // Titres et basmalas : le titre deux lignes avant le début de la
        // sourate et le basmala juste avant ; la sourate 9 n'a que le titre,
        // sur la ligne précédente.
        for (Surah s : corpus.surahs()) {
            Verse first = s.first();
            TreeMap<Integer, Line> lines = byPage.get(first.page);
            int start = -1;
            // Scans in line order for the first line holding a piece of the surah's first verse.
            for (Map.Entry<Integer, Line> e : lines.entrySet()) {
                for (Piece p : e.getValue().pieces) if (p.verse == first) { start = e.getKey(); break; }
                if (start >= 0) break;
            }
            if (start < 0) {
                throw new IOException("Début de la sourate " + s.number + " introuvable.");
            }
            int titleLine = s.number == 9 ? start - 1 : start - 2;
            lines.put(titleLine, new Line(titleLine, LineKind.SURAH_TITLE, s, Collections.emptyList(), 1));
            if (s.number != 9) {
                lines.put(start - 1, new Line(start - 1, LineKind.BASMALA, s, Collections.emptyList(), 1));
            }
        }

        // Each of pages 1–604 must have at least one line. List position equals number - 1, which
        // getPage relies on.
        List<Page> pages = new ArrayList<>(PAGE_COUNT);
        for (int p = 1; p <= PAGE_COUNT; p++) {
            TreeMap<Integer, Line> lines = byPage.get(p);
            if (lines == null) throw new IOException("Page " + p + " absente de warsh_lines.json.");
            pages.add(new Page(p, new ArrayList<>(lines.values())));
        }
        return new MushafLayout(pages, target);
    }
}

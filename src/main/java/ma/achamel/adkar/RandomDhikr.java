package ma.achamel.adkar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Wählt ein zufälliges Dhikr für die Alltags-Erinnerung aus einer festen
 * Auswahl von Kategorien.
 */
public final class RandomDhikr {

    /** Kategorien, die für Erinnerungen taugen. */
    static final List<String> CATEGORIES = Arrays.asList(
            "sabah",
            "masaa",
            "salat",
            "d34",
            "d35",
            "d107",
            "d129",
            "d130"
    );

    /** Maximale Textlänge im Pool. */
    private static final int MAX_LENGTH = 260;

    private RandomDhikr() {}

    /** Ausgewähltes Dhikr inkl. Herkunft. */
    public static final class Pick {
        public final AdhkarBook.Category category;
        public final AdhkarBook.Dhikr dhikr;
        public final int index;
        Pick(AdhkarBook.Category category, AdhkarBook.Dhikr dhikr, int index) {
            this.category = category; this.dhikr = dhikr; this.index = index;
        }
    }

    /** Alle verwertbaren Dhikr des Pools (Qur'anverse ausgeschlossen). */
    public static List<Pick> pool(AdhkarBook book) {
        return pool(book, MAX_LENGTH);
    }

    /** Wie {@link #pool(AdhkarBook)}, aber mit einstellbarer maximaler Länge. */
    public static List<Pick> pool(AdhkarBook book, int maxLength) {
        List<Pick> out = new ArrayList<>();
        for (String id : CATEGORIES) {
            AdhkarBook.Category c = book.find(id);
            // Category ids missing from the book are skipped silently.
            if (c == null) continue;
            // index is the position in the category's full item list, not in the pool; skipped
            // items do not shift it.
            for (int i = 0; i < c.items.size(); i++) {
                AdhkarBook.Dhikr d = c.items.get(i);
                if (d.quran != null) continue;
                // Null texts and texts under 10 characters are dropped.
                if (d.text == null || d.text.length() < 10) continue;
                // The bound is inclusive: with the default 260, a 260-character text stays and 261
                // is dropped.
                if (d.text.length() > maxLength) continue;
                out.add(new Pick(c, d, i));
            }
        }
        return out;
    }

    /** Ein zufälliges Dhikr, oder null wenn der Pool leer ist. */
    public static Pick pick(AdhkarBook book, Random random) {
        return pick(book, random, MAX_LENGTH);
    }

    /** Wie {@link #pick(AdhkarBook, Random)}, aber mit einstellbarer maximaler Länge. */
    public static Pick pick(AdhkarBook book, Random random, int maxLength) {
        List<Pick> p = pool(book, maxLength);
        // Uniform over the whole pool, so categories with more eligible items are chosen more
        // often.
        return p.isEmpty() ? null : p.get(random.nextInt(p.size()));
    }
}

/*
 * Holds one surah's number, its Arabic and English names, and its verses in aya order, as built by
 * QuranCorpus.load.
 */
package ma.achamel.core;

import java.util.Collections;
import java.util.List;

/** Sourate : 114 au total, versets en ordre. */
public final class Surah {
        public final int number; // 1..114
        public final String nameAr;
        public final String nameEn;
        public final List<Verse> verses;

        Surah(int number, String nameAr, String nameEn, List<Verse> verses) {
            this.number = number;
            this.nameAr = nameAr;
            this.nameEn = nameEn;
            // The list is exposed through an unmodifiable view, but changes to the passed list
            // stay visible through it.
            this.verses = Collections.unmodifiableList(verses);
        }

        public int verseCount() { return verses.size(); }
        /**
         * Throws IndexOutOfBoundsException when the surah has no verses.
         */
        public Verse first() { return verses.get(0); }
    }

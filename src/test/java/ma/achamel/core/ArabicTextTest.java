/*
 * Checks that ArabicText.normalize strips vowel marks and tatweel, folds the alef variants and the
 * ya-like final letters into base letters, and reduces a lone ornament to nothing. It also checks
 * that the verse helpers split text into words without the trailing glyph.
 */
package ma.achamel.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArabicTextTest {
    @Test
    public void normalizeKeepsBaseLettersAndFoldsAlefAndYa() {
        assertEquals("الحمد", ArabicText.normalize("الْحَمْدُ"));
        assertEquals("الرحمن", ArabicText.normalize("الرَّحْمَٰنِ"));
        // Hamza-bearing, madda and wasla alefs all fold into bare alef, and alef maqsura (even
        // with a dagger alef) and the other ya form fold into ya.
        assertEquals("اياك", ArabicText.normalize("إِيَّاكَ"));
        assertEquals("امنوا", ArabicText.normalize("آمَنُوا"));
        assertEquals("امر", ArabicText.normalize("أمر"));
        assertEquals("الله", ArabicText.normalize("ٱللَّهِ"));
        assertEquals("علي", ArabicText.normalize("عَلَىٰ"));
        assertEquals("في", ArabicText.normalize("فے"));
        assertEquals("الله", ArabicText.normalize("اللـه"));
        // An ornament with no letters normalises to the empty string.
        assertEquals("", ArabicText.normalize("۞"));
    }

    @Test
    public void verseWordsDropGlyphsAndDecorations() {
        // The input starts with a right-to-left mark and uses no-break spaces; after
        // stripVerseNumber and splitWords, the mark and the trailing glyph are gone and the
        // no-break spaces act as word separators.
        String[] w = ArabicText.splitWords(ArabicText.stripVerseNumber("\u200f۞ نص\u00a0تجريبي ﰀ\u00a0"));
        assertEquals(Arrays.asList("۞", "نص", "تجريبي"), Arrays.asList(w));
        // wordIndexes keeps only the positions of words with letters, so the ornament at index 0
        // is skipped.
        assertEquals(Arrays.asList(1, 2), ArabicText.wordIndexes(w));
        // Whitespace alone gives zero words, not one empty word.
        assertEquals(0, ArabicText.splitWords(" ").length);
    }
}

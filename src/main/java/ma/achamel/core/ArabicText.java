package ma.achamel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalisation des textes arabes et utilitaires de mot.
 */
public final class ArabicText {
    private ArabicText() {}

    /** Repères de verset mushaf (U+FC00–FDFF). */
    public static boolean isVerseNumberGlyph(char c) {
        return c >= '\ufc00' && c <= '\ufdff';
    }

    /**
     * Retire les glyphes de la plage U+FC00–FDFF et les marques U+200F ;
     * remplace l'espace insécable par une espace.
     */
    public static String stripVerseNumber(String ayaText) {
        StringBuilder sb = new StringBuilder(ayaText.length());
        for (int i = 0; i < ayaText.length(); i++) {
            char c = ayaText.charAt(i);
            // Characters in U+FC00–FDFF and U+200F marks are dropped outright. No-break spaces
            // become plain spaces before trim runs, so they are trimmed at the ends too.
            if (isVerseNumberGlyph(c) || c == '\u200f') continue;
            sb.append(c == '\u00a0' ? ' ' : c);
        }
        return sb.toString().trim();
    }

    public static String[] splitWords(String text) {
        String t = text.trim();
        // Trimming first avoids a leading empty word. The empty check matters because splitting ""
        // yields one empty word, not zero.
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    public static boolean isBaseLetter(char c) {
        // Two ranges plus 'ے' and the alef wasla 'ٱ'. Every other character counts as a non-letter
        // in wordIndexes, removeDiacritics and normalize.
        return (c >= 'ء' && c <= 'غ')
                || (c >= 'ف' && c <= 'ي')
                || c == 'ے' || c == 'ٱ';
    }

    /**
     * Indexes (0-basés) des mots contenant au moins une lettre de base ;
     * les mots purement décoratifs sont exclus.
     */
    public static List<Integer> wordIndexes(String[] displayWords) {
        List<Integer> out = new ArrayList<>(displayWords.length);
        for (int i = 0; i < displayWords.length; i++) {
            String w = displayWords[i];
            for (int k = 0; k < w.length(); k++) {
                if (isBaseLetter(w.charAt(k))) {
                    out.add(i);
                    break;
                }
            }
        }
        return out;
    }

    public static String removeDiacritics(String word) {
        StringBuilder sb = new StringBuilder(word.length());
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            // Only base letters are kept, with 'ے' folded to 'ي'. A word with no base letter gives
            // "".
            if (isBaseLetter(c)) sb.append(c == 'ے' ? 'ي' : c);
        }
        return sb.toString();
    }

    /** Forme canonique d'un mot pour la comparaison. */
    public static String normalize(String word) {
        // Folding runs on the stripped form, so two words match when their base letters agree
        // after the alef and 'ى' mappings.
        String bare = removeDiacritics(word);
        StringBuilder sb = new StringBuilder(bare.length());
        for (int i = 0; i < bare.length(); i++) {
            char c = bare.charAt(i);
            switch (c) {
                case 'أ':
                case 'إ':
                case 'آ':
                case 'ٱ':
                    sb.append('ا');
                    break;
                case 'ى':
                    sb.append('ي');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}

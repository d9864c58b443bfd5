package ma.achamel.hadith;

/**
 * Normalisation d'un texte arabe pour la RECHERCHE : ce qui rend orthographe,
 * alif/ya/ta marbuta et voyelles équivalents comparables.
 *
 * <p>ATTENTION : fonction de RECHERCHE uniquement. Ne JAMAIS s'en servir pour
 * afficher ou comparer un texte — elle détruit les diacritiques et modifie les
 * lettres. Le texte affiché vient de la ressource telle quelle.
 */
public final class ArabicKey {

    private ArabicKey() {}

    /**
     * Null or empty input returns "". The result has diacritics removed, letter variants folded,
     * runs of whitespace or punctuation collapsed to one space, and no leading or trailing space.
     */
    public static String normalize(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        boolean lastSpace = false;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // Skipped characters leave lastSpace unchanged, so a mark between two spaces does not
            // produce a double space.
            if (c >= '\u064B' && c <= '\u065F') continue;            // diacritiques
            if (c == '\u0670' || c == '\u0640') continue;            // alif khandjari, tatwil
            if (c >= '\u06D6' && c <= '\u06ED') continue;            // marques coraniques
            switch (c) {
                case '\u0623': case '\u0625': case '\u0622': case '\u0671':
                    c = '\u0627'; break; // أ إ آ ٱ → ا
                case '\u0629': c = '\u0647'; break; // ة → ه
                case '\u0649': c = '\u064A'; break; // ى → ي
                case '\u0624': c = '\u0648'; break; // ؤ → و
                case '\u0626': c = '\u064A'; break; // ئ → ي
                default: break;
            }
            boolean ws = Character.isWhitespace(c) || isPunct(c);
            if (ws) {
                // Checking out.length() drops leading separators, so the result never starts with
                // a space.
                if (!lastSpace && out.length() > 0) out.append(' ');
                lastSpace = true;
            } else {
                // toLowerCase only changes scripts that have case, such as Latin digits and
                // letters in references; Arabic letters pass through unchanged.
                out.append(Character.toLowerCase(c));
                lastSpace = false;
            }
        }
        int len = out.length();
        while (len > 0 && out.charAt(len - 1) == ' ') len--;
        return out.substring(0, len);
    }

    private static boolean isPunct(char c) {
        switch (Character.getType(c)) {
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.CONNECTOR_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
                return true;
            default:
                return false;
        }
    }
}

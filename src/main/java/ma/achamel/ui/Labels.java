package ma.achamel.ui;

import android.content.Context;

import ma.achamel.R;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.Surah;
import ma.achamel.core.Thumn;
import ma.achamel.core.Verse;

/** Human-readable labels for surahs, thumns and verse positions, in the active UI language. */
public final class Labels {

    /**
     * Index is the thumn position minus 2: position 2 is "⅛" and position 8 is "⅞". Position 1
     * starts a hizb and takes no fraction.
     */
    private static final String[] FRACTIONS = {"⅛", "¼", "⅜", "½", "⅝", "¾", "⅞"};

    private Labels() { }

    public static boolean isArabic(Context c) {
        // Only the first locale of the configuration decides. A regional tag such as "ar-MA" still
        // counts as Arabic.
        return "ar".equals(c.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    public static String surahName(Context c, Surah s) {
        return isArabic(c) ? s.nameAr : s.nameEn;
    }

    /** Arabic surah heading: "سُورَةُ …". */
    public static String surahTitle(Surah s) {
        return "سُورَةُ " + s.nameAr;
    }

    public static String thumnPos(Context c, int pos) {
        String[] p = c.getResources().getStringArray(R.array.thumn_pos);
        // Positions are 1-based. Any value outside the array gives an empty string.
        return pos >= 1 && pos <= p.length ? p[pos - 1] : "";
    }

    /** The hizb label, followed by the position within the hizb unless the thumn starts it. */
    public static String thumnLabel(Context c, Thumn t) {
        String hizb = c.getString(R.string.hizb_n, t.hizb);
        return t.pos == 1 ? hizb : hizb + " · " + thumnPos(c, t.pos);
    }

    /** Short gutter marker for one thumn: the hizb number at the hizb start, or the fraction otherwise. */
    public static String thumnMargin(Thumn t) {
        // Expects pos 1..8. Position 1 shows the hizb number, and positions 2..8 index FRACTIONS.
        return t.pos == 1 ? String.valueOf(t.hizb) : FRACTIONS[t.pos - 2];
    }

    public static boolean isEnglish(Context c) {
        return "en".equals(c.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * Where a verse sits: juz, hizb, then the half, quarter and eighth within the hizb
     * (derived from the global thumn number), then the page.
     */
    public static String positionLabel(Context c, QuranCorpus q, Verse v) {
        int t = v.thumnId();
        // n counts half-hizbs (4 thumns each) and r counts quarters (2 thumns each). For t = 13: n
        // = 4, r = 7, so half 2, quarter 3, thumn 5 of hizb 2.
        int n = (t - 1) / 4 + 1;
        int r = (t - 1) / 2 + 1;
        return c.getString(R.string.juz_n, v.juz)
                + " · " + c.getString(R.string.hizb_n, v.hizb())
                + " · " + c.getString(R.string.pos_nisf, (n - 1) % 2 + 1)
                + " · " + c.getString(R.string.pos_rub, (r - 1) % 4 + 1)
                + " · " + c.getString(R.string.pos_thumn, (t - 1) % 8 + 1)
                + " · " + c.getString(R.string.page_n, v.page);
    }

    /** Two-line label: the verse title, then its position. */
    public static String verseWhere(Context c, QuranCorpus q, Verse v) {
        return c.getString(R.string.verse_title, surahName(c, q.getSurah(v.surah)), v.number)
                + "\n" + positionLabel(c, q, v);
    }
}

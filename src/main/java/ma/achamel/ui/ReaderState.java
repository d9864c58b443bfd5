package ma.achamel.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.achamel.core.QuranCorpus;
import ma.achamel.core.QuranGlossary;
import ma.achamel.core.Verse;
import ma.achamel.data.Prefs;

/** What the reader's page views and verse rows draw from: selection, playback, gharib, bookmarks. */
public class ReaderState {

    /** Verse ids; -1 means none. */
    public int selectedId = -1, playingId = -1;
    /** Gharib words underlined; only takes effect once glossary is loaded. */
    public boolean gharib;
    public QuranGlossary glossary;
    /** Verse id → bookmark colour (ARGB). */
    public final Map<Integer, Integer> marks = new HashMap<>();

    public void loadMarks(QuranCorpus corpus, List<Prefs.Bookmark> bookmarks) {
        marks.clear();
        for (Prefs.Bookmark b : bookmarks) {
            // The colour index is clamped to the palette, as in the bookmark list.
            marks.put(corpus.getVerse(b.s, b.v).id, Prefs.MARK_COLORS[Math.max(0,
                    Math.min(Prefs.MARK_COLORS.length - 1, b.color))]);
        }
    }

    public boolean hasGharib(Verse v, int word) {
        return gharib && glossary != null && !glossary.forWord(v, word).isEmpty();
    }
}

/*
 * Loads the page line layout from the assets file against the sample corpus built by
 * QuranCorpusTest, then checks the non-text lines it places. A surah gets a title line and then a
 * basmala line just before its first text line, except surah 9, which gets a title with no
 * basmala. A thumn mark goes on the line holding the thumn's first word, which may be a later line
 * of the verse.
 */
package ma.achamel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;

/** Titles, basmalas and thumn marks placed on the sample pages. */
public class MushafLayoutTest {

    /**
     * The path is relative to the working directory, so the test has to run from the module root;
     * try-with-resources closes the stream once load has read it.
     */
    private static MushafLayout layout(QuranCorpus c) throws Exception {
        try (InputStream in = new FileInputStream("src/main/assets/quran/warsh_lines.json")) {
            return MushafLayout.load(in, c);
        }
    }

    @Test
    public void titleTwoLinesAboveTheSurahAndBasmalaJustAboveButNotInSurah9() throws Exception {
        QuranCorpus c = QuranCorpusTest.sample();
        MushafLayout m = layout(c);
        // Surah 2 starts on line 3 of page 2; surah 9 on line 2 of page 187.
        List<MushafLayout.Line> p2 = m.getPage(2).lines;
        // Page 2 lists its lines in order: the title with number 1, then the basmala with number
        // 2, then text. The title's surah must be the very object the corpus holds, not an equal
        // copy.
        assertEquals(MushafLayout.LineKind.SURAH_TITLE, p2.get(0).kind);
        assertEquals(1, p2.get(0).number);
        assertSame(c.getSurah(2), p2.get(0).surah);
        assertEquals(MushafLayout.LineKind.BASMALA, p2.get(1).kind);
        assertEquals(2, p2.get(1).number);
        assertEquals(MushafLayout.LineKind.TEXT, p2.get(2).kind);
        List<MushafLayout.Line> p187 = m.getPage(187).lines;
        // Page 187 has only two lines, a title followed directly by text, with no basmala between
        // them.
        assertEquals(2, p187.size());
        assertEquals(MushafLayout.LineKind.SURAH_TITLE, p187.get(0).kind);
        assertEquals(1, p187.get(0).number);
        assertSame(c.getSurah(9), p187.get(0).surah);
        assertEquals(MushafLayout.LineKind.TEXT, p187.get(1).kind);
    }

    @Test
    public void thumnMarkGoesOnTheLineHoldingItsStart() throws Exception {
        QuranCorpus c = QuranCorpusTest.sample();
        MushafLayout m = layout(c);
        // Thumn 2 starts at the head of 2:6 (page 3); thumn 5 inside 2:9, on its second line (page 6).
        assertSame(c.getThumn(2), m.getPage(3).lines.get(0).thumnMark());
        // Thumn 5 starts partway into 2:9, so its mark belongs to the page's second line rather
        // than the first line of that verse.
        assertNull(m.getPage(6).lines.get(0).thumnMark());
        assertSame(c.getThumn(5), m.getPage(6).lines.get(1).thumnMark());
    }
}

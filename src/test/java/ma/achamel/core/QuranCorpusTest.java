/*
 * Builds a corpus from the three sample asset files and checks how hizb and thumn numbers fall
 * onto verses. A verse takes the hizb whose start is at or before its id. A thumn that begins
 * partway into a verse leaves that verse in the previous thumn and shows only through thumnStart.
 * sample() is public so that MushafLayoutTest builds its layout on the same corpus.
 */
package ma.achamel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Hizb and thumn assignment over the sample corpus (assets/quran). */
public class QuranCorpusTest {

    /**
     * Opens the verse, hizb and thumn files from the assets directory; all three streams are
     * closed after load returns.
     */
    public static QuranCorpus sample() throws Exception {
        String d = "src/main/assets/quran/";
        try (InputStream v = new FileInputStream(d + "warsh_kfgqpc_v2-1.json");
             InputStream h = new FileInputStream(d + "warsh_hizb.json");
             InputStream t = new FileInputStream(d + "warsh_thumn.json")) {
            return QuranCorpus.load(v, h, t);
        }
    }

    @Test
    public void hizbStartsAtItsVerse() throws Exception {
        QuranCorpus c = sample();
        // Hizb 2 starts at verse id 21 (2:14), hizb 3 at id 23.
        assertEquals(1, c.verseById(20).hizb());
        assertEquals(2, c.verseById(21).hizb());
        assertEquals(2, c.verseById(22).hizb());
        assertEquals(3, c.verseById(23).hizb());
    }

    @Test
    public void thumnStartingMidVerseLeavesThatVerseInThePreviousOne() throws Exception {
        QuranCorpus c = sample();
        // Thumn 2 starts at the head of 2:6; thumn 5 starts inside 2:9 (id 16).
        assertEquals(1, c.getVerse(2, 5).thumnId());
        assertEquals(2, c.getVerse(2, 6).thumnId());
        // 2:9 keeps thumn 4 because thumn 5 begins inside it, and thumnStart returns that thumn 5
        // object instead.
        assertEquals(4, c.getVerse(2, 9).thumnId());
        assertSame(c.getThumn(5), c.getVerse(2, 9).thumnStart());
        // No verse carries thumn 5, because it starts inside 2:9 and thumn 6 begins at the head of
        // 2:10.
        assertEquals(6, c.getVerse(2, 10).thumnId()); // thumn 6 starts at its head
        assertEquals(8, c.getVerse(2, 13).thumnId());
        assertEquals(9, c.getVerse(2, 14).thumnId());
        // A verse that no thumn starts in, such as 2:13, gives null from thumnStart.
        assertNull(c.getVerse(2, 13).thumnStart());
    }
}

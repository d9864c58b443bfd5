/*
 * Checks that parse keeps only entries with a positive ayah and non-null text, skips extra fields
 * and returns them sorted by ayah. It also checks that select returns texts in request order while
 * skipping repeats, blanks and missing ayahs.
 */
package ma.achamel.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class TafsirParserTest {

    @Test
    public void parseKeepsValidEntriesSortedAndSelectDropsRepeats() throws Exception {
        // Ayah 0 is dropped, and the null text for ayah 2 is skipped while the later valid ayah 2
        // entry is kept; the unknown "x" array does not stop parsing.
        Map<Integer, String> m = TafsirParser.parse(new StringReader("[{\"ayah\":3,\"text\":\"c\"},"
                + "{\"ayah\":0,\"text\":\"z\"},{\"ayah\":2,\"text\":null},{\"ayah\":1,\"text\":\"a\",\"x\":[1]},"
                + "{\"ayah\":2,\"text\":\"b\"}]"));
        assertEquals("{1=a, 2=b, 3=c}", m.toString());

        Map<Integer, String> s = new TreeMap<>(Map.of(1, "a", 2, "a", 3, " ", 4, "d"));
        // Requesting 4, 1, 2, 3 and 5 gives "d" and then "a". Ayah 2 repeats "a", ayah 3 is blank
        // and ayah 5 has no entry, so none of them add anything.
        assertEquals(Arrays.asList("d", "a"), TafsirParser.select(s, new int[] {4, 1, 2, 3, 5}));
    }
}

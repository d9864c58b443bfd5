package ma.achamel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AyahTimingTest {

    @Test
    public void lookupAtWindowBoundariesGapsAndEnds() {
        List<AyahTiming> t = Arrays.asList(new AyahTiming(1, 50, 100), new AyahTiming(2, 100, 200),
                new AyahTiming(2, 900, 950), new AyahTiming(3, 250, 300));
        assertNull(AyahTiming.at(t, 49));                   // before the first verse
        assertEquals(1, AyahTiming.at(t, 50).ayah);
        assertEquals(2, AyahTiming.at(t, 100).ayah);        // an end belongs to the next verse
        assertNull(AyahTiming.at(t, 220));                  // a gap
        assertEquals(3, AyahTiming.at(t, 300).ayah);        // past the last end: the last verse
        assertNull(AyahTiming.at(Collections.emptyList(), 0));
        assertEquals(100, AyahTiming.find(t, 2).start);     // the first entry of a verse
        assertNull(AyahTiming.find(t, 4));
        assertNull(AyahTiming.find(null, 1));
    }
}

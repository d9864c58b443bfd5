/*
 * Checks that a reciter and a verse number round-trip through the "id:number" media id, and how
 * parseMediaId handles ids that are malformed or unknown.
 */
package ma.achamel.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReciterTest {

    @Test
    public void mediaIdsRoundTripAndBadOnesFallBackOrFail() {
        // find ignores case, since "KOSHI" finds the reciter whose media id starts with "koshi".
        Reciter koshi = Reciter.find("KOSHI");
        assertEquals("koshi:2", koshi.mediaId(2));
        assertArrayEquals(new Object[] {koshi, 2}, Reciter.parseMediaId("koshi:2"));
        // An unknown reciter id falls back to the first entry of ALL and keeps the number; a
        // non-numeric number, a missing colon and a null id each give null.
        assertArrayEquals(new Object[] {Reciter.ALL.get(0), 3}, Reciter.parseMediaId("nobody:3"));
        assertNull(Reciter.parseMediaId("koshi:x"));
        assertNull(Reciter.parseMediaId("koshi"));
        assertNull(Reciter.parseMediaId(null));
    }
}

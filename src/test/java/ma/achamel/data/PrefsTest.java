/*
 * Stores bookmarks through Prefs in Robolectric's shared preferences and checks them: one per
 * verse, with a later put replacing the earlier one; the list sorted by surah and then verse;
 * removal; and a corrupt stored value read as an empty list.
 */
package ma.achamel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bookmarks: one per verse, kept in reading order, removed, and an unreadable store reads empty. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void bookmarks() {
        Context c = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(c);
        p.putBookmark(2, 10, "b", 1);
        p.putBookmark(2, 3, "a", 0);
        p.putBookmark(1, 7, "x", 3);
        // The second put for 2:10 replaces the first, so the list holds 3 entries, and 2:10
        // carries the later note "c" and colour 2.
        p.putBookmark(2, 10, "c", 2);
        List<Prefs.Bookmark> list = p.bookmarks();
        assertEquals(3, list.size());
        // The list comes back as 1:7, 2:3, 2:10 whatever the order of the puts.
        assertEquals(1, list.get(0).s);
        assertEquals(3, list.get(1).v);
        assertEquals(10, list.get(2).v);
        assertEquals("c", list.get(2).note);
        assertEquals(2, list.get(2).color);
        p.removeBookmark(2, 3);
        assertNull(p.findBookmark(2, 3));
        assertEquals("x", p.findBookmark(1, 7).note);
        // Writes malformed JSON straight into the "quran.marks" entry of the "achamel"
        // preferences; bookmarks() must then return an empty list instead of throwing.
        c.getSharedPreferences("achamel", Context.MODE_PRIVATE).edit().putString("quran.marks", "{bad").apply();
        assertTrue(p.bookmarks().isEmpty());
    }
}

/*
 * Checks the hadith library under Robolectric against the sample bukhari (plain JSON) and muslim
 * (gzipped) collections. The tests cover how ArabicKey normalises search text; how search scopes
 * by collection, matches isnad text only on request, requires every term and caps the hits; how
 * find matches each form of a hadith number; how the hadith of the day is chosen; that gzip input
 * loads the same as plain; and the order and notes of HadithFavorites. Small collections for edge
 * cases are built from inline JSON.
 */
package ma.achamel.hadith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HadithRulesTest {
    /**
     * Relative to the module root, so the tests must run from there.
     */
    private static final String DIR = "src/main/assets/hadith/";

    /**
     * Loads one collection from JSON text through the same load used for the asset files.
     */
    private static HadithLibrary.Collection json(String s) throws IOException {
        return HadithLibrary.load(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps the given hadith objects in one collection with a single book 1 that covers all of
     * them from index 0.
     */
    private static HadithLibrary.Collection hadiths(String id, String... items) throws IOException {
        return json("{\"id\":\"" + id + "\",\"books\":[{\"n\":1,\"first\":0,\"count\":" + items.length
                + "}],\"hadiths\":[" + String.join(",", items) + "]}");
    }

    /**
     * Loads one plain and one gzipped collection through the same load, in the order bukhari then
     * muslim.
     */
    private static HadithLibrary sample() throws IOException {
        return new HadithLibrary(Arrays.asList(HadithLibrary.load(new FileInputStream(DIR + "bukhari.json")),
                HadithLibrary.load(new FileInputStream(DIR + "muslim.json.gz"))));
    }

    /**
     * Joins "collection:num" pairs with spaces; a num can itself hold a comma, as in "2, 2a".
     */
    private static String nums(List<HadithLibrary.Hadith> l) {
        StringBuilder sb = new StringBuilder();
        for (HadithLibrary.Hadith h : l) sb.append(h.collection.id).append(':').append(h.num).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void normalizeFoldsMarksVariantsAndSeparators() {
        // Null and separator-only input give "". Marks, tatweel and small Quranic signs are
        // removed. Alef forms fold into alef, ta marbuta into ha and alef maqsura into ya, and
        // hamza on waw or ya drops to the bare letter. Punctuation is removed, runs of spaces
        // collapse, and Latin letters are lowercased while digits are kept.
        assertEquals("", ArabicKey.normalize(null));
        assertEquals("", ArabicKey.normalize(" ، "));
        assertEquals("الايمان", ArabicKey.normalize("الإِيمَانُ"));
        assertEquals("اااا", ArabicKey.normalize("أإآٱ"));
        assertEquals("صلاه علي مومن سايل", ArabicKey.normalize("  صلاة، على — «مؤمن» سائل!  "));
        assertEquals("هذا سلام", ArabicKey.normalize("هٰذا سـلامۖ"));
        assertEquals("رقم 12a", ArabicKey.normalize("رقم 12A"));
    }

    @Test
    public void searchScopeIsnadAndCap() throws IOException {
        HadithLibrary lib = sample();
        // Search text with hamza matches the folded form; a null scope searches both collections,
        // and the hits come in collection order.
        assertEquals("bukhari:9 muslim:2, 2a", nums(lib.search("الإيمان", null, false, 200).hits));
        // The collection scope is matched without regard to case.
        assertEquals("muslim:2, 2a", nums(lib.search("الايمان", "MUSLIM", false, 200).hits));
        // Isnad words only match with inIsnad; the post-text counts as isnad.
        assertEquals(0, lib.search("فلان", null, false, 200).total);
        assertEquals(6, lib.search("فلان", null, true, 200).total);
        assertEquals("bukhari:2", nums(lib.search("بعد المتن", "bukhari", true, 200).hits));
        // Every term must match, each in any field.
        assertEquals("bukhari:9", nums(lib.search("فلان من", "bukhari", true, 200).hits));
        // A query of separators only has no terms left, so it matches nothing.
        assertEquals(0, lib.search("  ، ", null, true, 200).total);

        // Builds 201 identical hadiths in one collection: hits stop at the cap of 200, while total
        // still counts all 201.
        String[] many = new String[201];
        Arrays.fill(many, "{\"num\":\"1\",\"matn\":\"قال\"}");
        HadithLibrary big = new HadithLibrary(Arrays.asList(hadiths("x", many)));
        HadithLibrary.SearchResult r = big.search("قال", null, false, 200);
        assertEquals(200, r.hits.size());
        assertEquals(201, r.total);
    }

    @Test
    public void findMatchesEveryNumberFormAndPrefix() throws IOException {
        // The entry numbered "2, 2a" is found by "2a", by a spaced uppercase " 2 A " and by the
        // bare "2"; "3" and a blank query find nothing.
        HadithLibrary.Collection m = sample().find("muslim");
        assertSame(m.hadiths.get(1), m.find("2a"));
        assertSame(m.hadiths.get(1), m.find(" 2 A "));
        assertSame(m.hadiths.get(1), m.find("2"));
        assertSame(m.hadiths.get(0), m.find("1"));
        assertNull(m.find("3"));
        assertNull(m.find(" "));
        // "12" returns the first entry, "12a, 12b", even though the second entry is exactly "12",
        // so the earliest entry with a matching number form wins; "12B" matches without regard to
        // case.
        HadithLibrary.Collection c = hadiths("c", "{\"num\":\"12a, 12b\"}", "{\"num\":\"12\"}");
        assertSame(c.hadiths.get(0), c.find("12"));
        assertSame(c.hadiths.get(0), c.find("12B"));
        assertNull(c.find("12c"));
    }

    @Test
    public void ofTheDayIsStableAlternatesAndPrefersMidLength() throws IOException {
        HadithLibrary lib = sample();
        LocalDate d = LocalDate.of(2024, 3, 1);
        // Checks six consecutive days, with d and k advancing together.
        for (int k = 0; k < 6; k++, d = d.plusDays(1)) {
            HadithLibrary.Hadith h = lib.ofTheDay(d), next = lib.ofTheDay(d.plusDays(1));
            // A LocalDate built afresh from the same fields returns the same object, so the choice
            // depends only on the date.
            assertSame(h, lib.ofTheDay(LocalDate.of(d.getYear(), d.getMonth(), d.getDayOfMonth())));
            // Consecutive days must come from different collections.
            assertNotEquals(h.collection, next.collection);
            // In each sample collection only hadith 1 has a matn of 60..320 characters and an isnad.
            assertEquals("1", h.num);
        }
        // When no hadith has a mid-length matn, ofTheDay still returns one from the only
        // collection rather than null.
        HadithLibrary shortOnes = new HadithLibrary(Arrays.asList(hadiths("s",
                "{\"num\":\"1\",\"isnad\":\"عن\",\"matn\":\"قصير\"}", "{\"num\":\"2\",\"matn\":\"قصير\"}")));
        assertEquals("s", shortOnes.ofTheDay(d).collection.id);
    }

    @Test
    public void loadReadsPlainAndGzippedAlike() throws IOException {
        byte[] plain = Files.readAllBytes(Paths.get(DIR + "bukhari.json"));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Compresses the plain asset bytes in memory; load must detect the gzip input from its
        // contents alone, since both arrive as plain streams.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(plain); }
        HadithLibrary.Collection p = HadithLibrary.load(new ByteArrayInputStream(plain));
        HadithLibrary.Collection z = HadithLibrary.load(new ByteArrayInputStream(gz.toByteArray()));
        assertEquals("bukhari", z.id);
        assertEquals(5, z.hadiths.size());
        for (int i = 0; i < 5; i++) assertEquals(p.hadiths.get(i).matn, z.hadiths.get(i).matn);
        // Hadith 8: "ch": null gives no chapter; book 2 starts at index 3.
        assertNull(z.hadiths.get(3).chapter());
        // index is the hadith's position in the collection, and the book is the one whose range
        // covers that position.
        assertEquals(2, z.hadiths.get(3).book.n);
        assertEquals(3, z.hadiths.get(3).index);

        HadithLibrary.Collection m = HadithLibrary.load(new FileInputStream(DIR + "muslim.json.gz"));
        assertEquals("muslim", m.id);
        // The gzipped muslim asset keeps the combined number string as it was written.
        assertEquals("2, 2a", m.hadiths.get(1).num);
    }

    @Test
    public void favoritesNewestFirstWithNotes() throws IOException {
        HadithLibrary lib = sample();
        // b1 and b3 come from bukhari and m1 from muslim; b1 and m1 share index 1 but are
        // different hadiths.
        HadithLibrary.Hadith b1 = lib.find("bukhari").hadiths.get(1), b3 = lib.find("bukhari").hadiths.get(3),
                m1 = lib.find("muslim").hadiths.get(1);
        HadithFavorites f = new HadithFavorites(RuntimeEnvironment.getApplication());
        // toggle returns true when it adds a favourite.
        assertTrue(f.toggle(b3));
        assertTrue(f.toggle(m1));
        // resolve lists the newest favourite first.
        assertEquals(Arrays.asList(m1, b3), f.resolve(lib));
        // Same index in the other collection is another hadith.
        assertFalse(f.contains(b1));
        // Setting a note on a hadith that is not a favourite does not add it, so the list stays at
        // two.
        f.setNote(b1, "x");
        assertEquals(2, f.list().size());
        f.setNote(b3, "ملاحظة");
        // A new HadithFavorites reads the note back, so notes are stored in the application's
        // preferences, not only in memory.
        assertEquals("ملاحظة", new HadithFavorites(RuntimeEnvironment.getApplication()).find(b3).note);
        assertNull(f.find(m1).note);
        // Toggling off returns false; adding b3 again brings no old note back and puts b3 first
        // again as the newest.
        assertFalse(f.toggle(b3));
        assertEquals(Arrays.asList(m1), f.resolve(lib));
        f.toggle(b3);
        assertNull(f.find(b3).note);
        assertEquals(Arrays.asList(b3, m1), f.resolve(lib));
    }
}

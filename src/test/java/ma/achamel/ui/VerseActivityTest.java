/*
 * Opens VerseActivity at a given verse and tab, waits for content that loads in the background,
 * and checks verse stepping, the mapping to Hafs numbering, and the gharib, translation and tafsir
 * tabs. The tafsir test starts a local HTTP stub, points the app at it through the
 * "achamel.remote" system property, and then checks the gzip cache on disk, the error text and
 * reading from the cache once the server is gone. Static in-memory caches of the repositories are
 * cleared or set through reflection, so that each test controls what is already loaded.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.function.Supplier;

import ma.achamel.R;
import ma.achamel.data.StudyRepository;
import ma.achamel.data.TafsirRepository;

@RunWith(RobolectricTestRunner.class)
public class VerseActivityTest {

    /**
     * Builds and sets up the activity with the surah, verse and tab extras; content may still be
     * loading when it returns.
     */
    private static VerseActivity open(int surah, int number, int tab) {
        return Robolectric.buildActivity(VerseActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VerseActivity.class).putExtra(VerseActivity.EXTRA_SURAH, surah)
                .putExtra(VerseActivity.EXTRA_VERSE, number).putExtra(VerseActivity.EXTRA_TAB, tab)).setup().get();
    }

    /** Empties a repository's in-process cache, which outlives a test's files. */
    static void forget(Class<?> repository) throws Exception {
        // Reads the static field named MEMORY through reflection, so the repository must declare
        // it as a static Map.
        Field f = repository.getDeclaredField("MEMORY");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /**
     * Runs before each test, so tafsir lookups go past memory to the files on disk or to the
     * server.
     */
    @Before
    public void setUp() throws Exception {
        forget(TafsirRepository.class);
    }

    static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        // Idles the main looper so posted results are delivered, for up to 200 × 25 ms (about 5
        // s), then fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 200 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.get());
    }

    /** All texts under the tab's content, one per line. */
    private static String content(VerseActivity a) {
        StringBuilder out = new StringBuilder();
        collect(a.findViewById(R.id.vs_content), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Depth-first walk in view order, one line per TextView, so contains() checks find text
        // anywhere in the tab.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static String text(VerseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void verseHafsNumberStepsAndGharibTab() throws Exception {
        VerseActivity a = open(1, 7, VerseActivity.TAB_GHARIB);
        waitFor(() -> content(a).contains("الضَّالِّينَ"));
        assertTrue(content(a).contains("التائهين عن الحق"));
        assertTrue(text(a, R.id.vs_text).endsWith(" \uFC06"));
        // The meta line leaves out the Hafs number when it equals the shown number.
        assertFalse(text(a, R.id.vs_meta).contains("Hafs"));      // 1:7 is Hafs 7 too

        // Next from the last verse of surah 1 goes on to 2:1, which covers Hafs verses 1 and 2 and
        // has a gharib entry with no position.
        a.findViewById(R.id.vs_next).performClick();   // across the surah: 2:1 (Hafs 1–2)
        assertEquals("Al-Baqarah, verse 1", ((com.google.android.material.appbar.MaterialToolbar)
                a.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(text(a, R.id.vs_meta).endsWith("Page 2 · Hafs numbering 2:1–2"));
        assertTrue(content(a).contains("مدخل بلا موضع"));

        a.findViewById(R.id.vs_prev).performClick();
        // Two steps back reach 1:6, which maps to Hafs 7 and has no gharib entry.
        a.findViewById(R.id.vs_prev).performClick();   // 1:6 is Hafs 7, no gharib
        assertTrue(text(a, R.id.vs_meta).endsWith(" · Hafs numbering 1:7"));
        assertTrue(content(a).contains(a.getString(R.string.gharib_none)));
    }

    @Test
    public void stepBeforeTheStudyArrivesIsIgnored() throws Exception {
        ma.achamel.data.QuranRepository.load(RuntimeEnvironment.getApplication(), null);
        waitFor(() -> ma.achamel.data.QuranRepository.peek() != null);
        // Setting study to null and loading to true makes the repository look as if a read is
        // still under way. A tap on next must do nothing, and after the real load finishes the
        // activity still shows 1:1.
        Field study = StudyRepository.class.getDeclaredField("study"), loading = StudyRepository.class.getDeclaredField("loading");
        study.setAccessible(true);
        loading.setAccessible(true);
        study.set(null, null);
        loading.set(null, true);                       // a study read still under way
        VerseActivity a = open(1, 1, VerseActivity.TAB_GHARIB);
        a.findViewById(R.id.vs_next).performClick();
        loading.set(null, false);
        StudyRepository.load(a, null);
        waitFor(() -> text(a, R.id.vs_text).startsWith("الْحَمْدُ"));     // still 1:1
    }

    @Test
    public void translationTabEnglishUnderEnglishUiElseFrench() throws Exception {
        VerseActivity a = open(1, 6, VerseActivity.TAB_GHARIB);
        waitFor(() -> content(a).contains(a.getString(R.string.gharib_none)));
        TabLayout tabs = a.findViewById(R.id.vs_tabs);
        tabs.selectTab(tabs.getTabAt(VerseActivity.TAB_TRANSLATION));
        // Warsh 1:6 shows the translation of Hafs 7 under the English default. Moving to 1:7,
        // which is also Hafs 7, shows the continues note instead of the same text again.
        assertTrue(content(a).contains("Sample text 1:7"));                 // Warsh 1:6 = Hafs 7
        assertTrue(content(a).contains("ṣirāṭa lladhīna anʿamta ʿalayhim"));
        a.findViewById(R.id.vs_next).performClick();                         // 1:7 = Hafs 7 too
        assertTrue(content(a).contains(a.getString(R.string.translation_continues)));

        // Switching the locale to French makes a newly opened activity take the French
        // translation.
        RuntimeEnvironment.setQualifiers("fr");
        VerseActivity fr = open(1, 6, VerseActivity.TAB_TRANSLATION);
        waitFor(() -> content(fr).contains("Texte d'exemple 1:7"));
    }

    @Test
    public void tafsirTabFetchesFromServerCachesAndShowsError() throws Exception {
        // Port 0 lets the stub take a free port, and the property sends the app's tafsir requests
        // to it.
        HttpServer s = stubs.StubServer.start(0);
        System.setProperty("achamel.remote", "http://127.0.0.1:" + s.getAddress().getPort());
        try {
            VerseActivity a = open(2, 1, VerseActivity.TAB_TAFSIR);   // Hafs 2:1 and 2:2
            waitFor(() -> content(a).contains("لتفسير الطبري، السورة 2، الآية 2."));
            assertEquals(View.GONE, a.findViewById(R.id.vs_progress).getVisibility());
            // A fetched surah is saved gzip-compressed under tafsir/<source>/ with a three-digit
            // surah number.
            assertTrue(new File(a.getFilesDir(), "tafsir/tabari/002.json.gz").isFile());

            // The first paragraph: the note in parentheses, smaller; the quote bold; two paragraphs.
            Spanned first = (Spanned) findText(a.findViewById(R.id.vs_content), "الآية 1.").getText();
            String t = first.toString();
            assertTrue(t.endsWith("(ملاحظة تجريبية)\n\nفقرة ثانية تجريبية."));
            RelativeSizeSpan note = first.getSpans(0, t.length(), RelativeSizeSpan.class)[0];
            assertEquals("(ملاحظة تجريبية)", t.substring(first.getSpanStart(note), first.getSpanEnd(note)));
            StyleSpan quote = first.getSpans(0, t.length(), StyleSpan.class)[0];
            assertEquals("﴿نص تجريبي مقتبس﴾", t.substring(first.getSpanStart(quote), first.getSpanEnd(quote)));

            // The first child of the content is the source selector, and its second child picks
            // Ibn Kathir, which is then fetched for the same verses.
            ViewGroup group = (ViewGroup) ((ViewGroup) a.findViewById(R.id.vs_content)).getChildAt(0);
            group.getChildAt(1).performClick();                            // Ibn Kathir
            waitFor(() -> content(a).contains("لتفسير ابن كثير، السورة 2، الآية 2."));

            // Surah 3 is not served by the stub, so the tab shows the load error.
            VerseActivity missing = open(3, 1, VerseActivity.TAB_TAFSIR);
            waitFor(() -> content(missing).contains("Could not load the tafsir"));

            s.stop(0);
            forget(TafsirRepository.class);
            // With the server stopped and memory cleared, the Ibn Kathir text for 2:1 must come
            // from the file cached earlier; the chosen source is still Ibn Kathir.
            VerseActivity again = open(2, 1, VerseActivity.TAB_TAFSIR);    // cached, server gone
            waitFor(() -> content(again).contains("لتفسير ابن كثير، السورة 2، الآية 1."));
        } finally {
            // Stopping again in finally covers a failure before the earlier stop, and clearing the
            // property keeps the other tests off this server.
            s.stop(0);
            System.clearProperty("achamel.remote");
        }
    }

    @Test
    public void tafsirNotesAndQuotesWithinOneLine() throws Exception {
        // The test writes the cache file itself, so the tab reads it from disk without any server.
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tafsir/ibnkathir/003.json.gz");
        cached.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(cached)), "UTF-8")) {
            // The first entry uses upper-case keys and is shown, and the later entry for the same
            // verse is not shown. Only a [[...]] pair within one line becomes a smaller note in
            // parentheses; the pair that spans "\n" stays literal, and the newline becomes a
            // paragraph break.
            w.write("[{\"AYAH\":1,\"Text\":\"أ [[ب ﴿ج﴾]] د [[هـ\\nو]] ز\"},{\"ayah\":1,\"text\":\"ثان\"}]");
        }
        new ma.achamel.data.Prefs(RuntimeEnvironment.getApplication()).setTafsir("ibnkathir");
        VerseActivity a = open(3, 1, VerseActivity.TAB_TAFSIR);
        waitFor(() -> findText(a.findViewById(R.id.vs_content), "أ (") != null);
        Spanned t = (Spanned) findText(a.findViewById(R.id.vs_content), "أ (").getText();
        assertEquals("أ (ب ﴿ج﴾) د [[هـ\n\nو]] ز", t.toString());
        RelativeSizeSpan[] notes = t.getSpans(0, t.length(), RelativeSizeSpan.class);
        assertEquals(1, notes.length);                                   // none across lines
        assertEquals("(ب ﴿ج﴾)", t.subSequence(t.getSpanStart(notes[0]), t.getSpanEnd(notes[0])).toString());
        StyleSpan quote = t.getSpans(0, t.length(), StyleSpan.class)[0];   // a quote inside a note
        assertEquals("﴿ج﴾", t.subSequence(t.getSpanStart(quote), t.getSpanEnd(quote)).toString());
        assertFalse(content(a).contains("ثان"));                         // the first entry wins
    }

    private static TextView findText(View v, String part) {
        // Depth-first; it returns the first TextView whose text contains part, or null if none
        // does, which waitFor uses as the not-yet signal.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }
}

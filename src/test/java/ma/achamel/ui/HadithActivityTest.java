/*
 * Tests the hadith home screen: the collection cards, the hadith of the day, search, opening a
 * hadith by number, the actions on a card, and the favourites list. start() builds HadithActivity
 * and waits through HadithScreens.await until the scroll view is visible, which means the library
 * has loaded. Every action that opens another screen is read back with next(). list() builds a
 * HadithListActivity from that intent and waits for its progress bar to go. Expected values come
 * from the same library through HadithRepository.peek(). Stored favourites and notes are checked
 * through new HadithFavorites instances.
 */
package ma.achamel.ui;

import static ma.achamel.ui.HadithScreens.await;
import static ma.achamel.ui.HadithScreens.first;
import static ma.achamel.ui.HadithScreens.rows;
import static ma.achamel.ui.HadithScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import ma.achamel.R;
import ma.achamel.hadith.HadithFavorites;
import ma.achamel.hadith.HadithLibrary;
import ma.achamel.hadith.HadithRepository;

@RunWith(RobolectricTestRunner.class)
public class HadithActivityTest {
    /**
     * Set by start(), which every test calls first, because next() and the view lookups read it.
     */
    private HadithActivity a;

    private void start() throws InterruptedException {
        a = Robolectric.buildActivity(HadithActivity.class).setup().get();
        await(() -> a.findViewById(R.id.hd_scroll).getVisibility() == View.VISIBLE);
    }

    /**
     * Pops the next activity started from this activity, or null when nothing new was started, a
     * case openByNumber checks.
     */
    private Intent next() { return shadowOf(a).getNextStartedActivity(); }

    /**
     * The list fills in the background, so it counts as ready only once its progress bar is GONE.
     */
    private HadithListActivity list(Intent i) throws InterruptedException {
        HadithListActivity l = Robolectric.buildActivity(HadithListActivity.class, i).setup().get();
        await(() -> l.findViewById(R.id.hl_progress).getVisibility() == View.GONE);
        return l;
    }

    private static RecyclerView rv(HadithListActivity l) { return l.findViewById(R.id.hl_list); }

    /**
     * The toolbar subtitle carries the result or favourite count.
     */
    private static String subtitle(HadithListActivity l) {
        return ((MaterialToolbar) l.findViewById(R.id.toolbar)).getSubtitle().toString();
    }

    @Test
    public void homeShowsCollectionsAndHadithOfTheDay() throws Exception {
        start();
        assertEquals(View.GONE, a.findViewById(R.id.hd_loading).getVisibility());
        View b = a.findViewById(R.id.hd_col_bukhari), m = a.findViewById(R.id.hd_col_muslim);
        assertEquals("Sahih al-Bukhari", text(b, R.id.sec_title));
        // The fixture sizes are passed to hd_book_count: 2 and 5 for Bukhari, 1 and 2 for Muslim.
        assertTrue(text(b, R.id.sec_sub).endsWith(a.getString(R.string.hd_book_count, 2, 5)));
        assertEquals("Sahih Muslim", text(m, R.id.sec_title));
        assertTrue(text(m, R.id.sec_sub).endsWith(a.getString(R.string.hd_book_count, 1, 2)));
        // The expected card is computed from the same library and date, so the check holds on any
        // day.
        HadithLibrary.Hadith today = HadithRepository.peek().ofTheDay(LocalDate.now());
        assertEquals(today.matn, text(a.findViewById(R.id.hd_today), R.id.hd_matn));
        // A collection card opens HadithBooksActivity with that collection's id as an extra.
        b.performClick();
        Intent i = next();
        assertEquals(HadithBooksActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("bukhari", i.getStringExtra(HadithBooksActivity.EXTRA_COL));
    }

    @Test
    public void searchListsMatchesInScopeAndIsnad() throws Exception {
        start();
        TextView q = a.findViewById(R.id.hd_search);
        // Diacritics and hamza in the query: matches «الإيمان» (Bukhari 9) and «الايمان» (Muslim 2).
        q.setText("الإِيمانُ");
        // The keyboard search action submits the query.
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        HadithListActivity l = list(next());
        // The title repeats the query as typed, inside guillemets. Rows list Bukhari first, then
        // Muslim, each as number, a space and the matn.
        assertEquals("« الإِيمانُ »", l.getTitle().toString());
        assertEquals(l.getString(R.string.hd_results, 2), subtitle(l));
        assertEquals(Arrays.asList("9 (نص تجريبي) من الإيمان.", "2, 2a (نص تجريبي) من الايمان."), rows(rv(l)));

        // A word of the isnad only, in Muslim, with the isnad switch on, from the end icon.
        q.setText("فلان");
        ((Chip) a.findViewById(R.id.hd_scope_muslim)).setChecked(true);
        ((MaterialSwitch) a.findViewById(R.id.hd_in_isnad)).setChecked(true);
        // The end icon of the text field submits as well. With the scope set to Muslim and isnad
        // included, 2 results come back, the first numbered 1.
        a.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        l = list(next());
        assertEquals(l.getString(R.string.hd_results, 2), subtitle(l));
        assertEquals(2, rows(rv(l)).size());
        assertTrue(rows(rv(l)).get(0).startsWith("1 "));

        ((MaterialSwitch) a.findViewById(R.id.hd_in_isnad)).setChecked(false);
        // The same query with the isnad switch off finds nothing, so the word occurs only in
        // isnads. An empty result shows a single hd_none note row.
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        l = list(next());
        assertEquals(Collections.singletonList(l.getString(R.string.hd_none)), rows(rv(l)));
    }

    @Test
    public void openByNumber() throws Exception {
        start();
        TextView num = a.findViewById(R.id.hd_num_input);
        // No collection chosen ("all"): the dialog asks which; the second item is Muslim.
        num.setText("2 A");
        // With no collection chosen, the dialog asks which one. "2 A" then finds the Muslim hadith
        // listed as "2, 2a", so the match ignores case and spacing.
        a.findViewById(R.id.hd_go).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item click gives 1 both as position and as id.
        d.getListView().performItemClick(null, 1, 1);
        Intent i = next();
        assertEquals("muslim", i.getStringExtra("col"));
        assertEquals(1, i.getIntExtra("book", 0));
        // index is the position in the whole collection list: "2, 2a" is the second of Muslim's
        // two hadiths.
        assertEquals(1, i.getIntExtra("index", -1));

        ((Chip) a.findViewById(R.id.hd_scope_bukhari)).setChecked(true);
        num.setText("9");
        // With one collection chosen, the GO action opens the hadith at once. 9 is the fifth of
        // Bukhari's five hadiths, so index 4, in book 2.
        num.onEditorAction(EditorInfo.IME_ACTION_GO);
        i = next();
        assertEquals("bukhari", i.getStringExtra("col"));
        assertEquals(2, i.getIntExtra("book", 0));
        assertEquals(4, i.getIntExtra("index", -1));

        // 7 is not in Bukhari, so only a toast appears and no screen is started.
        num.setText("7");
        a.findViewById(R.id.hd_go).performClick();
        assertEquals(a.getString(R.string.hd_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(null, next());
    }

    @Test
    public void cardActions() throws Exception {
        start();
        View card = a.findViewById(R.id.hd_today);
        HadithLibrary.Hadith h = HadithRepository.peek().ofTheDay(LocalDate.now());
        MaterialButton fav = card.findViewById(R.id.hd_fav);
        // The note button stays hidden while the hadith is not a favourite.
        assertEquals(View.GONE, card.findViewById(R.id.hd_edit_note).getVisibility());
        // A tap adds the favourite, and both the toast and the button label use hd_fav_on.
        fav.performClick();
        assertEquals(a.getString(R.string.hd_fav_on), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.hd_fav_on), fav.getText().toString());
        assertTrue(new HadithFavorites(a).contains(h));

        card.findViewById(R.id.hd_edit_note).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The note is stored and shown without the surrounding spaces.
        first(d.getWindow().getDecorView(), EditText.class).setText("  ملاحظتي ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the dialog's result reach the card before its note view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.findViewById(R.id.hd_note).getVisibility());
        assertEquals("ملاحظتي", text(card, R.id.hd_note));
        assertEquals("ملاحظتي", new HadithFavorites(a).find(h).note);

        card.findViewById(R.id.hd_copy).performClick();
        ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The clip is labelled with the reference and holds the isnad, a space, the matn, a
        // newline and the reference in brackets.
        assertEquals(h.reference(), clip.getDescription().getLabel().toString());
        assertEquals(h.isnad + " " + h.matn + "\n[" + h.reference() + "]", clip.getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        card.findViewById(R.id.hd_share).performClick();
        Intent share = next();
        // Share wraps an ACTION_SEND in a chooser and sends the same text as the copy.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(clip.getItemAt(0).getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

        card.findViewById(R.id.hd_context).performClick();
        Intent ctx = next();
        // Context opens the hadith in its book, through the same col, book and index extras as
        // opening by number.
        assertEquals(h.collection.id, ctx.getStringExtra("col"));
        assertEquals(h.book.n, ctx.getIntExtra("book", 0));
        assertEquals(h.index, ctx.getIntExtra("index", -1));

        // A second tap removes the favourite, and the note view is hidden again.
        fav.performClick();
        assertEquals(a.getString(R.string.hd_fav_off), ShadowToast.getTextOfLatestToast());
        assertFalse(new HadithFavorites(a).contains(h));
        assertEquals(View.GONE, card.findViewById(R.id.hd_note).getVisibility());
    }

    @Test
    public void favouritesListNewestFirstAndFollowsChanges() throws Exception {
        start();
        // The favourites menu item starts HadithListActivity; the controller is kept so the test
        // can pause and resume it.
        shadowOf(a).clickMenuItem(R.id.action_favs);
        ActivityController<HadithListActivity> c = Robolectric.buildActivity(HadithListActivity.class, next()).setup();
        HadithListActivity l = c.get();
        await(() -> l.findViewById(R.id.hl_progress).getVisibility() == View.GONE);
        assertEquals(l.getString(R.string.hd_favs), l.getTitle().toString());
        // With no favourites the list shows a single hd_favs_none note row.
        assertEquals(Collections.singletonList(l.getString(R.string.hd_favs_none)), rows(rv(l)));

        HadithLibrary lib = HadithRepository.peek();
        HadithFavorites f = new HadithFavorites(l);
        // The favourites are changed outside the screen: Bukhari's fourth hadith (number 8), then
        // Muslim's second.
        f.toggle(lib.find("bukhari").hadiths.get(3));
        f.toggle(lib.find("muslim").hadiths.get(1));
        // The pause and resume make the list reload. The newest favourite comes first, so Muslim's
        // "2, 2a" leads.
        c.pause().resume();
        assertEquals(l.getString(R.string.hd_count, 2), subtitle(l));
        assertEquals(Arrays.asList("2, 2a (نص تجريبي) من الايمان.", "8 (نص تجريبي) حديث بلا باب."), rows(rv(l)));

        // The star on a row removes it at once: the list and the count update without a resume.
        rv(l).getChildAt(0).findViewById(R.id.hd_fav).performClick();
        assertEquals(Collections.singletonList("8 (نص تجريبي) حديث بلا باب."), rows(rv(l)));
        assertEquals(l.getString(R.string.hd_count, 1), subtitle(l));
    }
}

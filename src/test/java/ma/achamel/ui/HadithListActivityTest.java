/*
 * Tests browsing a collection with HadithBooksActivity, which lists books, and HadithListActivity,
 * which shows the chapters and hadiths of one book, together with that list's menu. open() builds
 * a list screen from an intent and waits for its progress bar to be GONE. The intent is either
 * captured from a started activity or built with HadithListActivity.book(context, collection,
 * book, index). menu() reads the toolbar's own menu, because the book and display items live
 * there.
 */
package ma.achamel.ui;

import static ma.achamel.ui.HadithScreens.await;
import static ma.achamel.ui.HadithScreens.rows;
import static ma.achamel.ui.HadithScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ma.achamel.R;

@RunWith(RobolectricTestRunner.class)
public class HadithListActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The list is filled in the background, so the test waits until the progress bar is GONE
     * before reading rows.
     */
    private HadithListActivity open(Intent i) throws InterruptedException {
        HadithListActivity l = Robolectric.buildActivity(HadithListActivity.class, i).setup().get();
        await(() -> l.findViewById(R.id.hl_progress).getVisibility() == View.GONE);
        return l;
    }

    private static Menu menu(HadithListActivity l) {
        return ((MaterialToolbar) l.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void booksOpenWithChaptersAtIndexAndNeighbours() throws Exception {
        HadithBooksActivity b = Robolectric.buildActivity(HadithBooksActivity.class,
                new Intent(app, HadithBooksActivity.class).putExtra(HadithBooksActivity.EXTRA_COL, "bukhari")).setup().get();
        RecyclerView books = b.findViewById(R.id.hl_list);
        // The books load in the background, so the wait lasts until both Bukhari books are bound
        // as rows.
        await(() -> books.getChildCount() == 2);
        assertEquals(b.getString(R.string.hd_book_count, 2, 5),
                ((MaterialToolbar) b.findViewById(R.id.toolbar)).getSubtitle().toString());
        View second = books.getChildAt(1);
        assertEquals("كتاب الإيمان", text(second, R.id.it_name));
        // The meta line joins the hadith count and the number of the book's first hadith with a
        // middle dot.
        assertEquals(b.getString(R.string.hd_count, 2) + " · " + b.getString(R.string.hd_num, "8"),
                text(second, R.id.it_meta));
        second.performClick();

        HadithListActivity l = open(shadowOf(b).getNextStartedActivity());
        assertEquals("كتاب الإيمان", l.getTitle().toString());
        // A chapter with a blank title gets no header; hadith 8 has none.
        assertEquals(Arrays.asList("8 (نص تجريبي) حديث بلا باب.", "باب تجريبي في الإيمان",
                "9 (نص تجريبي) من الإيمان."), rows(l.findViewById(R.id.hl_list)));
        // Book 2 is the last of two, so only the previous-book item shows.
        assertTrue(menu(l).findItem(R.id.action_prev_book).isVisible());
        assertFalse(menu(l).findItem(R.id.action_next_book).isVisible());
        shadowOf(l).clickMenuItem(R.id.action_prev_book);
        Intent prev = shadowOf(l).getNextStartedActivity();
        assertEquals(1, prev.getIntExtra("book", 0));
        // Moving to the previous book starts a new screen with book 1 and finishes this one.
        assertTrue(l.isFinishing());

        // Book 1 opened at hadith index 2 (number 3): scrolled to the chapter header above it.
        l = open(HadithListActivity.book(app, "bukhari", 1, 2));
        assertFalse(menu(l).findItem(R.id.action_prev_book).isVisible());
        assertTrue(menu(l).findItem(R.id.action_next_book).isVisible());
        RecyclerView rv = l.findViewById(R.id.hl_list);
        // rows() is called first only for its idle, so that layout and the scroll to the index are
        // done before the layout manager is read.
        rows(rv);
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // A first visible position above 0 shows the list scrolled down from the top, to the
        // chapter header above hadith index 2.
        assertTrue(lm.findFirstVisibleItemPosition() > 0);
        assertEquals("3 (نص تجريبي) متن في باب بلا عنوان.", rows(rv).get(rows(rv).size() - 1));
    }

    @Test
    public void menuTogglesIsnadAndTextSize() throws Exception {
        // An index of -1 gives no scroll target; child 1 is then taken as a hadith card.
        HadithListActivity l = open(HadithListActivity.book(app, "bukhari", 1, -1));
        RecyclerView rv = l.findViewById(R.id.hl_list);
        rows(rv);
        View card = rv.getChildAt(1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.hd_isnad).getVisibility());
        // The isnad toggle is saved, as HadithCard.showIsnad reads back, and the menu item then
        // offers to show it again.
        shadowOf(l).clickMenuItem(R.id.action_isnad);
        rows(rv);
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.hd_isnad).getVisibility());
        assertFalse(HadithCard.showIsnad(l));
        assertEquals(l.getString(R.string.hd_show_isnad), menu(l).findItem(R.id.action_isnad).getTitle().toString());

        // scaledDensity turns sp into pixels for comparison with getTextSize().
        float sp = l.getResources().getDisplayMetrics().scaledDensity;
        // Enough steps are sent to reach each bound: after them the saved size reads 34 and 14,
        // and the matn is drawn at that size in sp.
        for (int i = 0; i < 10; i++) shadowOf(l).clickMenuItem(R.id.action_bigger);
        rows(rv);
        assertEquals(34, HadithCard.textSize(l));
        assertEquals(34 * sp, ((TextView) rv.getChildAt(1).findViewById(R.id.hd_matn)).getTextSize(), 0.5f);
        for (int i = 0; i < 15; i++) shadowOf(l).clickMenuItem(R.id.action_smaller);
        rows(rv);
        assertEquals(14, HadithCard.textSize(l));
        assertEquals(14 * sp, ((TextView) rv.getChildAt(1).findViewById(R.id.hd_matn)).getTextSize(), 0.5f);
    }
}

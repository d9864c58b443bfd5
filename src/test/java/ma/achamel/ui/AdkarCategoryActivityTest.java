/*
 * Tests the adkar category screen under an Arabic-Morocco locale, covering its pages, its tap
 * counter, the finish page, the text size and the daily reset. Each test opens the screen through
 * open(), which runs the main looper until the pager gets its adapter or the activity finishes.
 * The tests then read and drive the pages through the pager's inner RecyclerView. Progress is
 * stored per category, day and item through AdkarProgress. Tests seed it with set() before
 * opening, and read it back afterwards through fresh instances, so they see what the activity
 * saved.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDate;

import ma.achamel.R;
import ma.achamel.adkar.AdkarProgress;

/** One category: pages, counter, finish page, text size, reset, per-day progress. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar-rMA")
public class AdkarCategoryActivityTest {
    /**
     * Application context shared by the helpers and tests; AdkarProgress and both
     * SharedPreferences files are reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds the start index extra only when index is 0 or more, so a negative index lets the
     * activity choose its own start page.
     */
    private AdkarCategoryActivity open(String id, int index) throws Exception {
        Intent i = new Intent(app, AdkarCategoryActivity.class).putExtra(AdkarCategoryActivity.EXTRA_ID, id);
        if (index >= 0) i.putExtra(AdkarCategoryActivity.EXTRA_INDEX, index);
        AdkarCategoryActivity a = Robolectric.buildActivity(AdkarCategoryActivity.class, i).setup().get();
        ViewPager2 pager = a.findViewById(R.id.ac_pager);
        // Waits at most 200 rounds of idle plus a 50 ms sleep, about 10 s, because the adapter is
        // set only after loading. It stops early once the adapter exists or the activity is
        // finishing, which is the case for an unknown id.
        for (int k = 0; k < 200 && pager.getAdapter() == null && !a.isFinishing(); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle, so that work posted when the adapter was set has run before the test
        // reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static int page(AdkarCategoryActivity a) {
        return ((ViewPager2) a.findViewById(R.id.ac_pager)).getCurrentItem();
    }

    /**
     * The jump is made without smooth scrolling and then idled, so the target page is laid out.
     * findViewHolderForAdapterPosition returns null for a page that has not been laid out.
     */
    private static View pageView(AdkarCategoryActivity a, int p) {
        ViewPager2 pager = a.findViewById(R.id.ac_pager);
        pager.setCurrentItem(p, false);
        shadowOf(Looper.getMainLooper()).idle();
        // ViewPager2 keeps its pages in an internal RecyclerView, which is its first child.
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(p).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Always reads "sabah" progress and builds a fresh AdkarProgress on each call, so the value is
     * what is stored now. For example, left(1, 3) gives 2 after one tap on an item of three
     * repetitions.
     */
    private static int left(int item, int count) {
        return new AdkarProgress(RuntimeEnvironment.getApplication(), "sabah").left(item, count);
    }

    @Test
    public void categoryShowsItsPagesFromTheFirstUnfinished() throws Exception {
        // The upper-case id resolves here, and "sabah" resolves further down, so the lookup
        // ignores case.
        AdkarCategoryActivity a = open("SABAH", -1);
        assertEquals("أذكار الصباح", a.getTitle().toString());
        assertEquals(0, page(a));
        String fatiha = text(pageView(a, 0), R.id.dk_text);
        assertTrue(fatiha.startsWith("الْحَمْدُ"));
        // Both escaped characters must survive into the displayed text of the first page.
        assertTrue(fatiha.contains("\uFC00") && fatiha.contains("\uFC06"));
        assertEquals("الفاتحة", text(pageView(a, 0), R.id.dk_ref));
        assertEquals(View.GONE, pageView(a, 0).findViewById(R.id.dk_preface).getVisibility());
        String three = text(pageView(a, 1), R.id.dk_text);
        // Splitting on the escaped sequence gives n + 1 pieces for n occurrences, so three
        // occurrences give a length of 4.
        assertEquals(3, three.split("\u0628\u0650\u0633\u0652\u0645\u0650 ").length - 1);
        assertEquals("إِيَّاكَ نَعْبُدُ ", text(pageView(a, 2), R.id.dk_text));
        View plain = pageView(a, 3);
        assertEquals("سبحان الله وبحمده", text(plain, R.id.dk_text));
        assertTrue(text(plain, R.id.dk_preface).contains("تمهيد"));
        assertTrue(text(plain, R.id.dk_note).contains("ملاحظة"));
        assertTrue(text(plain, R.id.dk_virtue).contains("فضل"));

        // Item 0 is stored with 0 left. The default start page is the first unfinished item, so it
        // moves from page 0 to page 1.
        new AdkarProgress(app, "sabah").set(0, 0);
        assertEquals(1, page(open("sabah", -1)));
        // Index 3 is shown as "4 من 5" because the position is 1-based over the five items.
        assertEquals("4 من 5", text(open("sabah", 3).getWindow().getDecorView(), R.id.ac_position));
        // An unknown id finishes the activity instead of showing an empty pager.
        assertTrue(open("nothing", -1).isFinishing());
    }

    @Test
    public void counterCountsSavesAndMovesOn() throws Exception {
        // Only item 2 is done, so the first unfinished item is still item 0. The screen opens on
        // page 0, where Previous is disabled.
        new AdkarProgress(app, "sabah").set(2, 0);
        AdkarCategoryActivity a = open("sabah", -1);
        View root = a.getWindow().getDecorView();
        assertFalse(a.findViewById(R.id.ac_prev).isEnabled());
        // Paging to the second item, which needs 3 repetitions, does not count anything: item 0
        // still has 1 left.
        a.findViewById(R.id.ac_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 من 5", text(root, R.id.ac_position));
        assertEquals(a.getString(R.string.adkar_times, 3), text(root, R.id.ac_times));
        assertEquals(1, left(0, 1));

        View counter = a.findViewById(R.id.ac_counter);
        // Each tap lowers the stored count of the current item, and the counter's content
        // description shows what remains, here 3 → 2.
        counter.performClick();
        assertEquals(2, left(1, 3));
        assertEquals("2", counter.getContentDescription().toString());
        counter.performClick();
        counter.performClick();
        // After the third tap item 1 is at 0, so two items are done (items 1 and 2), and both the
        // done label and the progress bar show 2.
        assertEquals(0, left(1, 3));
        assertEquals(a.getString(R.string.adkar_done_n, 2), text(root, R.id.ac_done));
        assertEquals(2, ((LinearProgressIndicator) a.findViewById(R.id.ac_progress)).getProgress());
        // The screen moves on by itself after a delay. From page 1 it skips item 2, which is
        // already done, and lands on page 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(3, page(a));

        // Previous does not skip finished items: it goes back to page 2.
        a.findViewById(R.id.ac_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page(a));
        ((ViewPager2) a.findViewById(R.id.ac_pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 needs a single repetition, so the times label uses the "once" string, and viewing
        // the item leaves its count untouched.
        assertEquals("1 من 5", text(root, R.id.ac_position));
        assertEquals(a.getString(R.string.adkar_once), text(root, R.id.ac_times));
        assertEquals(1, left(0, 1));
    }

    @Test
    public void finishPageResetsOrGoesBack() throws Exception {
        // With both "masaa" items done, the start page is index 2, the finish page that follows
        // the two items. On it the position shows the short finish text and the bottom bar is
        // hidden.
        AdkarProgress p = new AdkarProgress(app, "masaa");
        p.set(0, 0);
        p.set(1, 0);
        AdkarCategoryActivity a = open("masaa", -1);
        View root = a.getWindow().getDecorView();
        assertEquals(2, page(a));
        assertEquals(a.getString(R.string.adkar_finish_short), text(root, R.id.ac_position));
        assertEquals(View.GONE, a.findViewById(R.id.ac_bottom).getVisibility());
        // The finish page is read by child index: child 1 holds the heading, child 3 resets the
        // category and child 4 leaves the screen.
        ViewGroup finish = (ViewGroup) pageView(a, 2);
        assertEquals(a.getString(R.string.adkar_finish), ((TextView) finish.getChildAt(1)).getText().toString());
        finish.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset restores item 0 to its full 3 and returns to page 0. The position "1 من 2"
        // counts only the items, not the finish page.
        assertEquals(3, new AdkarProgress(app, "masaa").left(0, 3));
        assertEquals(0, page(a));
        assertEquals("1 من 2", text(root, R.id.ac_position));
        ((ViewGroup) pageView(a, 2)).getChildAt(4).performClick();
        // The other finish-page button closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void textSizeIsSavedAndClampedAndMenuResets() throws Exception {
        AdkarCategoryActivity a = open("sabah", -1);
        // scaledDensity turns sp into pixels, and a tolerance of 0.5 px absorbs rounding.
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        // A plain item starts at 24 sp, while page 0 is drawn 2 sp larger than the saved size (26
        // → 28 below).
        assertEquals(24 * sp, ((TextView) pageView(a, 3).findViewById(R.id.dk_text)).getTextSize(), 0.5f);
        shadowOf(a).clickMenuItem(R.id.action_bigger);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = a.getSharedPreferences("achamel", Context.MODE_PRIVATE);
        // One "bigger" step adds 2 sp (24 → 26), saved as "adkar.size" in the "achamel"
        // preferences.
        assertEquals(26, prefs.getInt("adkar.size", 0));
        assertEquals(26 * sp, ((TextView) pageView(a, 3).findViewById(R.id.dk_text)).getTextSize(), 0.5f);
        assertEquals(28 * sp, ((TextView) pageView(a, 0).findViewById(R.id.dk_text)).getTextSize(), 0.5f);
        for (int i = 0; i < 10; i++) shadowOf(a).clickMenuItem(R.id.action_bigger);
        // Ten more steps would reach 46, but the value stops at 40. Twenty "smaller" steps would
        // pass below it, and the value stops at 16.
        assertEquals(40, prefs.getInt("adkar.size", 0));
        for (int i = 0; i < 20; i++) shadowOf(a).clickMenuItem(R.id.action_smaller);
        assertEquals(16, prefs.getInt("adkar.size", 0));

        a.findViewById(R.id.ac_counter).performClick();
        a.findViewById(R.id.ac_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // One tap finishes item 0, which needs a single repetition, and the idle lets any pending
        // move run before the check.
        assertEquals(0, left(0, 1));
        // The reset menu item clears today's counts and returns to page 0.
        shadowOf(a).clickMenuItem(R.id.action_reset);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, left(0, 1));
        assertEquals(0, page(a));
    }

    @Test
    public void anotherDaysCountsAreDropped() throws Exception {
        // Seeds counts for yesterday under "category:date:index" keys in the "adkar" preferences,
        // one for "sabah" and one for "masaa".
        String yesterday = LocalDate.now().minusDays(1).toString();
        app.getSharedPreferences("adkar", Context.MODE_PRIVATE).edit()
                .putInt("sabah:" + yesterday + ":0", 0).putInt("masaa:" + yesterday + ":0", 0).commit();
        AdkarCategoryActivity a = open("sabah", -1);
        // Yesterday's finished item does not count today, so the screen still opens on page 0.
        assertEquals(0, page(a));
        SharedPreferences sp = app.getSharedPreferences("adkar", Context.MODE_PRIVATE);
        // Opening "sabah" removes only that category's old keys; the "masaa" key stays.
        assertFalse(sp.contains("sabah:" + yesterday + ":0"));
        assertTrue(sp.contains("masaa:" + yesterday + ":0"));
    }
}

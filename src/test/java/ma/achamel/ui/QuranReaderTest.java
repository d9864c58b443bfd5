/*
 * Exercises the reader's jobs on the sample data in Robolectric with native graphics, so pixels
 * drawn from views can be read back. Each test binds a fresh PlaybackService before it runs and
 * destroys it after. open builds the activity from an intent and idles until the progress view is
 * no longer visible. Tests then act through menu items, dialogs, synthetic taps and list rows, and
 * check the pager position, titles, Prefs and shared preferences, started intents and toasts.
 * title and name read QuranRepository.peek(), so they are only called after an activity has loaded
 * the corpus.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.materialswitch.MaterialSwitch;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ma.achamel.R;
import ma.achamel.audio.PlaybackService;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.QuranGlossary;
import ma.achamel.data.Prefs;
import ma.achamel.data.QuranRepository;
import ma.achamel.data.StudyRepository;

/** The reader's jobs on the sample data: open, Mushaf and list, index, go to, display, verse sheet, gharib. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuranReaderTest {

    /**
     * The application context, so Prefs and shared preferences read here see what the activity
     * wrote.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The player's service, bound as the phone would bind it for the reader's MediaController. */
    private ServiceController<PlaybackService> player;

    @Before
    public void bindPlayer() {
        // Binds the same way as PlayerBarTest: any bindService for PlaybackService gets this
        // instance's session binder, which verseSheetActions later reads through player.
        player = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, PlaybackService.class),
                player.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    @After
    public void releasePlayer() {
        player.destroy();
    }

    private static void idle() throws InterruptedException {
        // 20 ms of looper time plus 20 ms of real sleep, so background loading can finish and post
        // its results to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    private QuranActivity open(Intent i) throws Exception {
        QuranActivity a = Robolectric.buildActivity(QuranActivity.class, i).setup().get();
        // Up to 200 rounds, about 4 s of real time, until the progress view stops being VISIBLE;
        // one more round then runs whatever the finished load posted.
        for (int n = 0; n < 200 && a.findViewById(R.id.progress).getVisibility() == View.VISIBLE; n++) idle();
        idle();
        return a;
    }

    private Intent reader() { return new Intent(ctx, QuranActivity.class); }

    private String title(int surah, int verse) {
        // Builds the expected verse_title string from the surah's label and the verse number, the
        // same form the position line and the verse sheet start with.
        QuranCorpus c = QuranRepository.peek().corpus;
        return ctx.getString(R.string.verse_title, Labels.surahName(ctx, c.getSurah(surah)), verse);
    }

    private String name(int surah) {
        return Labels.surahName(ctx, QuranRepository.peek().corpus.getSurah(surah));
    }

    private static String text(Object from, int id) {
        // Takes an activity, a dialog or a view because the tests look up ids in all three.
        View v = from instanceof Activity ? ((Activity) from).findViewById(id)
                : from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((View) from).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static Dialog menu(Activity a, int id) throws InterruptedException {
        shadowOf(a).clickMenuItem(id);
        idle();
        // getLatestDialog returns the most recently shown dialog, that is the one the menu item
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int id) throws InterruptedException {
        d.findViewById(id).performClick();
        idle();
    }

    private static ViewPager2 pager(Activity a) { return a.findViewById(R.id.pager); }

    /** The page view the pager shows, drawn once as the screen would before a tap. */
    private static MushafPageView page(Activity a) {
        ViewPager2 p = pager(a);
        RecyclerView rv = (RecyclerView) p.getChildAt(0);
        // ViewPager2's first child is its internal RecyclerView; the holder at the current item
        // wraps the MushafPageView as its first child.
        return (MushafPageView) ((ViewGroup) rv.findViewHolderForAdapterPosition(p.getCurrentItem()).itemView).getChildAt(0);
    }

    private static Bitmap draw(View v) {
        // ARGB_8888 at the view's own size; with native graphics getPixel returns the colours
        // actually painted.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void tap(View v, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 40 ms apart, then an idle so click handlers and the
        // dialogs they open have run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static View row(RecyclerView rv, int pos) throws InterruptedException {
        // A RecyclerView only has holders for laid-out positions, so it is scrolled to pos and
        // idled before the holder is read.
        rv.scrollToPosition(pos);
        idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: the view itself, then each child in order; returns the first match or null
        // when the tree has none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void opensAtTheExtrasOrTheLastPageAndFollowsThePage() throws Exception {
        // Surah 1 verse 5 opens page index 0, page 1; the verse extra puts 1:5 at the head of the
        // position line.
        QuranActivity a = open(reader().putExtra("surah", 1).putExtra("verse", 5));
        assertEquals(0, pager(a).getCurrentItem());
        assertEquals(name(1), a.getTitle().toString());
        // A verse extra selects it: the position line names it.
        assertTrue(text(a, R.id.position).startsWith(title(1, 5)));

        // Index 49 is page 50, which starts with 3:1. Prefs stores the one-based page 50 while the
        // pager is zero-based, and the reading widget's title and page keys are written as well.
        pager(a).setCurrentItem(49, false);
        assertEquals(name(3), a.getTitle().toString());
        assertTrue(text(a, R.id.position).startsWith(title(3, 1)));
        assertEquals(50, new Prefs(ctx).lastPage());
        SharedPreferences sp = ctx.getSharedPreferences("achamel", Context.MODE_PRIVATE);
        assertEquals(title(3, 1), sp.getString("widget.reading.title", null));
        assertEquals(50, sp.getInt("widget.reading.page", 0));

        // Without extras the reader reopens the stored page 50 at index 49; "page" 3 gives index 2
        // and "surah" 2 gives index 1.
        assertEquals(49, pager(open(reader())).getCurrentItem());
        assertEquals(2, pager(open(reader().putExtra("page", 3))).getCurrentItem());
        assertEquals(1, pager(open(reader().putExtra("surah", 2))).getCurrentItem());
    }

    @Test
    public void mushafTapSelectsTheVerseAndTheListKeepsThePlace() throws Exception {
        QuranActivity a = open(reader());
        MushafPageView v = page(a);
        // Fit-page, page 1: nine line slots, the middle one is 1:3.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // One line slot is (height − 16 dp) / 9. A point 0.4 slot above the centre stays inside
        // the middle slot, so it reads the page colour before the tap and the highlight colour
        // after it.
        float above = y - 0.4f * (v.getHeight() - 16 * ctx.getResources().getDisplayMetrics().density) / 9;
        assertEquals(ContextCompat.getColor(ctx, R.color.mushaf_page), draw(v).getPixel((int) x, (int) above));
        tap(v, x, y);
        // The page has to be marked dirty after the tap, before the verse sheet is checked.
        assertTrue(v.isDirty()); // the REDRAW payload reached the page
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(title(1, 3), text(sheet, R.id.sv_title));
        sheet.dismiss();
        // The highlight stays after the sheet is dismissed, so the selection outlives the dialog.
        assertEquals(ContextCompat.getColor(ctx, R.color.mushaf_hl), draw(page(a)).getPixel((int) x, (int) above));

        RecyclerView list = a.findViewById(R.id.verse_list);
        Dialog d = menu(a, R.id.action_display);
        click(d, R.id.ds_list);
        assertEquals(View.GONE, pager(a).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        // The list opens at position 2, the third verse 1:3, the verse selected on the page.
        assertEquals(2, lm.findFirstVisibleItemPosition());

        // Positions 0–6 are 1:1–1:7, so position 20 is 2:14; the list saves page 11 and the title
        // of surah 2, and back in the Mushaf the pager is at index 10.
        lm.scrollToPositionWithOffset(20, 0); // 2:14, page 11
        idle();
        assertEquals(11, new Prefs(ctx).lastPage());
        assertEquals(name(2), a.getTitle().toString());
        click(d, R.id.ds_mushaf);
        assertEquals(View.VISIBLE, pager(a).getVisibility());
        assertEquals(10, pager(a).getCurrentItem());
    }

    @Test
    public void indexPicksAPlaceAndDeletesBookmarks() throws Exception {
        // A bookmark at 2:5 with note "note" and colour index 1, for the index's bookmarks tab to
        // show.
        new Prefs(ctx).putBookmark(2, 5, "note", 1);
        QuranActivity a = open(reader());
        // Tapping the position line starts IndexActivity for a result; the index menu item does
        // the same, and that second request is handed to IndexActivity so its result can be fed
        // back.
        a.findViewById(R.id.position).performClick();
        assertEquals(IndexActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_index);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        IndexActivity ix = Robolectric.buildActivity(IndexActivity.class, req).setup().get();
        idle();
        ViewPager2 tabs = ix.findViewById(R.id.index_pager);
        // The index pager's internal RecyclerView holds one holder per tab; each tab's item view
        // is itself a RecyclerView.
        RecyclerView outer = (RecyclerView) tabs.getChildAt(0);

        tabs.setCurrentItem(1, false);
        idle();
        RecyclerView ahzab = (RecyclerView) outer.findViewHolderForAdapterPosition(1).itemView;
        View first = row(ahzab, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.it_head).getVisibility());
        // Only the first row of a new hizb and juz shows the head, as "hizb · juz".
        assertEquals(ix.getString(R.string.hizb_n, 1) + " · " + ix.getString(R.string.juz_n, 1),
                text(first, R.id.it_head));
        // The fifth row, thumn 5, has no head; its label starts with "½", its snippet ends with "
        // …" and its meta ends with thumn_mid.
        View fifth = row(ahzab, 4); // thumn 5, inside 2:9
        assertEquals(View.GONE, fifth.findViewById(R.id.it_head).getVisibility());
        assertTrue(text(fifth, R.id.it_label).startsWith("½"));
        assertTrue(text(fifth, R.id.it_snippet).endsWith(" …"));
        assertTrue(text(fifth, R.id.it_meta).endsWith(ix.getString(R.string.thumn_mid)));

        tabs.setCurrentItem(2, false);
        idle();
        RecyclerView marks = (RecyclerView) outer.findViewHolderForAdapterPosition(2).itemView;
        View mark = row(marks, 0);
        assertEquals(title(2, 5), text(mark, R.id.it_name));
        assertEquals("note", text(mark, R.id.it_note));
        View dot = mark.findViewById(R.id.it_dot);
        // The dot's centre pixel must equal MARK_COLORS[1], the colour index stored with the
        // bookmark.
        assertEquals(Prefs.MARK_COLORS[1], draw(dot).getPixel(dot.getWidth() / 2, dot.getHeight() / 2));
        // A long press asks to delete; once confirmed, the tab's single row is the marks_empty
        // text and Prefs no longer finds 2:5.
        mark.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ix.getString(R.string.marks_empty), ((TextView) row(marks, 0)).getText().toString());
        assertNull(new Prefs(ctx).findBookmark(2, 5));

        tabs.setCurrentItem(0, false);
        idle();
        // Row 2 of the surah tab is surah 3; the index returns RESULT_OK with surah 3, and once
        // that result reaches the reader it shows index 49, where surah 3 starts.
        row((RecyclerView) outer.findViewHolderForAdapterPosition(0).itemView, 2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ix).getResultCode());
        Intent result = shadowOf(ix).getResultIntent();
        assertEquals(3, result.getIntExtra("surah", -1));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, result);
        idle();
        assertEquals(49, pager(a).getCurrentItem());
    }

    private void goTo(Activity a, String ref) throws InterruptedException {
        AlertDialog d = (AlertDialog) menu(a, R.id.action_goto);
        // The go-to dialog's first EditText in its view tree takes the reference before the
        // positive button is pressed.
        find(d.getWindow().getDecorView(), EditText.class).setText(ref);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void goToVerseAcceptsItsFormsAndRejectsOthers() throws Exception {
        QuranActivity a = open(reader());
        // 2:6..2:11 sit on pages 3..8.
        String[] forms = {"2:6", "2 7", "2.8", "2/9", "٢،١٠", "2٫11"};
        for (int i = 0; i < forms.length; i++) {
            goTo(a, forms[i]);
            assertEquals(forms[i], i + 2, pager(a).getCurrentItem());
            assertTrue(forms[i], text(a, R.id.position).startsWith(title(2, 6 + i)));
        }
        for (String bad : new String[]{"2:18", "x"}) {
            // The toast shadow is reset so the assertion sees the toast from this attempt only.
            ShadowToast.reset();
            goTo(a, bad);
            assertEquals(bad, ctx.getString(R.string.goto_error), ShadowToast.getTextOfLatestToast());
            // Both references are rejected with goto_error and the pager stays at index 7, where
            // "2٫11" left it.
            assertEquals(7, pager(a).getCurrentItem());
        }
    }

    @Test
    public void displaySheetSizesFitsAndOverlays() throws Exception {
        QuranActivity a = open(reader().putExtra("page", 604));
        Prefs prefs = new Prefs(ctx);
        Dialog d = menu(a, R.id.action_display);
        // The size steps run fit-page, then fit-width (page taller than the pager), back to
        // fit-page (equal heights); two more larger steps pass fit-width and switch to the list
        // with a size_switch_list toast.
        assertEquals(ctx.getString(R.string.size_fit_page), text(d, R.id.ds_size));
        click(d, R.id.ds_bigger);
        assertEquals(ctx.getString(R.string.size_fit_width), text(d, R.id.ds_size));
        assertTrue(page(a).getHeight() > pager(a).getHeight());
        click(d, R.id.ds_smaller);
        assertTrue(prefs.fitPage());
        assertEquals(page(a).getHeight(), pager(a).getHeight());
        click(d, R.id.ds_bigger);
        click(d, R.id.ds_bigger);
        assertEquals(ctx.getString(R.string.size_switch_list), ShadowToast.getTextOfLatestToast());
        RecyclerView list = a.findViewById(R.id.verse_list);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Twelve more larger steps reach 44 sp; one smaller step stores 42, and a row's text size
        // is 42 × scaledDensity pixels within half a pixel.
        for (int i = 0; i < 12; i++) click(d, R.id.ds_bigger);
        assertEquals(ctx.getString(R.string.size_sp, 44), text(d, R.id.ds_size));
        click(d, R.id.ds_smaller);
        assertEquals(42, prefs.listTextSize());
        TextView verse = row(list, 2).findViewById(R.id.lv_text);
        assertEquals(42 * ctx.getResources().getDisplayMetrics().scaledDensity, verse.getTextSize(), 0.5f);

        ((MaterialSwitch) d.findViewById(R.id.ds_gharib)).setChecked(true);
        assertEquals(ctx.getString(R.string.gharib_hint), ShadowToast.getTextOfLatestToast());
        // The study data loads in the background; the tests wait up to 200 idle rounds for
        // StudyRepository.peek() to be non-null before reading spans.
        for (int n = 0; n < 200 && StudyRepository.peek() == null; n++) idle();
        idle();
        Spanned s = (Spanned) ((TextView) row(list, 2).findViewById(R.id.lv_text)).getText();
        // With gharib on, each of the three words 1:3 has in the glossary becomes a ClickableSpan.
        assertEquals(3, s.getSpans(0, s.length(), ClickableSpan.class).length); // 1:3: its 3 words

        click(d, R.id.ds_mushaf);
        ((MaterialSwitch) d.findViewById(R.id.ds_translation)).setChecked(true);
        idle();
        // With translation on, the list stays visible after Mushaf is chosen, and the row's
        // translation starts with the verse number "3. ".
        assertEquals(View.VISIBLE, list.getVisibility());
        TextView tr = row(list, 2).findViewById(R.id.lv_translation);
        assertEquals(View.VISIBLE, tr.getVisibility());
        assertTrue(tr.getText().toString().startsWith("3. "));
    }

    private Dialog sheet(RecyclerView list, int pos) throws InterruptedException {
        row(list, pos).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each call takes the next started activity off the shadow, so every check opens a fresh sheet
     * and presses one button.
     */
    private Intent started(Activity a, Dialog s, int button) throws InterruptedException {
        click(s, button);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void verseSheetActions() throws Exception {
        // The list view is set before opening, so verse rows exist without a display change.
        new Prefs(ctx).setListView(true);
        QuranActivity a = open(reader());
        RecyclerView list = a.findViewById(R.id.verse_list);
        QuranCorpus c = QuranRepository.peek().corpus;
        Dialog s = sheet(list, 2);
        assertEquals(title(1, 3), text(s, R.id.sv_title));
        // The sheet's meta line is "juz · hizb · page", all 1 for 1:3.
        assertEquals(ctx.getString(R.string.juz_n, 1) + " · " + ctx.getString(R.string.hizb_n, 1) + " · "
                + ctx.getString(R.string.page_n, 1), text(s, R.id.sv_meta));

        click(s, R.id.sv_copy);
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy sets a clip labelled with the reference "1:3" whose text begins with the verse's
        // text.
        assertEquals("1:3", cm.getPrimaryClip().getDescription().getLabel().toString());
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith(c.getVerse(1, 3).text));

        Intent share = started(a, sheet(list, 2), R.id.sv_share);
        // Share goes through a chooser; the wrapped intent's EXTRA_TEXT contains the reference.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("1:3"));

        int[] tabs = {R.id.sv_gharib, R.id.sv_tafsir, R.id.sv_translation};
        // The gharib, tafsir and translation buttons open VerseActivity with tab 0, 1 and 2 in
        // that order, always with verse 3.
        for (int t = 0; t < 3; t++) {
            Intent i = started(a, sheet(list, 2), tabs[t]);
            assertEquals(VerseActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(t, i.getIntExtra("tab", -1));
            assertEquals(3, i.getIntExtra("verse", -1));
        }
        Intent recite = started(a, sheet(list, 2), R.id.sv_recite);
        assertEquals(RecitationActivity.class.getName(), recite.getComponent().getClassName());
        assertEquals(1, recite.getIntExtra("surah", -1));
        assertEquals(3, recite.getIntExtra("from", -1));

        click(sheet(list, 2), R.id.sv_mark);
        AlertDialog m = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) m.findViewById(R.id.mk_note)).setText("n");
        ((RadioButton) ((RadioGroup) m.findViewById(R.id.mk_colors)).getChildAt(2)).setChecked(true);
        m.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, new Prefs(ctx).findBookmark(1, 3).color);
        assertEquals("n", new Prefs(ctx).findBookmark(1, 3).note);
        TextView verse = row(list, 2).findViewById(R.id.lv_text);
        assertEquals(Prefs.MARK_COLORS[2],
                ((GradientDrawable) verse.getCompoundDrawablesRelative()[0]).getColor().getDefaultColor());

        // Listening streams from the remote, so a stub server and the property are set up here and
        // always removed in the finally block. The queue holds 114 items with current item
        // "qazabri:1", and the status names 1:3.
        HttpServer srv = stubs.StubServer.start(0);
        System.setProperty("achamel.remote", "http://127.0.0.1:" + srv.getAddress().getPort());
        try {
            click(sheet(list, 2), R.id.sv_listen);
            TextView status = a.findViewById(R.id.pl_status);
            for (int n = 0; n < 100 && !status.getText().toString().contains("1:3"); n++) idle();
            assertTrue(status.getText().toString().contains(name(1) + " 1:3"));
            Player p = player.get().getSessions().get(0).getPlayer();
            assertEquals("qazabri:1", p.getCurrentMediaItem().mediaId);
            assertEquals(114, p.getMediaItemCount());
        } finally {
            srv.stop(0);
            System.clearProperty("achamel.remote");
        }

        s = sheet(list, 2);
        // The sheet of a marked verse shows act_unmark; pressing it removes the bookmark and the
        // row's start drawable.
        assertEquals(ctx.getString(R.string.act_unmark), text(s, R.id.sv_mark));
        click(s, R.id.sv_mark);
        assertNull(new Prefs(ctx).findBookmark(1, 3));
        assertNull(((TextView) row(list, 2).findViewById(R.id.lv_text)).getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void gharibWordOpensItsMeaning() throws Exception {
        // Gharib is on before opening, and the test waits for the study data; the page is drawn
        // once before the tap, as the screen would draw it.
        new Prefs(ctx).setGharib(true);
        QuranActivity a = open(reader());
        for (int n = 0; n < 200 && StudyRepository.peek() == null; n++) idle();
        idle();
        MushafPageView v = page(a);
        draw(v);
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f); // a gharib word of 1:3
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> meanings = new ArrayList<>();
        for (QuranGlossary.Entry e : StudyRepository.peek().glossary.get(1, 3)) meanings.add(e.meaning);
        // The dialog's message must be one of the glossary meanings listed for 1:3; its neutral
        // button opens VerseActivity on tab 0 at verse 3.
        assertTrue(meanings.contains(((TextView) d.findViewById(android.R.id.message)).getText().toString()));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(VerseActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("tab", -1));
        assertEquals(3, i.getIntExtra("verse", -1));
    }
}

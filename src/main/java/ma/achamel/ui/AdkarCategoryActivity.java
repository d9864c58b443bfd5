/*
 * Shows one adkar category as a horizontal pager of dhikr pages followed by a finish page, with a
 * tap counter below that lowers the reps left on the current page. onCreate loads the category,
 * then the Quran corpus, and calls setup only once both have arrived; that builds the adapter and
 * picks the start page. Remaining counts are kept per item index in AdkarProgress, and showPage
 * redraws the position label, done tally, progress bar and counter from them on every page change
 * or tap. When a dhikr reaches zero, a delayed post moves on to the next unfinished one, and
 * onDestroy drops any pending post.
 */
package ma.achamel.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adkar.AdhkarBook;
import ma.achamel.adkar.AdkarProgress;
import ma.achamel.adkar.AdkarRepository;
import ma.achamel.core.QuranCorpus;
import ma.achamel.data.QuranRepository;

/**
 * One adkar category, one screen at a time. Tasbih-style counting:
 *
 * <ul>
 *   <li>TAP the counter to count; when it empties the next dhikr slides in.</li>
 *   <li>Swipe horizontally to move on without counting.</li>
 *   <li>Counts persist ({@link AdkarProgress}), so walking away and coming
 *       back does not lose the place.</li>
 * </ul>
 *
 * <p>Quranic text is built from the corpus loaded by {@link QuranRepository}
 * and set in the Warsh font.</p>
 */
public class AdkarCategoryActivity extends AppCompatActivity {

    // item index to open on; when absent or out of range the first unfinished
    // item is shown
    public static final String EXTRA_INDEX = "index";
    /**
     * Category id looked up in the loaded book; if no category matches, the activity finishes at
     * once.
     */
    public static final String EXTRA_ID = "id";

    /**
     * Bounds in sp for the dhikr text size, which the menu changes in steps of 2; Quranic text is
     * drawn 2sp above the chosen size.
     */
    private static final int MIN_SIZE = 16;
    private static final int MAX_SIZE = 40;

    /**
     * Runs the delayed auto-advance on the main thread; onDestroy clears it so no move fires after
     * the activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Typeface warsh;
    /**
     * Chosen text size in sp, stored under "adkar.size" and defaulting to 24.
     */
    private int textSize;

    private ViewPager2 pager;
    private CounterView counter;
    private TextView times, doneText, position;
    /**
     * Holds the counter controls and is hidden on the finish page.
     */
    private View bottom;

    private AdhkarBook.Category category;
    private AdkarProgress progress;
    private QuranCorpus corpus;
    /**
     * Stays null until both loads succeed, so menu actions check it before touching pages.
     */
    private PageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adkar_category);

        var toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        warsh = ResourcesCompat.getFont(this, R.font.warsh);
        textSize = getSharedPreferences("achamel", MODE_PRIVATE)
                .getInt("adkar.size", 24);

        pager = findViewById(R.id.ac_pager);
        counter = findViewById(R.id.ac_counter);
        position = findViewById(R.id.ac_position);
        doneText = findViewById(R.id.ac_done);
        times = findViewById(R.id.ac_times);
        bottom = findViewById(R.id.ac_bottom);

        counter.setHint(getString(R.string.adkar_tap));
        counter.setOnClickListener(v -> count());
        findViewById(R.id.ac_prev).setOnClickListener(v ->
                pager.setCurrentItem(pager.getCurrentItem() - 1, true));
        findViewById(R.id.ac_next).setOnClickListener(v ->
                pager.setCurrentItem(pager.getCurrentItem() + 1, true));

        String id = getIntent().getStringExtra(EXTRA_ID);
        // The corpus is requested only after the category is found, so setup always runs with
        // category, progress and corpus set; either failure only shows a toast and leaves the
        // pager empty.
        AdkarRepository.load(this, book -> {
            category = book.find(id);
            if (category == null) { finish(); return; }
            setTitle(category.title(Adan.arabic(this)));
            progress = new AdkarProgress(this, category.id);
            QuranRepository.load(this, new QuranRepository.Callback() {
                @Override public void onReady(QuranRepository.QuranData data) {
                    corpus = data.corpus;
                    // The saved state is passed on so a restored page takes priority over the
                    // requested index.
                    setup(savedInstanceState);
                }
                @Override public void onError(Exception e) { fail(e); }
            });
        }, this::fail);
    }

    private void setup(Bundle saved) {
        adapter = new PageAdapter();
        pager.setAdapter(adapter);
        // Swipes and the prev/next buttons all come through here, so the counter and labels always
        // follow the visible page.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int page) { showPage(page, false); }
        });

        int asked = getIntent().getIntExtra(EXTRA_INDEX, -1);
        int start;
        // Start page order: saved page, then EXTRA_INDEX if in range, else the first unfinished
        // item. With 5 items and EXTRA_INDEX 7, the index is ignored and firstUndone(0) is used,
        // which gives the finish page (index 5) if everything is done.
        if (saved != null) start = saved.getInt("page", 0);
        else if (asked >= 0 && asked < total()) start = asked;
        else start = firstUndone(0);

        pager.setCurrentItem(start, false);
        // Fills the counter and labels for the start page directly instead of relying on the page
        // callback for it.
        showPage(start, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pager != null) out.putInt("page", pager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void fail(Exception e) {
        // The exception message may be null; String.valueOf turns it into the text "null" for the
        // format.
        Toast.makeText(this, getString(R.string.load_error,
                String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
    }

    // --- progress ----------------------------------------------------------

    private int total() { return category.items.size(); }

    /**
     * Asks the progress store for this item's remaining reps, passing the dhikr's full count.
     */
    private int left(int item) {
        return progress.left(item, category.items.get(item).count());
    }

    /**
     * Counts items with nothing left; this scans every item on each showPage call.
     */
    private int done() {
        int n = 0;
        for (int i = 0; i < total(); i++) if (left(i) == 0) n++;
        return n;
    }

    /** First item at or after {@code from} (wrapping) with reps left, or the finish page. */
    private int firstUndone(int from) {
        // Searches forward from from, then wraps to the start. With left = [0,2,0,1]: from 2 gives
        // 3, from 4 gives 1, and if every entry is 0 the result is total(), the finish page.
        for (int i = from; i < total(); i++) if (left(i) > 0) return i;
        for (int i = 0; i < from && i < total(); i++) if (left(i) > 0) return i;
        return total();
    }

    // --- paging ------------------------------------------------------------

    private void showPage(int page, boolean animate) {
        // Index total() is the extra finish page, which has no dhikr behind it.
        boolean finish = page >= total();
        int done = done();

        position.setText(finish ? getString(R.string.adkar_finish_short)
                : getString(R.string.adkar_position, page + 1, total()));
        doneText.setText(getString(R.string.adkar_done_n, done));

        LinearProgressIndicator bar = findViewById(R.id.ac_progress);
        bar.setMax(total());
        bar.setProgressCompat(done, animate);

        // The counter area is hidden on the finish page, and the early return skips the dhikr
        // lookup, which would be out of range there.
        bottom.setVisibility(finish ? View.GONE : View.VISIBLE);
        if (finish) return;

        AdhkarBook.Dhikr item = category.items.get(page);
        counter.set(item.count(), left(page), animate);
        times.setText(item.count() > 1 ? getString(R.string.adkar_times, item.count())
                : getString(R.string.adkar_once));
        // Only prev is disabled, on the first page; next on the last dhikr leads to the finish
        // page.
        findViewById(R.id.ac_prev).setEnabled(page > 0);
    }

    private void count() {
        int page = pager.getCurrentItem();
        // Taps while the finish page is showing do nothing.
        if (page >= total()) return;
        int left = left(page);

        // tapping a finished dhikr carries you to the next unfinished one
        if (left == 0) { pager.setCurrentItem(firstUndone(page + 1), true); return; }

        // The decremented count is stored before showPage runs, so the redraw reads the new value.
        progress.set(page, --left);
        counter.pulse();
        // A stronger haptic marks the final rep; other reps get a light tap.
        counter.performHapticFeedback(left == 0
                ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.KEYBOARD_TAP);
        showPage(page, true);

        if (left == 0) {
            // The target is worked out now, and the move waits 550 ms so the pulse and ring
            // animation can be seen. It is skipped if the user has already left the page. Example:
            // with 3 items, finishing the last rep of page 2 when all others are done gives next =
            // 3, the finish page.
            int next = firstUndone(page + 1);
            handler.postDelayed(() -> {
                if (pager.getCurrentItem() == page) pager.setCurrentItem(next, true);
            }, 550L);
        }
    }

    // --- menu --------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.adkar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Before setup has run, no menu action is handled here.
        if (adapter == null) return super.onOptionsItemSelected(item);
        if (id == R.id.action_bigger || id == R.id.action_smaller) {
            // Clamped to [16, 40]: 40 + 2 stays 40, and 16 − 2 stays 16.
            textSize = Math.max(MIN_SIZE, Math.min(MAX_SIZE,
                    textSize + (id == R.id.action_bigger ? 2 : -2)));
            getSharedPreferences("achamel", MODE_PRIVATE).edit()
                    .putInt("adkar.size", textSize).apply();
            // Rebinds every page so the new size applies at once; the finish page ignores
            // rebinding.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            return true;
        }
        if (id == R.id.action_reset) { reset(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void reset() {
        // After clearing the stored counts, showPage is called directly because no page callback
        // fires if page 0 is already showing.
        progress.reset();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        pager.setCurrentItem(0, false);
        showPage(0, false);
    }

    // --- pages -------------------------------------------------------------

    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Dhikr pages are inflated from a layout, while the one finish page is built in code.
         */
        private static final int DHIKR = 0, FINISH = 1;

        @Override public int getItemViewType(int p) { return p < total() ? DHIKR : FINISH; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = type == FINISH ? finishPage(parent)
                    : LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_dhikr_page, parent, false);
            // pager pages must fill it, whatever their natural height
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // ViewHolder is abstract, so an empty anonymous subclass is enough here.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == FINISH) return;
            AdhkarBook.Dhikr item = category.items.get(position);
            View v = holder.itemView;

            show(v.findViewById(R.id.dk_preface), item.preface);
            TextView text = v.findViewById(R.id.dk_text);
            // Quranic items use the Warsh font at 2sp above the chosen size; other text uses the
            // default typeface.
            text.setTypeface(item.quran != null ? warsh : Typeface.DEFAULT);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    item.quran != null ? textSize + 2 : textSize);
            text.setText(body(item));
            show(v.findViewById(R.id.dk_note), item.note);
            show(v.findViewById(R.id.dk_virtue), item.virtue);
            show(v.findViewById(R.id.dk_ref), item.ref);
        }

        /**
         * One page per dhikr plus the trailing finish page.
         */
        @Override public int getItemCount() { return total() + 1; }

        private View finishPage(ViewGroup parent) {
            var box = new LinearLayout(parent.getContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            // p is 24dp in pixels and sizes the whole page. At density 2, p = 48px: a 96px badge,
            // a 288×24px divider, 24px margins above the title and divider, and 48px above the
            // reset button.
            int p = (int) (24 * getResources().getDisplayMetrics().density);
            box.setPadding(p, p, p, p);

            ImageView badge = new ImageView(parent.getContext());
            badge.setImageResource(R.drawable.badge_star_gold);
            box.addView(badge, new LinearLayout.LayoutParams(p * 2, p * 2));

            TextView title = new TextView(parent.getContext());
            title.setGravity(Gravity.CENTER);
            title.setText(R.string.adkar_finish);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            title.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.accent));
            title.setTypeface(ResourcesCompat.getFont(parent.getContext(), R.font.reemkufi),
                    Typeface.BOLD);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = p / 2;
            box.addView(title, titleParams);

            ImageView divider = new ImageView(parent.getContext());
            divider.setImageResource(R.drawable.ornament_divider);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(p * 6, p / 2);
            dividerParams.topMargin = p / 2;
            box.addView(divider, dividerParams);

            MaterialButton again = new MaterialButton(parent.getContext(), null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            again.setText(R.string.adkar_reset);
            // Resetting from here also returns the pager to the first dhikr.
            again.setOnClickListener(v -> reset());
            LinearLayout.LayoutParams againParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            againParams.topMargin = p;
            box.addView(again, againParams);

            MaterialButton back = new MaterialButton(parent.getContext());
            back.setText(R.string.adkar_all);
            back.setOnClickListener(v -> finish());
            box.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return box;
        }
    }

    /** The dhikr itself: mushaf text with verse-number glyphs, or the plain text. */
    private CharSequence body(AdhkarBook.Dhikr item) {
        // A non-Quranic dhikr shows its plain text, or an empty string if it has none.
        if (item.quran == null) return item.text != null ? item.text : "";
        var out = new SpannableStringBuilder();
        int color = ContextCompat.getColor(this, R.color.mushaf_num);
        for (AdhkarBook.QuranRange range : item.quran) {
            // When the flag is set, every range gets its own basmala at 0.9 size, on a new line
            // after any earlier range.
            if (item.basmala) {
                if (out.length() > 0) out.append('\n');
                int at = out.length();
                out.append(QuranCorpus.BASMALA).append('\n');
                out.setSpan(new RelativeSizeSpan(0.9f), at, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            for (AdhkarBook.Piece piece : AdhkarBook.pieces(corpus, range)) {
                out.append(piece.text).append(' ');
                // At a verse end, the verse-number glyph is added in the mushaf number colour,
                // followed by a space.
                if (piece.end) {
                    int at = out.length();
                    out.append(piece.verse.numberGlyph());
                    out.setSpan(new ForegroundColorSpan(color),
                            at, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.append(' ');
                }
            }
        }
        return out;
    }

    private static void show(TextView view, String value) {
        // Null or empty fields are hidden and their text cleared, so a reused page never shows a
        // value from an earlier item.
        boolean has = value != null && !value.isEmpty();
        view.setVisibility(has ? View.VISIBLE : View.GONE);
        view.setText(has ? value : "");
    }
}

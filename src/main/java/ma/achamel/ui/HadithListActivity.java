/*
 * Shows one scrolling list of hadith rows in one of three modes, chosen by the mode extra: a
 * single book with chapter header rows, search results, or favorites. onCreate loads the library
 * asynchronously through HadithRepository, and only its success callback sets lib and calls
 * build(). build() refills the shared rows list, then creates the adapter or notifies it. The
 * adapter reads rows by position, drawing hadith rows through HadithCard and all other rows as
 * header or message cards. Menu actions toggle isnad display, step the text size, or replace this
 * screen with the neighbouring book.
 */
package ma.achamel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import ma.achamel.R;
import ma.achamel.hadith.HadithFavorites;
import ma.achamel.hadith.HadithLibrary;
import ma.achamel.hadith.HadithRepository;

/**
 * Books list, search results, and favorites — all the same row list.
 * Book mode additionally shows chapter headers with their intro.
 */
public class HadithListActivity extends AppCompatActivity {

    /**
     * Limit handed to lib.search; when the reported total exceeds the hits returned, build adds a
     * notice row above them.
     */
    private static final int MAX_RESULTS = 200;

    /**
     * Keys under which the static intent factories store their arguments for onCreate and build to
     * read back.
     */
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_COL = "col";
    private static final String EXTRA_BOOK = "book";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_Q = "q";
    private static final String EXTRA_ISNAD = "isnad";
    /**
     * Values stored under EXTRA_MODE; an intent without the extra falls back to MODE_BOOK.
     */
    private static final int MODE_BOOK = 0;
    private static final int MODE_SEARCH = 1;
    private static final int MODE_FAVS = 2;

    private HadithLibrary lib;
    private MaterialToolbar toolbar;
    private RecyclerView list;
    /**
     * Backing list for the adapter; build clears and refills it on every run, and the adapter
     * indexes it directly by position.
     */
    private final List<Row> rows = new ArrayList<>();

    // book mode: prev/next
    private HadithLibrary.Book book;
    /**
     * Set only by a successful book-mode build; the menu's prev/next visibility and handling read
     * book and collection.
     */
    private HadithLibrary.Collection collection;
    private int mode;

    /**
     * hadithIndex names the hadith to scroll to; the prev/next book actions pass -1 so no row
     * matches and the list opens at the top.
     */
    public static Intent book(Context c, String collectionId, int bookNum, int hadithIndex) {
        return new Intent(c, HadithListActivity.class)
                .putExtra(EXTRA_MODE, MODE_BOOK).putExtra(EXTRA_COL, collectionId)
                .putExtra(EXTRA_BOOK, bookNum).putExtra(EXTRA_INDEX, hadithIndex);
    }

    public static Intent search(Context c, String q, String collectionId, boolean isnadOnly) {
        return new Intent(c, HadithListActivity.class)
                .putExtra(EXTRA_MODE, MODE_SEARCH).putExtra(EXTRA_Q, q)
                .putExtra(EXTRA_COL, collectionId).putExtra(EXTRA_ISNAD, isnadOnly);
    }

    public static Intent favorites(Context c) {
        return new Intent(c, HadithListActivity.class).putExtra(EXTRA_MODE, MODE_FAVS);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_hadith_list);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        list = findViewById(R.id.hl_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Read before the library loads so onResume can test the mode even while lib is still
        // null.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_BOOK);

        ProgressBar progress = findViewById(R.id.hl_progress);
        // On success the library is kept and the list built; on failure only a toast appears and
        // the list stays empty, with String.valueOf turning a null message into the text "null".
        HadithRepository.load(this, l -> {
            lib = l;
            progress.setVisibility(View.GONE);
            build();
        }, e -> {
            progress.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.load_error, String.valueOf(e.getMessage())),
                    Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favorites are rebuilt on every resume so favorites changed while the screen was paused
        // are picked up; the lib check skips resumes that happen before loading ends.
        if (lib != null && mode == MODE_FAVS) build();
    }

    private void build() {
        rows.clear();
        boolean ar = Labels.isArabic(this);
        // Row index to scroll to; stays 0 when no hadith matches the requested index.
        int target = 0;
        if (mode == MODE_BOOK) {
            collection = lib.find(getIntent().getStringExtra(EXTRA_COL));
            // An unknown collection or book number closes the screen instead of showing an empty
            // list.
            if (collection == null) { finish(); return; }
            book = collection.book(getIntent().getIntExtra(EXTRA_BOOK, 1));
            if (book == null) { finish(); return; }
            setTitle(book.title.trim());
            toolbar.setSubtitle(collection.title(ar) + " · "
                    + getString(R.string.hd_count, book.count));

            // Headers are emitted lazily as chapter numbers rise: with lastCh -1, a first hadith
            // in chapter 2 adds headers for chapters 0, 1 and 2, and a later hadith in chapter 4
            // adds 3 and 4. Chapter numbers past book.chapters add no header, and hadiths with a
            // lower chapter add none.
            int focus = getIntent().getIntExtra(EXTRA_INDEX, -1);
            int lastCh = -1;
            for (HadithLibrary.Hadith h : collection.hadithsOf(book)) {
                // target is taken before this hadith's new headers are added, so the scroll lands
                // on its chapter header rather than the hadith itself.
                if (h.index == focus) target = rows.size();
                if (h.ch > lastCh) {
                    for (int c = lastCh + 1; c <= h.ch && c < book.chapters.size(); c++) {
                        HadithLibrary.Chapter ch = book.chapters.get(c);
                        // Chapters with blank titles get no row; the intro rides in the row's sub
                        // text.
                        if (!ch.title.trim().isEmpty()) rows.add(new Row(ch.title, ch.intro, null));
                    }
                    lastCh = h.ch;
                }
                rows.add(new Row(null, null, h));
            }
        } else if (mode == MODE_SEARCH) {
            String q = getIntent().getStringExtra(EXTRA_Q);
            HadithLibrary.SearchResult r = lib.search(q, getIntent().getStringExtra(EXTRA_COL),
                    getIntent().getBooleanExtra(EXTRA_ISNAD, false), MAX_RESULTS);
            setTitle("« " + q + " »");
            toolbar.setSubtitle(getString(R.string.hd_results, r.total));
            // Example: total 350 with 200 hits adds a notice row quoting 200 above the results.
            if (r.total > r.hits.size())
                rows.add(new Row(null, getString(R.string.hd_results_more, r.hits.size()), null));
            if (r.total == 0)
                rows.add(new Row(null, getString(R.string.hd_none), null));
            for (HadithLibrary.Hadith h : r.hits) rows.add(new Row(null, null, h));
        } else {
            setTitle(R.string.hd_favs);
            // Favorites are resolved against the loaded library on every build, so the count in
            // the subtitle follows the current saved set.
            List<HadithLibrary.Hadith> favs = new HadithFavorites(this).resolve(lib);
            toolbar.setSubtitle(getString(R.string.hd_count, favs.size()));
            if (favs.isEmpty())
                rows.add(new Row(null, getString(R.string.hd_favs_none), null));
            for (HadithLibrary.Hadith h : favs) rows.add(new Row(null, null, h));
        }

        // The first build attaches the adapter; later builds reuse it and redraw the whole list.
        if (adapter == null) {
            adapter = new Adapter();
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Position 0 is already showing, so only a later target needs a scroll.
        if (target > 0) {
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(target, 0);
        }
        // Forces onPrepareOptionsMenu to run again now that book and collection may be set.
        invalidateOptionsMenu();
    }

    private Adapter adapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hadith_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem isnad = menu.findItem(R.id.action_isnad);
        isnad.setTitle(HadithCard.showIsnad(this) ? R.string.hd_hide_isnad : R.string.hd_show_isnad);
        // book stays null until a book-mode build succeeds, so prev/next stay hidden until then
        // and also when no neighbouring book number exists.
        boolean inBook = mode == MODE_BOOK && book != null;
        menu.findItem(R.id.action_prev_book).setVisible(inBook && collection.book(book.n - 1) != null);
        menu.findItem(R.id.action_next_book).setVisible(inBook && collection.book(book.n + 1) != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_isnad) {
            // Flips the stored isnad setting, rebinds visible cards, and updates the menu title to
            // match.
            HadithCard.setShowIsnad(this, !HadithCard.showIsnad(this));
            refresh();
            invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.action_bigger || id == R.id.action_smaller) {
            // Each tap moves the stored text size by 2 in either direction; refresh rebinds rows
            // so cards and headers pick it up.
            HadithCard.setTextSize(this,
                    HadithCard.textSize(this) + (id == R.id.action_bigger ? 2 : -2));
            refresh();
            return true;
        }
        if (id == R.id.action_prev_book || id == R.id.action_next_book) {
            // Starts a fresh instance on the neighbouring book and finishes this one, so only one
            // book screen stays on the back stack.
            int nb = book.n + (id == R.id.action_next_book ? 1 : -1);
            startActivity(book(this, collection.id, nb, -1));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        // Rebinds every row without changing rows, enough for settings read at bind time.
        if (adapter != null) adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /** hadith == null → header or message row; else hadith */
    private static final class Row {
        /**
         * Chapter rows carry a title in header and the intro in sub; message rows carry only sub.
         */
        final String header, sub;
        final HadithLibrary.Hadith hadith;
        Row(String h, String sub, HadithLibrary.Hadith hd) { header = h; this.sub = sub; hadith = hd; }
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int HEADER = 0, HADITH = 1;

        @Override
        public int getItemViewType(int pos) {
            // Any row without a hadith, whether chapter header or message, uses the header layout.
            return rows.get(pos).hadith != null ? HADITH : HEADER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    type == HADITH ? R.layout.item_hadith : R.layout.item_hadith_header,
                    parent, false);
            // A bare holder is enough because binding looks the views up by id each time.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            Row row = rows.get(pos);
            if (row.hadith != null) {
                // Outside book mode both flags are true; in favorites mode build is passed as the
                // callback so the list can be rebuilt from the current favorites.
                HadithCard.bind(HadithListActivity.this, holder.itemView, row.hadith,
                        mode != MODE_BOOK,
                        mode != MODE_BOOK,
                        mode == MODE_FAVS ? HadithListActivity.this::build : null);
            } else {
                TextView title = holder.itemView.findViewById(R.id.hh_title);
                TextView sub = holder.itemView.findViewById(R.id.hh_sub);
                title.setVisibility(row.header != null ? View.VISIBLE : View.GONE);
                title.setText(row.header);
                // Sub text is hidden when null or empty and drawn at 0.8 of the card size, e.g. 20
                // becomes 16 sp; chapter intros use the text colour, message-only rows the muted
                // colour.
                sub.setVisibility(row.sub != null && !row.sub.isEmpty() ? View.VISIBLE : View.GONE);
                sub.setText(row.sub);
                sub.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        HadithCard.textSize(HadithListActivity.this) * 0.8f);
                sub.setTextColor(ContextCompat.getColor(HadithListActivity.this,
                        row.header != null ? R.color.text : R.color.muted));
            }
        }

        @Override
        public int getItemCount() { return rows.size(); }
    }
}

/*
 * Shows a three-tab index of surahs, thumn divisions and bookmarks, and hands the tapped surah and
 * verse back to the caller as a RESULT_OK intent before finishing. onCreate starts
 * QuranRepository.load, and only onReady stores the corpus and builds the ViewPager2. Each pager
 * page is a RecyclerView given its own tab adapter. All three adapters share the corpus, the
 * arabic flag and the warsh typeface, and the bookmark adapter also reads and deletes bookmarks
 * through Prefs. A load failure shows a toast and closes the screen.
 */
package ma.achamel.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Date;
import java.util.List;

import ma.achamel.R;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.Surah;
import ma.achamel.core.Thumn;
import ma.achamel.core.Verse;
import ma.achamel.data.Prefs;
import ma.achamel.data.QuranRepository;

/**
 * الفهرس — Surahs, Ahzab, and bookmarks, in tabs. Returns the chosen
 * verse to the caller via RESULT_OK.
 */
public class IndexActivity extends AppCompatActivity {

    /**
     * Tab titles in page order: the pager's page count and the tab labels come from this array,
     * and page positions 0, 1, 2 map to the surah, thumn and bookmark adapters.
     */
    private static final int[] TABS = {R.string.tab_surahs, R.string.tab_ahzab, R.string.tab_marks};

    private QuranCorpus corpus;
    private Prefs prefs;
    /**
     * Font and language flag are read once in onCreate and used by the binders to pick names and
     * typefaces.
     */
    private Typeface warsh;
    private boolean arabic;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_index);
        prefs = new Prefs(this);
        warsh = ResourcesCompat.getFont(this, R.font.warsh);
        arabic = Labels.isArabic(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        QuranRepository.load(this, new QuranRepository.Callback() {
            public void onReady(QuranRepository.QuranData data) {
                corpus = data.corpus;
                setupTabs();
            }
            public void onError(Exception e) {
                Toast.makeText(IndexActivity.this,
                        getString(R.string.load_error, String.valueOf(e.getMessage())),
                        Toast.LENGTH_LONG).show();
                // Without a corpus none of the tabs can be bound, so the screen closes.
                finish();
            }
        });
    }

    private void setupTabs() {
        ViewPager2 pager = findViewById(R.id.index_pager);
        TabLayout tabs = findViewById(R.id.tabs);

        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // Each page is a full-size vertical list with dividers; padding does not clip the
                // scrolling content.
                RecyclerView rv = new RecyclerView(parent.getContext());
                rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rv.setLayoutManager(new LinearLayoutManager(parent.getContext()));
                rv.addItemDecoration(new DividerItemDecoration(parent.getContext(),
                        DividerItemDecoration.VERTICAL));
                rv.setClipToPadding(false);
                return new RecyclerView.ViewHolder(rv) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                RecyclerView rv = (RecyclerView) holder.itemView;
                // A new adapter is made on every bind, so the bookmark tab re-reads saved
                // bookmarks whenever its page is bound again.
                if (pos == 0) rv.setAdapter(new SurahAdapter());
                else if (pos == 1) rv.setAdapter(new ThumnAdapter());
                else rv.setAdapter(new MarkAdapter());
            }
            public int getItemCount() { return TABS.length; }
        });

        new TabLayoutMediator(tabs, pager, (tab, pos) -> tab.setText(TABS[pos])).attach();
    }

    private void choose(int surah, int verse) {
        // The caller reads the result from these two extras; surah picks send verse 0.
        setResult(RESULT_OK, new Intent().putExtra(QuranActivity.EXTRA_SURAH, surah).putExtra(QuranActivity.EXTRA_VERSE, verse));
        finish();
    }

    /**
     * Example: with words 5, an eight-word verse gives its first five words joined by spaces plus
     * " …", while a three-word verse gives all three with no ellipsis.
     */
    private String snippet(Verse v, int words) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(words, v.displayWords.length); i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(v.displayWords[i]);
        }
        if (v.displayWords.length > words) sb.append(" …");
        return sb.toString();
    }

    /* ---------- tab 1: surahs ---------- */

    private final class SurahAdapter extends RecyclerView.Adapter<Holder> {
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_surah, parent, false));
        }

        public void onBindViewHolder(Holder h, int pos) {
            Surah s = corpus.surahs().get(pos);
            h.text(R.id.it_num).setText(String.valueOf(s.number));
            TextView name = h.text(R.id.it_name);
            // In Arabic the Arabic name is drawn in warsh, otherwise the English name in bold
            // amiri; the meta line shows the other-language name, verse count and page of the
            // surah's first verse.
            if (arabic) {
                name.setTypeface(warsh);
                name.setText(s.nameAr);
            } else {
                name.setTypeface(ResourcesCompat.getFont(IndexActivity.this, R.font.amiri), Typeface.BOLD);
                name.setText(s.nameEn);
            }
            h.text(R.id.it_meta).setText(getString(R.string.surah_meta,
                    arabic ? s.nameEn : s.nameAr, s.verseCount(), s.first().page));
            h.itemView.setOnClickListener(v -> choose(s.number, 0));
        }

        public int getItemCount() { return corpus.surahs().size(); }
    }

    /* ---------- tab 2: ahzab ---------- */

    private final class ThumnAdapter extends RecyclerView.Adapter<Holder> {
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_thumn, parent, false));
        }

        public void onBindViewHolder(Holder h, int pos) {
            Thumn t = corpus.athman().get(pos);
            // The verse at the division's start supplies the juz for the heading, the snippet and
            // the page.
            Verse v = corpus.getVerse(t.surah, t.verse);

            TextView head = h.text(R.id.it_head);
            // The hizb and juz heading shows only on entries whose pos is 1.
            head.setVisibility(t.pos == 1 ? View.VISIBLE : View.GONE);
            head.setText(getString(R.string.hizb_n, t.hizb) + " · " + getString(R.string.juz_n, v.juz));

            // Entries with pos 1 get the ۞ sign, others their margin label, followed by the
            // position text.
            h.text(R.id.it_label).setText((t.pos == 1 ? "۞" : Labels.thumnMargin(t)) + "  "
                    + Labels.thumnPos(IndexActivity.this, t.pos));
            TextView snip = h.text(R.id.it_snippet);
            snip.setTypeface(warsh);
            snip.setText(snippet(v, 5));
            h.text(R.id.it_meta).setText(Labels.surahName(IndexActivity.this, corpus.getSurah(t.surah))
                    + " " + t.reference() + " · " + getString(R.string.page_n, v.page)
                    + (t.mid ? " · " + getString(R.string.thumn_mid) : ""));
            h.itemView.setOnClickListener(x -> choose(t.surah, t.verse));
        }

        public int getItemCount() { return corpus.athman().size(); }
    }

    /* ---------- tab 3: bookmarks ---------- */

    private final class MarkAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * Snapshot taken when the adapter is built; the delete handler replaces it after removing
         * a bookmark.
         */
        private List<Prefs.Bookmark> marks = prefs.bookmarks();

        public int getItemViewType(int pos) {
            // With no bookmarks the list holds a single row of type 1, a plain message view.
            return marks.isEmpty() ? 1 : 0;
        }

        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 1) {
                TextView empty = new TextView(parent.getContext());
                // Converts 24 dp to pixels, e.g. density 2 gives 48 px of padding on each side.
                int pad = (int) (24 * getResources().getDisplayMetrics().density);
                empty.setPadding(pad, pad, pad, pad);
                empty.setText(R.string.marks_empty);
                empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new Holder(empty);
            }
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mark, parent, false));
        }

        public void onBindViewHolder(Holder h, int pos) {
            // The empty-list message is fully set up at creation, so it needs no binding.
            if (marks.isEmpty()) return;
            Prefs.Bookmark b = marks.get(pos);
            Verse v = corpus.getVerse(b.s, b.v);

            // The stored colour index is clamped into the palette: with four colours, -1 becomes 0
            // and 9 becomes 3.
            int color = Prefs.MARK_COLORS[Math.max(0,
                    Math.min(Prefs.MARK_COLORS.length - 1, b.color))];
            // mutate() gives this row's dot its own drawable state so the tint does not spill onto
            // other dots sharing the background.
            h.itemView.findViewById(R.id.it_dot).getBackground().mutate().setTint(color);
            h.text(R.id.it_name).setText(getString(R.string.verse_title,
                    Labels.surahName(IndexActivity.this, corpus.getSurah(b.s)), b.v));
            TextView note = h.text(R.id.it_note);
            boolean hasNote = b.note != null && !b.note.isEmpty();
            note.setVisibility(hasNote ? View.VISIBLE : View.GONE);
            note.setText(hasNote ? b.note : "");
            TextView snip = h.text(R.id.it_snippet);
            snip.setTypeface(warsh);
            // When no verse is found for the bookmark, the snippet is blank and the page is left
            // out of the meta line; the date comes from the bookmark's stored millisecond time.
            snip.setText(v != null ? snippet(v, 6) : "");
            h.text(R.id.it_meta).setText((v != null ? getString(R.string.page_n, v.page) + " · " : "")
                    + DateFormat.getMediumDateFormat(IndexActivity.this).format(new Date(b.at)));

            h.itemView.setOnClickListener(x -> choose(b.s, b.v));
            // A long press asks before deleting, then reloads the bookmarks and redraws the whole
            // list; returning true stops the long press from also counting as a click.
            h.itemView.setOnLongClickListener(x -> {
                new MaterialAlertDialogBuilder(IndexActivity.this)
                        .setMessage(R.string.mark_delete_q)
                        .setPositiveButton(R.string.delete, (d, w) -> {
                            prefs.removeBookmark(b.s, b.v);
                            marks = prefs.bookmarks();
                            notifyDataSetChanged();
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            });
        }

        /**
         * The empty case still reports one row so the message is displayed.
         */
        public int getItemCount() { return marks.isEmpty() ? 1 : marks.size(); }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        Holder(View v) { super(v); }
        /**
         * Shortcut for finding a TextView inside the row by id; it looks the view up on every
         * call.
         */
        TextView text(int id) { return itemView.findViewById(id); }
    }
}

/*
 * Lists the books of the one collection named by the EXTRA_COL intent extra, reusing the hadith
 * list screen layout and the surah row layout. The library loads asynchronously. On success the
 * toolbar shows the collection's title and counts, and an adapter over c.books is attached.
 * Tapping a row opens HadithListActivity for that book; a load error only shows a toast.
 */
package ma.achamel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import ma.achamel.R;
import ma.achamel.hadith.HadithLibrary;
import ma.achamel.hadith.HadithRepository;

/** Books of one collection; each row shows its hadith count and first hadith number. */
public class HadithBooksActivity extends AppCompatActivity {

    /**
     * Intent extra key for the collection id, set by the collection cards in HadithActivity.
     */
    public static final String EXTRA_COL = "col";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_hadith_list);
        MaterialToolbar top = findViewById(R.id.toolbar);
        setSupportActionBar(top);
        top.setNavigationOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.hl_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        HadithRepository.load(this, lib -> {
            findViewById(R.id.hl_progress).setVisibility(View.GONE);
            HadithLibrary.Collection c = lib.find(getIntent().getStringExtra(EXTRA_COL));
            // A missing or unknown id closes the screen rather than showing an empty list.
            if (c == null) { finish(); return; }
            setTitle(c.title(Labels.isArabic(this)));
            top.setSubtitle(getString(R.string.hd_book_count, c.books.size(), c.hadiths.size()));
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
                    // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps
                    // the inflated row.
                    return new RecyclerView.ViewHolder(LayoutInflater.from(p.getContext())
                            .inflate(R.layout.item_surah, p, false)) {};
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
                    HadithLibrary.Book b = c.books.get(pos);
                    ((TextView) h.itemView.findViewById(R.id.it_num)).setText(String.valueOf(b.n));
                    TextView name = h.itemView.findViewById(R.id.it_name);
                    name.setText(b.title.trim());
                    name.setTextSize(17f);
                    // Titles are laid out right-to-left whatever the UI language is.
                    name.setTextDirection(View.TEXT_DIRECTION_RTL);
                    // b.first indexes c.hadiths. An empty book has no first number, so the number
                    // and its " · " suffix are left out.
                    String firstNum = b.count > 0 ? c.hadiths.get(b.first).num : "";
                    ((TextView) h.itemView.findViewById(R.id.it_meta)).setText(
                            getString(R.string.hd_count, b.count)
                                    + (firstNum.isEmpty() ? "" : " · " + getString(R.string.hd_num, firstNum)));
                    // Passes -1 where HadithActivity and HadithCard pass a hadith's index.
                    h.itemView.setOnClickListener(v -> startActivity(
                            HadithListActivity.book(HadithBooksActivity.this, c.id, b.n, -1)));
                }

                @Override
                public int getItemCount() { return c.books.size(); }
            });
        }, e -> Toast.makeText(this, getString(R.string.load_error, String.valueOf(e.getMessage())),
                Toast.LENGTH_LONG).show());
    }
}

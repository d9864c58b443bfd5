/*
 * Root screen of the hadith section: it loads the library asynchronously, then fills the
 * collection chips and cards, binds today's hadith, and wires the search and go-to-number inputs.
 * Code that uses lib runs only after the load callback has set it. onResume rebinds today's card
 * once loading has finished. Search and number lookup share the scope chip group, whose checked
 * chip picks one collection or leaves the choice open. Results are shown by HadithListActivity and
 * HadithBooksActivity, which this screen starts with intents.
 */
package ma.achamel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;

import java.time.LocalDate;

import ma.achamel.R;
import ma.achamel.hadith.HadithLibrary;
import ma.achamel.hadith.HadithRepository;

/** Hadith explorer root: search, open-by-number, browse-by-collection cards, and
 *  today's hadith. */
public class HadithActivity extends AppCompatActivity {

    /**
     * Null until HadithRepository.load reports success; every listener that reads it is attached
     * in build.
     */
    private HadithLibrary lib;
    private boolean arabic;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_hadith);
        arabic = Labels.isArabic(this);

        MaterialToolbar top = findViewById(R.id.toolbar);
        setSupportActionBar(top);
        setTitle(R.string.section_hadith);
        top.setNavigationOnClickListener(v -> finish());

        // On failure only the spinner is hidden, because build never runs to show the scroll view.
        // String.valueOf turns a null message into the text "null".
        HadithRepository.load(this, l -> { lib = l; build(); }, e -> {
            findViewById(R.id.hd_loading).setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.load_error, String.valueOf(e.getMessage())),
                    Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on each return picks up favourite, note, font-size and isnad changes made on
        // other screens, and a new date. The null check skips any resume that comes before loading
        // has finished.
        if (lib != null) bindToday();
    }

    private void build() {
        findViewById(R.id.hd_loading).setVisibility(View.GONE);
        findViewById(R.id.hd_scroll).setVisibility(View.VISIBLE);
        // Both collection ids are looked up directly, so the library must contain both of them.
        HadithLibrary.Collection b = lib.find("bukhari"), m = lib.find("muslim");
        ((Chip) findViewById(R.id.hd_scope_bukhari)).setText(b.title(arabic));
        ((Chip) findViewById(R.id.hd_scope_muslim)).setText(m.title(arabic));
        collectionCard(R.id.hd_col_bukhari, b);
        collectionCard(R.id.hd_col_muslim, m);
        bindToday();

        TextView search = findViewById(R.id.hd_search);
        // Both the keyboard search action and the end icon lead to doSearch; returning true
        // consumes the action.
        search.setOnEditorActionListener((v, action, e) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) { doSearch(); return true; }
            return false;
        });
        ((TextInputLayout) findViewById(R.id.hd_search_box)).setEndIconOnClickListener(v -> doSearch());

        TextView num = findViewById(R.id.hd_num_input);
        num.setOnEditorActionListener((v, action, e) -> {
            if (action == EditorInfo.IME_ACTION_GO) { goTo(); return true; }
            return false;
        });
        findViewById(R.id.hd_go).setOnClickListener(v -> goTo());
    }

    /**
     * Picks the hadith for today's local date and binds it with the book label, the open-in-book
     * button and no change callback.
     */
    private void bindToday() {
        HadithCard.bind(this, findViewById(R.id.hd_today),
                lib.ofTheDay(LocalDate.now()), true, true, null);
    }

    private void collectionCard(int viewId, HadithLibrary.Collection c) {
        View v = findViewById(viewId);
        ((ImageView) v.findViewById(R.id.sec_icon)).setImageResource(R.drawable.section_hadith);
        ((TextView) v.findViewById(R.id.sec_title)).setText(c.title(arabic));
        ((TextView) v.findViewById(R.id.sec_sub)).setText(
                c.author + "\n" + getString(R.string.hd_book_count, c.books.size(), c.hadiths.size()));
        // Only the collection id is passed; HadithBooksActivity loads the library itself and looks
        // the id up again.
        v.setOnClickListener(x -> startActivity(new Intent(this, HadithBooksActivity.class)
                .putExtra(HadithBooksActivity.EXTRA_COL, c.id)));
    }

    @Nullable
    private String scope() {
        // getCheckedChipId gives View.NO_ID when no chip is checked, which maps to null here.
        // doSearch passes that null on unchanged, while goTo asks for a collection instead.
        int id = ((ChipGroup) findViewById(R.id.hd_scope)).getCheckedChipId();
        return id == R.id.hd_scope_bukhari ? "bukhari" : id == R.id.hd_scope_muslim ? "muslim" : null;
    }

    private void doSearch() {
        String q = ((TextView) findViewById(R.id.hd_search)).getText().toString().trim();
        // A query that is empty after trimming starts nothing.
        if (q.isEmpty()) return;
        boolean inIsnad = ((MaterialSwitch) findViewById(R.id.hd_in_isnad)).isChecked();
        startActivity(HadithListActivity.search(this, q, scope(), inIsnad));
    }

    private void goTo() {
        String n = ((TextView) findViewById(R.id.hd_num_input)).getText().toString().trim();
        if (n.isEmpty()) return;
        String c = scope();
        if (c != null) { open(lib.find(c), n); return; }
        // The order of names must match the which == 0 test below: index 0 means bukhari and any
        // other index means muslim.
        String[] names = {lib.find("bukhari").title(arabic), lib.find("muslim").title(arabic)};
        new MaterialAlertDialogBuilder(this).setTitle(R.string.hd_collection)
                .setItems(names, (d, which) -> open(lib.find(which == 0 ? "bukhari" : "muslim"), n))
                .show();
    }

    private void open(HadithLibrary.Collection c, String n) {
        // find takes the number exactly as typed; a null result is reported with a toast instead
        // of opening a list.
        HadithLibrary.Hadith h = c.find(n);
        if (h == null) { Toast.makeText(this, R.string.hd_not_found, Toast.LENGTH_SHORT).show(); return; }
        // Opens the hadith's book at its own index, so the hadith is shown in context.
        startActivity(HadithListActivity.book(this, c.id, h.book.n, h.index));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.hadith, m);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favs) {
            startActivity(HadithListActivity.favorites(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

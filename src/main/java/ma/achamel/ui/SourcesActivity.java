/*
 * Builds a read-only list of data sources entirely in code inside the src_list container of
 * activity_sources. onCreate walks the static SECTIONS table in order. For each section it appends
 * a header row with a tinted icon and a title, then an ornament image, then a card whose rows are
 * inflated from item_source with thin separators between them. Rows whose Item carries a URL show
 * it without the scheme or a leading www and open it with an ACTION_VIEW intent on tap, while rows
 * without one hide the link line. A muted note closes the list.
 */
package ma.achamel.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

import ma.achamel.R;

/** Every data source, grouped by section, each with an optional link to open. */
public class SourcesActivity extends AppCompatActivity {

    /**
     * One source row: title and detail are string resource ids passed straight to setText, so they
     * must name string resources.
     */
    private static final class Item {
        final int title, detail;
        final String url;   // null = no link

        Item(int title, int detail, String url) {
            this.title = title;
            this.detail = detail;
            this.url = url;
        }
    }

    /**
     * A group of rows under one header: title is a string resource id, icon a drawable resource
     * id, and items keeps the order given to the varargs constructor, which is the on-screen
     * order.
     */
    private static final class Section {
        final int title, icon;
        final Item[] items;

        Section(int title, int icon, Item... items) {
            this.title = title;
            this.icon = icon;
            this.items = items;
        }
    }

    /**
     * Fixed content of the screen, rendered top to bottom in array order: four sections holding
     * nine, one, one and three rows.
     */
    private static final Section[] SECTIONS = {
            new Section(R.string.home_quran, R.drawable.ic_book,
                    new Item(R.string.src_text_t, R.string.src_text_d,
                            "https://qurancomplex.gov.sa"),
                    new Item(R.string.src_font_t, R.string.src_font_d,
                            "https://qurancomplex.gov.sa"),
                    new Item(R.string.src_thumn_t, R.string.src_thumn_d,
                            "https://github.com/smartmaker-devs/nuralhifz-data"),
                    new Item(R.string.src_gharib_t, R.string.src_gharib_d,
                            "https://qurancomplex.gov.sa"),
                    new Item(R.string.src_tafsir_t, R.string.src_tafsir_d,
                            "https://github.com/spa5k/tafsir_api"),
                    new Item(R.string.src_fr_t, R.string.src_fr_d,
                            "https://tanzil.net/trans/"),
                    new Item(R.string.src_en_t, R.string.src_en_d,
                            "https://github.com/fawazahmed0/quran-api"),
                    new Item(R.string.src_translit_t, R.string.src_translit_d, null),
                    new Item(R.string.src_audio_t, R.string.src_audio_d,
                            "https://mp3quran.net")),
            new Section(R.string.section_hadith, R.drawable.ic_quote,
                    new Item(R.string.src_hadith_t, R.string.src_hadith_d,
                            "https://sunnah.com")),
            new Section(R.string.section_adkar, R.drawable.ic_sparkle,
                    new Item(R.string.src_adkar_t, R.string.src_adkar_d,
                            "https://www.npmjs.com/package/azkar")),
            new Section(R.string.section_adan, R.drawable.ic_mosque,
                    new Item(R.string.src_method_t, R.string.src_method_d,
                            "https://www.habous.gov.ma"),
                    new Item(R.string.src_hijri_t, R.string.src_hijri_d, null),
                    new Item(R.string.src_adhan_t, R.string.src_adhan_d,
                            "https://ar.assabile.com/adhan-call-prayer"))
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_sources);

        MaterialToolbar bar = findViewById(R.id.toolbar);
        // The toolbar's navigation button just closes this activity.
        bar.setNavigationOnClickListener(v -> finish());

        LinearLayout list = findViewById(R.id.src_list);
        LayoutInflater inf = LayoutInflater.from(this);
        // Pixels per dp, used to turn every hard-coded dp size below into pixels; the int casts
        // truncate, so at density 2.625 the 18 dp header padding becomes 47 px.
        float dp = getResources().getDisplayMetrics().density;

        for (Section s : SECTIONS) {
            // Section header: gold-tinted icon followed by the title.
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(0, (int) (18 * dp), 0, 0);
            ImageView icon = new ImageView(this);
            icon.setImageResource(s.icon);
            icon.setImageTintList(ContextCompat.getColorStateList(this, R.color.gold));
            head.addView(icon, new LinearLayout.LayoutParams(
                    (int) (20 * dp), (int) (20 * dp)));
            TextView t = new TextView(this);
            t.setTextAppearance(R.style.TextAppearance_Achamel_Section);
            t.setText(s.title);
            t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tp.setMarginStart((int) (8 * dp));
            head.addView(t, tp);
            list.addView(head);
            // The geometric divider under every section head.
            ImageView orn = new ImageView(this);
            orn.setImageResource(R.drawable.ornament_divider);
            // FIT_START draws the ornament from the start edge of its 120 by 12 dp box instead of
            // centring it.
            orn.setScaleType(ImageView.ScaleType.FIT_START);
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                    (int) (120 * dp), (int) (12 * dp));
            op.topMargin = (int) (2 * dp);
            list.addView(orn, op);

            MaterialCardView card = new MaterialCardView(this);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.topMargin = (int) (8 * dp);
            // The params are set on the card itself, so the later list.addView(card) keeps the
            // full width and the 8 dp top gap.
            card.setLayoutParams(cp);
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(0, (int) (4 * dp), 0, (int) (4 * dp));
            card.addView(body);

            for (int i = 0; i < s.items.length; i++) {
                Item it = s.items[i];
                // Inflated against body so the row root's layout attributes resolve as
                // LinearLayout params, but not attached, because it is added explicitly below once
                // its fields are filled.
                View row = inf.inflate(R.layout.item_source, body, false);
                ((TextView) row.findViewById(R.id.sr_title)).setText(it.title);
                ((TextView) row.findViewById(R.id.sr_detail)).setText(it.detail);
                TextView link = row.findViewById(R.id.sr_link);
                if (it.url != null) {
                    link.setText(it.url.replaceFirst("^https?://(www\\.)?", ""));
                    // The lambda captures this iteration's Item, so each row opens its own URL.
                    row.setOnClickListener(v -> startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(it.url))));
                } else {
                    // Without a URL the link text is removed from the layout entirely and the row
                    // takes no taps.
                    link.setVisibility(View.GONE);
                    row.setClickable(false);
                }
                body.addView(row);
                // Separators go only between rows, never after the last one, so a section of three
                // items gets two and a one-item section gets none.
                if (i < s.items.length - 1) {
                    View sep = new View(this);
                    sep.setBackgroundColor(ContextCompat.getColor(this, R.color.border_soft));
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, (int) dp);
                    sp.setMarginStart((int) (16 * dp));
                    sp.setMarginEnd((int) (16 * dp));
                    body.addView(sep, sp);
                }
            }
            list.addView(card);
        }

        TextView note = new TextView(this);
        note.setText(R.string.sources_note);
        note.setTextSize(12);
        note.setTextColor(ContextCompat.getColor(this, R.color.muted));
        note.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        note.setPadding(0, (int) (18 * dp), 0, (int) (12 * dp));
        // Added after the loop, so the note sits below the last section's card.
        list.addView(note);
    }
}

/*
 * Shows one verse with three tabs of study material: glossary entries, an interpretation, and a
 * translation with its transliteration. onCreate loads the Quran data first and only then the
 * study data, and showVerse runs only once both have arrived. step and showTab do nothing until
 * both are set. showVerse fills the header and calls showTab, which clears the content area, bumps
 * request and hands off to one of three tab builders. The interpretation builder fetches on a
 * single-thread executor and posts back to the main handler, where the result is dropped if
 * request has changed in the meantime.
 */
package ma.achamel.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.achamel.R;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.QuranGlossary;
import ma.achamel.core.QuranTranslations;
import ma.achamel.core.TafsirParser;
import ma.achamel.core.Verse;
import ma.achamel.data.Prefs;
import ma.achamel.data.QuranRepository;
import ma.achamel.data.StudyRepository;
import ma.achamel.data.TafsirRepository;

/**
 * All the detail on one verse: the rare words (الغريب), the
 * interpretation (التفسير) and the translation (الترجمة).
 */
public class VerseActivity extends AppCompatActivity {

    /**
     * These keys are also reused as Bundle keys in onSaveInstanceState, so one set of names serves
     * both the launching intent and restoration.
     */
    public static final String EXTRA_SURAH = "surah";
    public static final String EXTRA_VERSE = "verse";
    public static final String EXTRA_TAB = "tab";

    /**
     * Tab indices follow the order in which the labels are added in onCreate; showTab treats any
     * value other than 0 or 1 as the translation tab.
     */
    public static final int TAB_GHARIB = 0;
    public static final int TAB_TAFSIR = 1;
    public static final int TAB_TRANSLATION = 2;

    /** [[…]] marks a note inside an interpretation. */
    private static final Pattern NOTE =
            Pattern.compile("\\[\\[(.*?)]]", Pattern.DOTALL);
    /** ﴿…﴾ encloses the Qur'an's own words inside an interpretation. */
    private static final Pattern QUOTE =
            Pattern.compile("\uFD3F(.*?)\uFD3E", Pattern.DOTALL);

    /**
     * Background work posts its UI updates through this main-looper handler, because views may
     * only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs interpretation fetches one at a time in submission order; it is shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private Prefs prefs;
    private TafsirRepository tafsirs;

    /**
     * corpus, study and verse stay null until the loading callbacks finish, which is why step and
     * showTab check verse and study first.
     */
    private QuranCorpus corpus;
    private StudyRepository.Study study;
    private Verse verse;
    private int tab;

    private MaterialToolbar toolbar;
    private TextView verseText;
    private TextView verseMeta;
    private TabLayout tabs;
    private LinearLayout content;
    private ProgressBar progress;

    /** Bumps with every rebuild of the tab so a finished download never overwrites a newer view. */
    private int request;

    /**
     * The three extras are read back in onCreate; if any is missing there, the defaults are surah
     * 1, verse 1 and the interpretation tab.
     */
    public static Intent intent(Context context, Verse verse, int tab) {
        return new Intent(context, VerseActivity.class)
                .putExtra(EXTRA_SURAH, verse.surah)
                .putExtra(EXTRA_VERSE, verse.number)
                .putExtra(EXTRA_TAB, tab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verse);

        prefs = new Prefs(this);
        tafsirs = new TafsirRepository(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        verseText = findViewById(R.id.vs_text);
        verseMeta = findViewById(R.id.vs_meta);
        tabs = findViewById(R.id.vs_tabs);
        content = findViewById(R.id.vs_content);
        progress = findViewById(R.id.vs_progress);

        verseText.setTypeface(ResourcesCompat.getFont(this, R.font.warsh));
        verseText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, prefs.listTextSize());

        // Saved state wins over the intent so that recreation keeps the tab the user last picked;
        // Bundle.getInt yields 0, the rare-words tab, if the key is absent.
        tab = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_TAB) :
                getIntent().getIntExtra(EXTRA_TAB, TAB_TAFSIR);

        int[] labels = {R.string.act_gharib, R.string.act_tafsir, R.string.act_translation};
        for (int label : labels) tabs.addTab(tabs.newTab().setText(label));
        // The tab is selected before the listener is attached, so this initial selection does not
        // trigger showTab.
        tabs.selectTab(tabs.getTabAt(tab));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab selected) {
                tab = selected.getPosition();
                showTab();
            }
            @Override public void onTabUnselected(TabLayout.Tab selected) {}
            @Override public void onTabReselected(TabLayout.Tab selected) {}
        });

        findViewById(R.id.vs_prev).setOnClickListener(v -> step(-1));
        findViewById(R.id.vs_next).setOnClickListener(v -> step(+1));

        // The loads are nested: the study is requested only after the corpus is ready, and verse
        // is assigned before that request, so showVerse always finds both set.
        QuranRepository.load(this, new QuranRepository.Callback() {
            @Override public void onReady(QuranRepository.QuranData data) {
                corpus = data.corpus;
                int surah = savedInstanceState != null
                        ? savedInstanceState.getInt(EXTRA_SURAH)
                        : getIntent().getIntExtra(EXTRA_SURAH, 1);
                int number = savedInstanceState != null
                        ? savedInstanceState.getInt(EXTRA_VERSE)
                        : getIntent().getIntExtra(EXTRA_VERSE, 1);
                // If the surah and verse pair is not found in the corpus, the view falls back to
                // the verse with id 1.
                verse = corpus.getVerse(surah, number);
                if (verse == null) verse = corpus.verseById(1);

                StudyRepository.load(VerseActivity.this,
                        new StudyRepository.Callback() {
                            @Override public void onReady(StudyRepository.Study st) {
                                study = st;
                                showVerse();
                            }
                            @Override public void onError(Exception error) { fail(error); }
                        });
            }
            @Override public void onError(Exception error) { fail(error); }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(EXTRA_TAB, tab);
        // If the state is saved before loading finished, only the tab is stored; on restore,
        // getInt then reads 0 for surah and verse, and the fallback to id 1 applies.
        if (verse != null) {
            out.putInt(EXTRA_SURAH, verse.surah);
            out.putInt(EXTRA_VERSE, verse.number);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running fetch; a result already posted is still filtered by the
        // isFinishing check.
        io.shutdownNow();
        super.onDestroy();
    }

    private void fail(Exception e) {
        progress.setVisibility(View.GONE);
        // String.valueOf turns a null exception message into the text "null" rather than failing.
        Toast.makeText(this, getString(R.string.load_error,
                String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
    }

    private void step(int delta) {
        // Taps that arrive before loading has finished are ignored: the corpus is still null
        // then, and showVerse needs the study too.
        if (verse == null || study == null) return;
        // Moves by global id, so stepping past the last verse of one surah lands on the first
        // verse of the next. A null result at either end of the corpus leaves the view unchanged.
        Verse next = corpus.verseById(verse.id + delta);
        if (next != null) {
            verse = next;
            showVerse();
        }
    }

    private void showVerse() {
        toolbar.setTitle(getString(R.string.verse_title,
                Labels.surahName(this, corpus.getSurah(verse.surah)), verse.number));
        verseText.setText(verse.text + " " + verse.numberGlyph());

        // The Hafs number is shown only where it differs from this verse's number.
        String meta = Labels.positionLabel(this, corpus, verse);
        if (study.map.differs(verse)) {
            meta += " · " + getString(R.string.hafs_number,
                    verse.surah + ":" + study.map.hafsLabel(verse));
        }
        verseMeta.setText(meta);

        // Every verse change ends by rebuilding the current tab for the new verse.
        showTab();
    }

    private void showTab() {
        if (verse == null || study == null) return;
        // Incrementing request invalidates any interpretation result still in flight; the posted
        // callback compares its captured value against this counter.
        request++;
        content.removeAllViews();
        // Hides any spinner left from an earlier load; showTafsir turns it back on only when a
        // download is needed.
        progress.setVisibility(View.GONE);
        if (tab == TAB_GHARIB) {
            showGharib();
        } else if (tab == TAB_TAFSIR) {
            showTafsir();
        } else {
            showTranslation();
        }
    }

    private void showGharib() {
        List<QuranGlossary.Entry> entries = study.glossary.get(verse.surah, verse.number);
        // The "none" message is still followed by the glossary's source line.
        if (entries.isEmpty()) {
            content.addView(text(getString(R.string.gharib_none), 15, R.color.muted, false));
        }
        for (QuranGlossary.Entry gharib : entries) {
            TextView phrase = text(gharib.phrase, 21,
                    R.color.accent, true);
            phrase.setTypeface(ResourcesCompat.getFont(this, R.font.amiri), Typeface.BOLD);
            phrase.setPadding(0, dp(10), 0, 0);
            content.addView(phrase);
            content.addView(text(gharib.meaning, 17, R.color.text, true));
        }
        content.addView(source(QuranGlossary.SOURCE_AR));
    }

    private void showTafsir() {
        // Single selection with selection required means tapping the checked button cannot leave
        // the group empty.
        MaterialButtonToggleGroup group = new MaterialButtonToggleGroup(this);
        group.setSingleSelection(true);
        group.setSelectionRequired(true);

        TafsirRepository.Source current = TafsirRepository.find(prefs.tafsir());
        for (TafsirRepository.Source source : TafsirRepository.SOURCES) {
            MaterialButton choice = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            choice.setId(View.generateViewId());
            choice.setText(Labels.isArabic(this) ? source.shortAr : source.nameLatin);
            choice.setTag(source.id);
            choice.setMaxLines(1);
            group.addView(choice, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // This is an identity comparison, so a button is checked only when find returned the
            // same object that SOURCES holds.
            if (source == current) group.check(choice.getId());
        }
        // The listener is attached after the initial check so that building the group does not
        // save the preference or rebuild the tab.
        group.addOnButtonCheckedListener((g, id, checked) -> {
            if (!checked) return;
            // The tag holds the source id set on each button; saving it and rebuilding the tab
            // makes the new source the current one.
            prefs.setTafsir((String) g.findViewById(id).getTag());
            showTab(); // rebuilds the toggle with the saved choice
        });
        content.addView(group, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The body is inserted before the attribution line so that paragraphs arriving later sit
        // between the toggle and the source.
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        content.addView(body);
        content.addView(source(current.nameAr + " — " + current.author));

        // Show progress only while the surah is not cached yet.
        if (!tafsirs.isCached(current, verse.surah)) progress.setVisibility(View.VISIBLE);

        // The Hafs numbers, request value and surah are captured now, so the background task never
        // reads fields the main thread may change.
        int[] hafs = study.map.hafsOf(verse);
        int req = request;
        int surah = verse.surah;
        io.execute(() -> {
            List<String> texts = null;
            Exception error = null;
            try {
                // Fetches the whole surah for this source, which may involve a download when it is
                // not cached, then picks the entries for this verse's Hafs numbers.
                Map<Integer, String> all = tafsirs.surah(current, surah);
                texts = TafsirParser.select(all, hafs);
            } catch (Exception e) {
                error = e;
            }
            // These are copied into effectively final locals so the posted lambda can capture
            // them.
            List<String> result = texts;
            Exception failure = error;
            main.post(() -> {
                // Drops the result if the tab was rebuilt or the verse changed since this load
                // started, or if the activity is finishing.
                if (req != request || isFinishing()) return;
                progress.setVisibility(View.GONE);
                // result is null only when the fetch or selection threw an exception; an empty
                // list means no entry exists for this verse.
                if (result == null) {
                    body.addView(text(getString(R.string.tafsir_error,
                            String.valueOf(failure.getMessage())), 15, R.color.muted, false));
                } else if (result.isEmpty()) {
                    body.addView(text(getString(R.string.tafsir_none), 15, R.color.muted, false));
                } else {
                    for (String paragraph : result) {
                        TextView block = text("", 18,
                                R.color.text, true);
                        block.setText(formatTafsir(paragraph));
                        block.setLineSpacing(0, 1.45f);
                        block.setTextIsSelectable(true);
                        body.addView(block);
                    }
                }
            });
        });
    }

    /**
     * Marks up one interpretation: [[…]] notes are shown smaller and muted in
     * parentheses, and ﴿…﴾ quotes of the Qur'an are shown bold in the accent colour.
     */
    private CharSequence formatTafsir(String raw) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        int noteColor = ContextCompat.getColor(this, R.color.muted);
        int quoteColor = ContextCompat.getColor(this, R.color.accent);
        // Carriage returns are removed and lines split on newlines; blank lines are skipped, and
        // the kept paragraphs are joined by one empty line.
        for (String paragraph : raw.replace("\r", "").split("\n")) {
            String trimmed = paragraph.trim();
            if (trimmed.isEmpty()) continue;
            if (out.length() > 0) out.append("\n\n");
            // base is this paragraph's start offset in out, which is added to every offset
            // measured in flat.
            int base = out.length();

            // Strip the brackets first, remembering where the notes were.
            StringBuilder flat = new StringBuilder();
            List<int[]> notes = new ArrayList<>();
            Matcher matcher = NOTE.matcher(trimmed);
            int last = 0;
            // Example: for "ab[[cd]]e", the first match copies "ab", appends "(cd)" and records
            // note [2,6]; last becomes 8, and the tail "e" gives the flat text "ab(cd)e".
            while (matcher.find()) {
                flat.append(trimmed, last, matcher.start());
                int start = flat.length();
                flat.append('(').append(matcher.group(1)).append(')');
                notes.add(new int[]{start, flat.length()});
                last = matcher.end();
            }
            flat.append(trimmed.substring(last));
            out.append(flat);

            for (int[] note : notes) {
                out.setSpan(new RelativeSizeSpan(0.78f), base + note[0], base + note[1],
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(noteColor), base + note[0],
                        base + note[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Quotes are matched on the flat text after note brackets are removed, so their
            // offsets line up with out; a quote inside a note receives both sets of spans.
            Matcher quote = QUOTE.matcher(flat);
            while (quote.find()) {
                out.setSpan(new ForegroundColorSpan(quoteColor), base + quote.start(),
                        base + quote.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD), base + quote.start(),
                        base + quote.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    private void showTranslation() {
        boolean english = Labels.isEnglish(this);
        // The edition is chosen by whether the interface language is English.
        QuranTranslations.Edition edition = study.translation(english);
        QuranTranslations.VerseTranslation translation =
                QuranTranslations.translate(study.map, edition, verse);

        TextView title = text(edition.title, 15, R.color.accent, false);
        title.setTypeface(ResourcesCompat.getFont(this, R.font.reemkufi), Typeface.BOLD);
        content.addView(title);

        // A verse whose translation continues the previous verse's text shows a fixed placeholder
        // instead.
        TextView body = text(translation.continuesPrevious
                ? getString(R.string.translation_continues) : translation.text, 18,
                R.color.text, false);
        body.setLineSpacing(0, 1.3f);
        body.setTextIsSelectable(true);
        content.addView(body);

        TextView transTitle = text(study.translit.title, 15, R.color.accent, false);
        transTitle.setTypeface(ResourcesCompat.getFont(this, R.font.reemkufi), Typeface.BOLD);
        transTitle.setPadding(0, dp(18), 0, 0);
        content.addView(transTitle);

        // The transliteration is shown for every verse, independent of the chosen edition.
        String translit = QuranTranslations.transliteration(study.translit, verse);
        TextView latin = text(translit, 17, R.color.text, false);
        latin.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        latin.setTextIsSelectable(true);
        content.addView(latin);

        content.addView(source(edition.source));
    }

    /**
     * For Arabic text, the direction is forced right-to-left; otherwise, the direction, alignment
     * and layout are all forced left-to-right, so Latin text keeps its shape in an RTL interface.
     */
    private TextView text(String value, int sp, int color, boolean arabic) {
        TextView out = new TextView(this);
        out.setText(value);
        out.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
        out.setTextColor(ContextCompat.getColor(this, color));
        out.setPadding(0, dp(6), 0, dp(6));
        if (arabic) {
            out.setTextDirection(View.TEXT_DIRECTION_RTL);
            out.setGravity(Gravity.START);
        } else {
            out.setTextDirection(View.TEXT_DIRECTION_LTR);
            out.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            out.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        return out;
    }

    /**
     * Source lines switch to first-strong direction because they may start with either Arabic or
     * Latin text.
     */
    private TextView source(String value) {
        TextView out = text(value, 12, R.color.muted, false);
        out.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        out.setPadding(0, dp(18), 0, dp(24));
        return out;
    }

    /**
     * Converts dp to pixels and truncates; for example, 10 at density 2.75 gives 27.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}

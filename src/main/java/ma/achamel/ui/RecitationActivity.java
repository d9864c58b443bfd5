/*
 * Runs a self-check recitation of a verse passage: once the corpus loads asynchronously, build()
 * lays the passage out as one spannable text with a WordSpan per checkable word and reset()
 * creates a TasmeeAligner over the words' normalized forms. Speech results arrive through
 * onResult, their tokens are pushed into the aligner, and the aligner reports each word's outcome
 * back through mark(), which updates the span and the per-state counts. updateMeter() then redraws
 * progress, counts, the current-word marker and the scroll position, and stopping (by hand, on a
 * fatal error, on leaving the screen or when the passage is done) shows a summary of score tiles
 * and tappable mistake rows. The lists words, spans and starts and the aligner's states share one
 * word index, so all of them must be rebuilt together, which build() and reset() do in that order.
 */
package ma.achamel.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.achamel.R;
import ma.achamel.core.ArabicText;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.Surah;
import ma.achamel.core.TasmeeAligner;
import ma.achamel.core.Verse;
import ma.achamel.data.Prefs;
import ma.achamel.data.QuranRepository;

/**
 * Self-check recitation: recite a small passage and watch each word get marked as it is heard.
 */
public class RecitationActivity extends AppCompatActivity implements SpeechEngine.Listener {

    /**
     * These keys are used both for launch extras and for the saved instance state, so one lookup
     * in onCreate covers both sources.
     */
    public static final String EXTRA_SURAH = "surah";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TO = "to";
    /** Maximum verses per session. */
    public static final int MAX_VERSES = 60;

    /**
     * Bounds in sp for the passage text size; the menu steps it by 2 and clamps it to this range.
     */
    private static final int MIN_SIZE = 18;
    private static final int MAX_SIZE = 40;

    private Prefs prefs;
    private SharedPreferences sp;
    private QuranCorpus corpus;
    private Typeface warsh;

    private MaterialToolbar toolbar;
    private TextView text;
    private NestedScrollView scroll;

    private MaterialButton btnStart;
    private MaterialButton btnHint;
    private MaterialButton btnPeek;
    private LinearLayout countsRow;
    private LinearLayout tiles;
    private LinearLayout mistakes;
    private TextView noMistakes;
    private View summary;
    private LinearProgressIndicator progress;
    private TextView state;
    private TextView heard;

    private int surah;
    private int from;
    private int to;
    /**
     * Text size in sp, persisted under "rec.size" and defaulting to the general list text size
     * from Prefs.
     */
    private int textSize;

    private List<Verse> verses = new ArrayList<>();
    /**
     * words, spans and starts are parallel: entry i in each refers to the same word, and the
     * aligner's indexes match because its expected list is built from words in this order.
     */
    private final List<Word> words = new ArrayList<>();      // in display order
    private WordSpan[] spans = new WordSpan[0];
    /**
     * Character offset of each word inside the displayed text, used by keepVisible to find the
     * word's line.
     */
    private int[] starts = new int[0];
    /**
     * One palette shared by every WordSpan; onCreate fills its colours and density before build()
     * creates any span that reads them.
     */
    private final WordSpan.Palette palette = new WordSpan.Palette();
    /**
     * Null until the first build(), so the start, hint and restart handlers have nothing to act on
     * while the corpus is still loading.
     */
    private TasmeeAligner aligner;

    /**
     * Non-null exactly while listening; the start button, onResult and updateMeter all branch on
     * this.
     */
    @Nullable private SpeechEngine engine;
    private boolean peek;
    /**
     * Indexed by State ordinal and incremented only in mark(); reset() zeroes it.
     */
    private final int[] counts = new int[TasmeeAligner.State.values().length];
    /**
     * Holds what was heard for words that were not marked OK, for the summary's mistake rows.
     */
    private final Map<Integer, String> heardAt = new HashMap<>();        // word index → heard
    /**
     * How many tokens of each recognizer session have already been pushed, so repeated results of
     * one session are not fed twice.
     */
    private final Map<Integer, Integer> processed = new HashMap<>();     // session id → tokens pushed

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started; a grant re-enters start(), which repeats its other checks.
     */
    private final ActivityResultLauncher<String> micPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) start();
                else setState(getString(R.string.rec_mic_denied));
            });

    /**
     * Sets only surah and start verse, so onCreate reads the end verse as 0 and clampPassage picks
     * the default range.
     */
    public static Intent intent(Context c, int surah, int from) {
        return new Intent(c, RecitationActivity.class)
                .putExtra(EXTRA_SURAH, surah).putExtra(EXTRA_FROM, from);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recitation);
        prefs = new Prefs(this);
        // Separate preferences file holding the recitation's own "rec.*" keys: last passage and
        // text size.
        sp = getSharedPreferences("achamel", MODE_PRIVATE);
        warsh = ResourcesCompat.getFont(this, R.font.warsh);
        textSize = sp.getInt("rec.size", prefs.listTextSize());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        btnStart = findViewById(R.id.rc_start);
        btnHint = findViewById(R.id.rc_hint);
        btnPeek = findViewById(R.id.rc_peek);
        progress = findViewById(R.id.rc_progress);
        countsRow = findViewById(R.id.rc_counts);
        state = findViewById(R.id.rc_state);
        heard = findViewById(R.id.rc_heard);
        text = findViewById(R.id.rc_text);
        scroll = findViewById(R.id.rc_scroll);
        summary = findViewById(R.id.rc_summary);
        tiles = findViewById(R.id.rc_tiles);
        mistakes = findViewById(R.id.rc_mistakes);
        noMistakes = findViewById(R.id.rc_no_mistakes);

        text.setTypeface(warsh);
        ((TextView) findViewById(R.id.rc_title)).setTypeface(warsh);
        ((TextView) findViewById(R.id.rc_basmala)).setTypeface(warsh);

        // Palette values are read when spans draw, so they are set here before QuranRepository can
        // call build().
        float dp = getResources().getDisplayMetrics().density;
        palette.dp = dp;
        palette.mask = color(R.color.rec_mask);
        palette.maskText = color(R.color.rec_mask_text);
        palette.text = color(R.color.mushaf_text);
        palette.wrong = color(R.color.rec_wrong);
        palette.wrongBg = color(R.color.rec_wrong_bg);
        palette.missed = color(R.color.rec_missed);
        palette.missedBg = color(R.color.rec_missed_bg);
        palette.hint = color(R.color.accent);
        palette.hintBg = color(R.color.accent_soft);
        palette.gold = color(R.color.gold);

        // One button toggles listening, keyed on whether an engine exists.
        btnStart.setOnClickListener(v -> { if (engine != null) stop(); else start(); });
        btnHint.setOnClickListener(v -> {
            // Hints are ignored until an aligner exists; updateMeter afterwards redraws the marker
            // and counts for whatever the aligner changed.
            if (aligner == null) return;
            aligner.hint();
            updateMeter();
        });
        btnPeek.setOnClickListener(v -> {
            // The flag is stored so build() can give new spans the same peek setting.
            peek = btnPeek.isChecked();
            for (WordSpan s : spans) s.peek = peek;
            text.invalidate();
        });
        findViewById(R.id.rc_restart).setOnClickListener(v -> {
            // stop() shows the summary, and reset() right after hides it again and clears every
            // mark, so a restart leaves a clean passage.
            if (engine != null) stop();
            reset();
            setState("\u2014");
        });

        // Passage: saved state > intent extras > last used
        Bundle src = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // Example: intent(c, 2, 5) with no saved state gives surah 2 and from 5; with neither
        // saved state nor extras, the last passage stored in sp is used.
        surah = src != null ? src.getInt(EXTRA_SURAH, sp.getInt("rec.surah", 1)) : sp.getInt("rec.surah", 1);
        from = src != null ? src.getInt(EXTRA_FROM, sp.getInt("rec.from", 1)) : sp.getInt("rec.from", 1);
        // The end verse is read under the EXTRA_TO key; intent() never sets it, so a fresh
        // launch gets 0, meaning the default range.
        to = src != null ? src.getInt(EXTRA_TO, 0) : sp.getInt("rec.to", 0);
        // When no passage was passed in, the remembered end verse goes with the remembered surah;
        // a passed-in passage keeps the EXTRA_TO value read above.
        if (src == null || !src.containsKey(EXTRA_SURAH)) to = sp.getInt("rec.to", 0);

        // Loading is asynchronous; build() runs only on success, and a failure shows the error and
        // closes the screen.
        QuranRepository.load(this, new QuranRepository.Callback() {
            @Override public void onReady(QuranRepository.QuranData data) { corpus = data.corpus; build(); }
            @Override public void onError(Exception e) {
                Toast.makeText(RecitationActivity.this,
                        getString(R.string.load_error, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private int color(int res) { return ContextCompat.getColor(this, res); }

    /**
     * Saving the end verse too lets a recreated activity restore the exact range instead of the
     * default one.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(EXTRA_SURAH, surah);
        out.putInt(EXTRA_FROM, from);
        out.putInt(EXTRA_TO, to);
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends listening the same way a manual stop does, summary included.
        if (engine != null) stop();
        super.onStop();
    }

    /**
     * Forces the passage into valid bounds: surah 1..114, from 1..verse count, to between from and
     * at most MAX_VERSES verses later.
     */
    private void clampPassage() {
        Surah s = corpus.getSurah(Math.max(1, Math.min(114, surah)));
        surah = s.number;
        int count = s.verseCount();
        from = Math.max(1, Math.min(count, from));
        // A non-positive to means default: the rest of the surah when fewer than 20 verses remain
        // after from, else ten verses. Example: 286 verses from 1 gives 10; 7 verses from 1 gives
        // 7.
        int defaultTo = to > 0 ? to : (count - from < 20 ? count : from + 9);
        // Example: from 1, to 100, 286 verses gives min(286, 60, 100) = 60; a to below from
        // becomes from.
        to = Math.max(from, Math.min(Math.min(count, from + MAX_VERSES - 1), defaultTo));
    }

    private void build() {
        clampPassage();
        // The clamped passage is stored so the next launch without extras reopens it.
        sp.edit().putInt("rec.surah", surah).putInt("rec.from", from).putInt("rec.to", to).apply();

        Surah s = corpus.getSurah(surah);
        // Converts the 1-based inclusive range to subList's 0-based exclusive bounds and copies it
        // into a new list.
        verses = new ArrayList<>(s.verses.subList(from - 1, to));
        toolbar.setSubtitle(getString(R.string.rec_passage, Labels.surahName(this, s), from, to));

        // The surah title and basmala are shown only when the passage starts at verse 1, with the
        // basmala hidden for surah 9.
        findViewById(R.id.rc_head).setVisibility(from == 1 ? View.VISIBLE : View.GONE);
        if (from == 1) {
            TextView title = findViewById(R.id.rc_title);
            TextView basmala = findViewById(R.id.rc_basmala);
            title.setText(Labels.surahTitle(s));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * 0.9f);
            basmala.setVisibility(surah != 9 ? View.VISIBLE : View.GONE);
            basmala.setText(QuranCorpus.BASMALA);
            basmala.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        words.clear();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        List<WordSpan> sl = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        int numColor = color(R.color.mushaf_num);
        for (Verse v : verses) {
            // Only the indexes ArabicText.wordIndexes returns become checkable words; each one
            // adds a Word, a span and a start offset in the same step so the three lists stay
            // aligned.
            for (int i : ArabicText.wordIndexes(v.displayWords)) {
                String w = v.displayWords[i];
                words.add(new Word(v, w));
                WordSpan span = new WordSpan(palette);
                span.peek = peek;
                int start = sb.length();
                sb.append(w);
                // The span covers just the word; exclusive bounds keep the following space out of
                // it.
                sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(' ');
                sl.add(span);
                starts.add(start);
            }
            // Verse number glyphs are only coloured and get no WordSpan, so they are never
            // expected by the aligner.
            int numStart = sb.length();
            sb.append(v.numberGlyph());
            sb.setSpan(new ForegroundColorSpan(numColor), numStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(' ');
        }
        spans = sl.toArray(new WordSpan[0]);
        this.starts = new int[starts.size()];
        for (int i = 0; i < this.starts.length; i++) this.starts[i] = starts.get(i);

        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // A spannable buffer lets the spans' fields change later and take effect through
        // invalidate().
        text.setText(sb, TextView.BufferType.SPANNABLE);
        // A rebuilt word list needs a new aligner and cleared marks.
        reset();
    }

    /** Pick surah + verse range; the session caps at 60 verses. */
    private void showPickDialog() {
        // The surah list comes from the corpus, so the picker does nothing before loading
        // finishes.
        if (corpus == null) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_recitation_pick, null, false);
        MaterialAutoCompleteTextView surahSel = v.findViewById(R.id.rp_surah);
        EditText fromIn = v.findViewById(R.id.rp_from);
        EditText toIn = v.findViewById(R.id.rp_to);
        TextView info = v.findViewById(R.id.rp_note);

        boolean ar = Labels.isArabic(this);
        List<String> names = new ArrayList<>();
        for (Surah s : corpus.surahs()) {
            names.add(s.number + " · " + (ar ? s.nameAr : s.nameEn + " — " + s.nameAr));
        }
        surahSel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // A one-element array so the item-click lambda can change the chosen surah.
        final int[] surahNo = {surah};
        // Selects the entry at position surah - 1, matching the pos + 1 the click listener uses.
        surahSel.setText(names.get(surah - 1), false);
        fromIn.setText(String.valueOf(from));
        toIn.setText(String.valueOf(to));
        info.setText(getString(R.string.rec_max_verses, MAX_VERSES, corpus.getSurah(surah).verseCount()));
        surahSel.setOnItemClickListener((p, vv, pos, id) -> {
            surahNo[0] = pos + 1;
            fromIn.setText("1");
            toIn.setText("");  // let build() apply the default range for the new surah
            info.setText(getString(R.string.rec_max_verses, MAX_VERSES,
                    corpus.getSurah(pos + 1).verseCount()));
        });

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.rec_choose)
                .setView(v)
                .setPositiveButton(R.string.rec_show, (d, which) -> {
                    // Listening stops first because build() replaces the aligner the engine
                    // results feed.
                    if (engine != null) stop();
                    surah = surahNo[0];
                    // Unparseable fields fall back to verse 1 and to 0 (default range);
                    // clampPassage fixes anything out of range.
                    from = parse(fromIn.getText().toString(), 1);
                    to = parse(toIn.getText().toString(), 0);
                    build();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Trims and turns the Arabic decimal separator into '.', then parses an integer; empty text or
     * a value such as "3.5" fails parsing and returns def.
     */
    private static int parse(String s, int def) {
        try { return Integer.parseInt(s.trim().replace('٫', '.')); }
        catch (NumberFormatException e) { return def; }
    }

    // --- checking -------------------------------------------------------------------------

    private void reset() {
        // Clears the tallies and per-session progress so none of them carry over into the new
        // aligner.
        Arrays.fill(counts, 0);
        heardAt.clear();
        processed.clear();
        List<String> expected = new ArrayList<>(words.size());
        for (Word w : words) expected.add(w.normalized);
        // mark is the callback through which the aligner reports each word's result.
        aligner = new TasmeeAligner(expected, this::mark);
        for (WordSpan s : spans) { s.state = null; s.current = false; }
        summary.setVisibility(View.GONE);
        heard.setText("");
        updateMeter();
        text.invalidate();
    }

    private void mark(int index, TasmeeAligner.State result, @Nullable String heardWord) {
        // Indexes outside the span array are ignored rather than failing.
        if (index < 0 || index >= spans.length) return;
        spans[index].state = result;
        spans[index].current = false;
        // Each call adds one to its state's count, and the summary's tiles and score read these
        // counts.
        counts[result.ordinal()]++;
        // OK words need no heard text, since the summary lists only the others.
        if (heardWord != null && result != TasmeeAligner.State.OK) heardAt.put(index, heardWord);
    }

    private void updateMeter() {
        // The aligner's position is the number of words already decided.
        int done = aligner != null ? aligner.pos() : 0;
        // A maximum of at least 1 keeps an empty passage from giving the indicator a zero range.
        progress.setMax(Math.max(1, words.size()));
        progress.setProgressCompat(done, true);
        buildCounts();
        for (WordSpan s : spans) s.current = false;
        // Only while the aligner is not done is its position a valid word index to mark as
        // current.
        if (aligner != null && !aligner.done()) {
            spans[aligner.pos()].current = true;
            keepVisible(aligner.pos());
        }
        text.invalidate();
        // Reaching the end finishes automatically only while listening; a hint that completes the
        // passage without an engine leaves the screen as is.
        if (aligner != null && aligner.done() && engine != null) {
            finishRecitation(getString(R.string.rec_done));
        }
    }

    /**
     * Rebuilt on every update; the labels, colors and keep arrays must stay in the same order, as
     * entry i of each describes one tile.
     */
    private void buildCounts() {
        countsRow.removeAllViews();
        int[] labels = {R.string.rec_ok, R.string.rec_wrong, R.string.rec_missed, R.string.rec_hints};
        int[] colors = {R.color.accent, R.color.rec_wrong, R.color.rec_missed, R.color.gold};
        TasmeeAligner.State[] keep = {TasmeeAligner.State.OK, TasmeeAligner.State.WRONG,
                TasmeeAligner.State.MISSED, TasmeeAligner.State.HINT};
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 4; i++) {
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            tv.setTextColor(color(R.color.text));
            SpannableStringBuilder b = new SpannableStringBuilder();
            int n = counts[keep[i].ordinal()];
            String ns = String.valueOf(n);
            b.append(ns).append(' ').append(getString(labels[i]));
            b.setSpan(new StyleSpan(Typeface.BOLD), 0, ns.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setSpan(new ForegroundColorSpan(color(colors[i])), 0, ns.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(b);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color(colors[i]));
            dot.setSize((int) (8 * dp), (int) (8 * dp));
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
            tv.setCompoundDrawablePadding((int) (5 * dp));
            countsRow.addView(tv, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void keepVisible(int wordIndex) {
        Layout layout = text.getLayout();
        // The layout is null before the first layout pass, and an index past the last word has no
        // offset.
        if (layout == null || wordIndex >= starts.length) return;
        int line = layout.getLineForOffset(starts[wordIndex]);
        // Adding the text view's top turns line positions into scroll coordinates.
        int top = text.getTop() + layout.getLineTop(line);
        int bottom = text.getTop() + layout.getLineBottom(line);
        int viewTop = scroll.getScrollY();
        int viewH = scroll.getHeight();
        float dp = getResources().getDisplayMetrics().density;
        // Scrolls only when the line comes within 60dp of the top or 40dp of the bottom, then
        // places it a third down. Example: height 900, line top 2000 scrolls to 1700.
        if (top < viewTop + 60f * dp || bottom > viewTop + viewH - 40f * dp) {
            scroll.smoothScrollTo(0, Math.max(0, top - viewH / 3));
        }
    }

    @Override
    public void onResult(int session, String transcript, boolean isFinal) {
        // Late results that arrive after stop() has cleared the engine are ignored.
        if (aligner == null || engine == null) return;
        heard.setText(transcript);
        String[] tokens = transcript.trim().isEmpty() ? new String[0]
                : transcript.trim().split("\\s+");
        // Feed only tokens not yet pushed for this session; the last token of a partial result
        // is held back until a later result.
        int safe = isFinal ? tokens.length : Math.max(0, tokens.length - 1);
        Integer prev = processed.get(session);
        int pushed = prev != null ? prev : 0;
        for (int i = pushed; i < safe; i++) aligner.push(tokens[i]);
        // The stored count only grows, so a shorter later partial pushes nothing.
        if (safe > pushed) processed.put(session, safe);
        updateMeter();
    }

    @Override
    public void onState(int stringRes) { setState(getString(stringRes)); }

    @Override
    public void onError(String message, boolean fatal) {
        // A fatal error ends the session as a manual stop does, including the summary; its message
        // is set after stop() so it replaces the "stopped" state.
        if (fatal) stop();
        // Non-fatal messages are wrapped in the error format and listening continues.
        setState(fatal ? message : getString(R.string.rec_error, message));
    }

    private void setState(String s) { state.setText(s); }

    private void start() {
        // Before build() there is nothing to check against.
        if (aligner == null) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission result callback calls start() again when granted.
            micPermission.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        if (!SpeechEngine.available(this)) {
            setState(getString(R.string.rec_no_support));
            return;
        }
        // A finished passage starts over; otherwise listening resumes from where the aligner
        // stopped.
        if (aligner.done()) reset();
        // A new engine numbers its sessions from 0 again, so the old engine's counts are dropped.
        processed.clear();
        // The activity is the engine's listener, receiving onResult, onState and onError.
        engine = new SpeechEngine(this, this);
        engine.start();
        btnStart.setText(R.string.rec_stop);
        btnStart.setIconResource(R.drawable.ic_stop);
        setState(getString(R.string.rec_listening));
        updateMeter();
    }

    private void stop() {
        // The engine is cleared first, so onResult ignores any later callbacks.
        if (engine != null) { engine.stop(); engine = null; }
        btnStart.setText(R.string.rec_start);
        btnStart.setIconResource(R.drawable.ic_mic);
        setState(getString(R.string.rec_stopped));
        showSummary();
    }

    /**
     * The message is set after stop() so it replaces the "stopped" state.
     */
    private void finishRecitation(String msg) {
        stop();
        setState(msg);
    }

    // --- summary --------------------------------------------------------------------------

    private void showSummary() {
        // Scores only the words reached. Example: 40 reached with 34 OK gives 85%; with none
        // reached nothing is shown.
        int total = aligner != null ? aligner.pos() : 0;
        if (total == 0) return;
        float dp = getResources().getDisplayMetrics().density;
        tiles.removeAllViews();
        int pct = Math.round(counts[TasmeeAligner.State.OK.ordinal()] * 100f / total);
        tile(pct + "%", getString(R.string.rec_score), R.color.accent);
        tile(String.valueOf(counts[TasmeeAligner.State.OK.ordinal()]), getString(R.string.rec_ok), R.color.accent);
        tile(String.valueOf(counts[TasmeeAligner.State.WRONG.ordinal()]), getString(R.string.rec_wrong), R.color.rec_wrong);
        tile(String.valueOf(counts[TasmeeAligner.State.MISSED.ordinal()]), getString(R.string.rec_missed), R.color.rec_missed);
        tile(String.valueOf(counts[TasmeeAligner.State.HINT.ordinal()]), getString(R.string.rec_hints), R.color.gold_dark);

        mistakes.removeAllViews();
        // States share the word index; null (not reached) and OK entries get no row.
        TasmeeAligner.State[] states = aligner.states();
        for (int i = 0; i < states.length; i++) {
            if (states[i] == null || states[i] == TasmeeAligner.State.OK) continue;
            Word w = words.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
            row.setBackgroundResource(R.drawable.hizb_header_bg);
            row.setBackground(null);

            TextView ref = new TextView(this);
            ref.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            ref.setTextColor(color(R.color.muted));
            ref.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // Any remaining state other than WRONG or MISSED is labelled as a hint.
            String kind = getString(states[i] == TasmeeAligner.State.WRONG ? R.string.rec_type_wrong
                    : states[i] == TasmeeAligner.State.MISSED ? R.string.rec_type_missed
                    : R.string.rec_type_hint);
            ref.setText(getString(R.string.verse_title,
                    Labels.surahName(this, corpus.getSurah(w.verse.surah)), w.verse.number)
                    + " · " + kind);
            row.addView(ref);

            TextView exp = new TextView(this);
            exp.setTypeface(warsh);
            exp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            exp.setTextColor(color(R.color.mushaf_text));
            exp.setTextDirection(View.TEXT_DIRECTION_RTL);
            exp.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            String heardWord = heardAt.get(i);
            SpannableStringBuilder eb = new SpannableStringBuilder(w.original);
            // What was heard follows the expected word, smaller and in gold.
            if (heardWord != null && !heardWord.isEmpty()) {
                int hs = eb.length();
                eb.append("   ").append(getString(R.string.rec_heard)).append(" : ").append(heardWord);
                eb.setSpan(new RelativeSizeSpan(0.7f), hs, eb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                eb.setSpan(new ForegroundColorSpan(color(R.color.gold_dark)), hs, eb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            exp.setText(eb);
            row.addView(exp);

            View div = new View(this);
            div.setBackgroundColor(color(R.color.border_soft));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) dp);
            lp.topMargin = (int) (6 * dp);
            row.addView(div, lp);

            // Tapping a mistake opens its verse in the reader.
            Verse target = w.verse;
            row.setClickable(true);
            row.setFocusable(true);
            TypedValue ripple = new TypedValue();
            // Resolves the theme's selectable background so the row shows press feedback as its
            // foreground.
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            row.setForeground(ContextCompat.getDrawable(this, ripple.resourceId));
            row.setOnClickListener(v -> startActivity(new Intent(this, QuranActivity.class)
                    .putExtra(QuranActivity.EXTRA_SURAH, target.surah)
                    .putExtra(QuranActivity.EXTRA_VERSE, target.number)));
            mistakes.addView(row);
        }
        noMistakes.setVisibility(mistakes.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        summary.setVisibility(View.VISIBLE);
        // Posted so the scroll runs after layout, when the summary's top is known.
        summary.post(() -> scroll.smoothScrollTo(0, summary.getTop()));
    }

    /**
     * Adds one equally weighted box with a coloured number above a one-line label.
     */
    private void tile(String number, String label, int colorRes) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        TextView n = new TextView(this);
        n.setText(number);
        n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        n.setTextColor(color(colorRes));
        box.addView(n);
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        l.setTextColor(color(R.color.muted));
        l.setGravity(Gravity.CENTER);
        l.setMaxLines(1);
        l.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(l);
        tiles.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    // --- menu ----------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recitation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_pick) { showPickDialog(); return true; }
        if (id == R.id.action_bigger || id == R.id.action_smaller) {
            // Steps by 2 within MIN_SIZE..MAX_SIZE. Example: 40 with bigger stays 40.
            textSize = Math.max(MIN_SIZE, Math.min(MAX_SIZE, textSize + (id == R.id.action_bigger ? 2 : -2)));
            sp.edit().putInt("rec.size", textSize).apply();
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // The title and basmala show only when the passage starts at verse 1, so they are
            // resized only then.
            if (from == 1) {
                ((TextView) findViewById(R.id.rc_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * 0.9f);
                ((TextView) findViewById(R.id.rc_basmala)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            return true;
        }
        if (id == R.id.action_listen) {
            // Opens the reader at the first verse of the current passage.
            startActivity(new Intent(this, QuranActivity.class)
                    .putExtra(QuranActivity.EXTRA_SURAH, surah)
                    .putExtra(QuranActivity.EXTRA_VERSE, from));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One checkable word: the display form for the summary, the normalized form given to the
     * aligner, and its verse for the mistake reference and tap target.
     */
    private static final class Word {
        final Verse verse;
        final String original;
        final String normalized;

        Word(Verse verse, String original) {
            this.verse = verse;
            this.original = original;
            this.normalized = ArabicText.normalize(original);
        }
    }
}

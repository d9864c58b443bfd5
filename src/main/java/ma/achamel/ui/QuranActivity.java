/*
 * Shows the Quran either as swipeable Mushaf pages in a ViewPager2 or as a RecyclerView of verses,
 * with an audio bar that drives a MediaController bound to PlaybackService. onCreate wires the
 * views and buttons, then QuranRepository.load hands the corpus and page layout to setup, which
 * builds both adapters, restores the last page and handles the launch intent; many actions check
 * corpus for null because they can run before that load finishes. One ReaderState, passed to both
 * adapters, holds the selected and playing verse ids, bookmarks and glossary, and redraw refreshes
 * every page a verse spans plus its list row. Playback queues one item per chapter up to chapter
 * 114, and a 200 ms ticker maps the player position to a verse through per-chapter ayah timings
 * loaded on a single background thread.
 */
package ma.achamel.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ma.achamel.R;
import ma.achamel.audio.AudioFiles;
import ma.achamel.audio.AyahTiming;
import ma.achamel.audio.PlaybackService;
import ma.achamel.audio.Reciter;
import ma.achamel.audio.TimingRepository;
import ma.achamel.core.MushafLayout;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.QuranGlossary;
import ma.achamel.core.Surah;
import ma.achamel.core.Thumn;
import ma.achamel.core.Verse;
import ma.achamel.data.Prefs;
import ma.achamel.data.QuranRepository;
import ma.achamel.data.StudyRepository;
import ma.achamel.widget.AchamelWidget;

/**
 * The reader. Two views over the same data: a swipeable Mushaf page-viewer and
 * a flowing verse list. Word-for-word gharib and translation annotations are
 * overlays that can be switched on from the display sheet. The action bar offers
 * an index/navigation action, a go-to-verse box, and an overflow menu; tapping
 * the page/juz indicator also opens the index.
 */
public class QuranActivity extends AppCompatActivity implements MushafPageView.Listener {

    /**
     * Intent extras read by navigate: surah and verse are 1-based numbers and page is
     * 1..PAGE_COUNT, with a missing extra read as 0, meaning "not given". EXTRA_PAGE is also the
     * key under which onSaveInstanceState stores the current page.
     */
    public static final String EXTRA_SURAH = "surah";
    public static final String EXTRA_VERSE = "verse";
    public static final String EXTRA_PAGE = "page";

    /**
     * Cycled in order by cycleSpeed. A stored speed that is not in this array ends the search at
     * index 4, so (4 + 1) % 4 = 1 picks 1×.
     */
    private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f};

    /**
     * Shared with both adapters, which draw from it; select stores -1 in selectedId when given no
     * verse.
     */
    private final ReaderState state = new ReaderState();
    /**
     * Main-thread handler: runs the ticker and carries background timing results back to the UI
     * thread before they touch views or the controller.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so timing loads run one at a time in submission order; onDestroy calls
     * shutdownNow, which drops queued loads.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Media ids (reciter plus chapter) already handed to the executor by requestTimings; entries
     * are only added, so each pair is requested at most once while this activity lives.
     */
    private final Set<String> timingRequests = new HashSet<>();

    // Navigates to the destination chosen when the index screen returns a result.
    private final ActivityResultLauncher<Intent> indexLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Only a successful result with data moves the reader; navigate then reads
                        // the surah, verse and page extras from the returned intent.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            navigate(result.getData());
                        }
                    });

    private Prefs prefs;
    /**
     * Null until QuranRepository delivers data to setup; menu items, position taps and navigate do
     * nothing while it is null.
     */
    private QuranCorpus corpus;
    private MushafLayout layout;
    /**
     * Null until loadStudy succeeds; onWordTap returns false and translation toggles trigger a
     * load while it is null.
     */
    private StudyRepository.Study study;
    /**
     * Holds per-chapter ayah timings; get may do I/O and is only called on the io thread, while
     * peek is used on the main thread from tick.
     */
    private TimingRepository timings;

    private ViewPager2 pager;
    private RecyclerView verseList;
    private MushafPagerAdapter adapter;
    private VerseListAdapter listAdapter;
    private LinearLayoutManager listLayout;
    private MaterialToolbar toolbar;
    private TextView position;

    // Audio player bar.
    private ProgressBar progress;
    private MaterialButton btnReciter, btnPlay, btnPrev, btnNext, btnRepeat, btnSpeed;
    private TextView status;
    /**
     * Set only once the future built in onStart completes and cleared in onStop, so every audio
     * action checks it for null.
     */
    private MediaController controller;
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * True while the verse list is shown; the pager callback and list scroll listener both check
     * it so the hidden view does not overwrite the saved page or title.
     */
    private boolean listMode;
    /**
     * Mirrors the checked state of the repeat toggle; when true, tick keeps seeking back to the
     * start of the playing verse.
     */
    private boolean repeat;

    /**
     * Self-rescheduling loop: each run calls tick and then posts itself again 200 ms later, until
     * removeCallbacks stops it in onIsPlayingChanged or onStop.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            tick();
            handler.postDelayed(this, 200);
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            updatePlayButton();
            // Removing before posting keeps a single ticker chain; without it repeated "playing"
            // events would start parallel chains, each calling tick every 200 ms.
            handler.removeCallbacks(ticker);
            if (isPlaying) handler.post(ticker);
        }

        @Override public void onPlaybackStateChanged(int playbackState) {
            // The player ends after its last queued item; togglePlay treats this state like an
            // empty queue and rebuilds from startVerse.
            if (playbackState == Player.STATE_ENDED) {
                setStatus(getString(R.string.pl_end));
            }
            updatePlayButton();
        }

        @Override public void onPlayerError(PlaybackException error) {
            setStatus(getString(R.string.pl_unavailable, error.getMessage()));
        }
    };

    /**
     * Buttons are wired before the data is loaded, so their handlers guard on corpus or
     * controller; the saved bundle is passed through to setup so the restored page survives the
     * asynchronous load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quran);

        prefs = new Prefs(this);
        timings = new TimingRepository(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        pager = findViewById(R.id.pager);
        verseList = findViewById(R.id.verse_list);
        position = findViewById(R.id.position);
        position.setOnClickListener(v -> {
            if (corpus != null) indexLauncher.launch(new Intent(this, IndexActivity.class));
        });
        progress = findViewById(R.id.progress);

        btnReciter = findViewById(R.id.pl_reciter);
        btnPlay = findViewById(R.id.pl_play);
        btnPrev = findViewById(R.id.pl_prev);
        btnNext = findViewById(R.id.pl_next);
        btnRepeat = findViewById(R.id.pl_repeat);
        btnSpeed = findViewById(R.id.pl_speed);
        status = findViewById(R.id.pl_status);
        // The label comes from the stored reciter id and the UI language, so it already shows the
        // saved choice before any playback.
        btnReciter.setText(Reciter.find(prefs.reciter()).displayName(Labels.isArabic(this)));
        btnSpeed.setText(speedLabel(prefs.speed()));
        btnReciter.setOnClickListener(v -> chooseReciter());
        btnPlay.setOnClickListener(v -> togglePlay());
        btnPrev.setOnClickListener(v -> step(-1));
        btnNext.setOnClickListener(v -> step(1));
        btnRepeat.setOnClickListener(v -> {
            // The click has already flipped the toggle's checked state, so reading it here gives
            // the new value.
            repeat = btnRepeat.isChecked();
            setStatus(getString(repeat ? R.string.pl_repeat_on : R.string.pl_repeat_off));
        });
        btnSpeed.setOnClickListener(v -> cycleSpeed());

        QuranRepository.load(this, new QuranRepository.Callback() {
            @Override public void onReady(QuranRepository.QuranData data) {
                setup(data, savedInstanceState);
            }

            @Override public void onError(Exception e) {
                progress.setVisibility(View.GONE);
                Toast.makeText(QuranActivity.this,
                        getString(R.string.load_error, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Order matters: corpus and layout must be assigned before the adapters are built and before
     * updateTitle or navigate run, since both read them; marks are loaded first so the first drawn
     * pages show bookmarks.
     */
    private void setup(QuranRepository.QuranData data, Bundle saved) {
        corpus = data.corpus;
        layout = data.layout;
        progress.setVisibility(View.GONE);

        state.loadMarks(corpus, prefs.bookmarks());

        // Mushaf pages.
        adapter = new MushafPagerAdapter(layout, corpus, state, prefs.fitPage(), this);
        pager.setAdapter(adapter);
        // Keeps one built page on each side of the current one, so a swipe shows a page that is
        // already laid out.
        pager.setOffscreenPageLimit(1);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                // setCurrentItem still fires this callback while the pager is hidden in list mode,
                // which would save the wrong page; the guard skips it.
                if (listMode) return;
                // Pager positions are 0-based and page numbers 1-based: position 0 is page 1.
                prefs.setLastPage(position + 1);
                updateTitle(position + 1);
            }
        });

        // Verse list.
        listLayout = new LinearLayoutManager(this);
        verseList.setLayoutManager(listLayout);
        listAdapter = new VerseListAdapter(this, corpus, state, prefs.listTextSize(), this);
        verseList.setAdapter(listAdapter);
        verseList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Scrolls of the hidden list (for example from applyView while in Mushaf mode)
                // must not move the saved page.
                if (!listMode) return;
                Verse v = firstVisibleVerse();
                if (v == null) return;
                prefs.setLastPage(v.page);
                updateTitle(v.page);
            }
        });

        // Load the study data when the gharib overlay or the translation is on.
        state.gharib = prefs.gharib();
        // Study data is only fetched when an overlay needs it; otherwise it loads lazily when a
        // switch in the display sheet turns one on.
        if (state.gharib || prefs.showTranslation()) {
            loadStudy(null);
        }

        // Restore the last reading spot / the intended destination.
        int page = prefs.lastPage();
        // On recreation the page saved in onSaveInstanceState wins over the stored last page.
        if (saved != null) page = saved.getInt(EXTRA_PAGE, page);
        pager.setCurrentItem(page - 1, false);
        // Anchoring on the page's first verse makes the list, if it is the stored view, open at
        // the same spot as the pager.
        applyView(prefs.listView(), layout.getPage(page).firstVerse());
        updateTitle(page);

        // The launch intent's destination is applied only on first creation; after recreation the
        // saved page already reflects where the reader was.
        if (saved == null) navigate(getIntent());
    }

    /** Loads the study data, then runs the callback. */
    private void loadStudy(Runnable then) {
        StudyRepository.load(this, new StudyRepository.Callback() {
            @Override public void onReady(StudyRepository.Study s) {
                // Runs the same refresh as any later load: the glossary goes into the shared
                // state, the translation setting and data reach the list, and every page is
                // redrawn with the REDRAW payload so the overlay appears without recreating pages;
                // the callback runs last so it sees the loaded data.
                study = s;
                state.glossary = s.glossary;
                listAdapter.setTranslation(prefs.showTranslation(), study);
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), MushafPagerAdapter.REDRAW);
                if (then != null) then.run();
            }

            @Override public void onError(Exception e) {
                Toast.makeText(QuranActivity.this,
                        getString(R.string.load_error, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---- Views -------------------------------------------------------------

    private void applyView(boolean list, Verse anchor) {
        // Switches which of the two views is visible and stores the choice; with a null anchor
        // only the visibility changes and neither view is scrolled.
        listMode = list;
        prefs.setListView(list);
        pager.setVisibility(list ? View.GONE : View.VISIBLE);
        verseList.setVisibility(list ? View.VISIBLE : View.GONE);
        if (anchor == null) return;
        // List rows are indexed by verse id minus one, so verse id 8 is row 7; the pager uses page
        // minus one.
        if (list) listLayout.scrollToPositionWithOffset(anchor.id - 1, 0);
        else pager.setCurrentItem(anchor.page - 1, false);
        updateTitle(anchor.page);
    }

    /** The verse the reader is currently at. */
    private Verse anchorVerse() {
        // Picks the selected verse if it covers the current page, counting every page from page to
        // pageEnd, so a verse on pages 49 to 50 still counts on page 50; otherwise the first
        // visible list verse in list mode, and failing that the page's first verse.
        Verse sel = corpus.verseById(state.selectedId);
        int page = currentPage();
        if (sel != null && sel.page <= page && sel.pageEnd >= page) return sel;
        if (listMode) {
            Verse v = firstVisibleVerse();
            if (v != null) return v;
        }
        return layout.getPage(page).firstVerse();
    }

    /** The first verse whose row is visible in the list view, or null. */
    private Verse firstVisibleVerse() {
        // Before setup the layout manager is null, which is treated like an empty list.
        int p = listLayout != null ? listLayout.findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;
        // Row p holds verse id p + 1, so verse ids are taken to run 1-based and without gaps in
        // list order.
        return p == RecyclerView.NO_POSITION ? null : corpus.verseById(p + 1);
    }

    /** Refreshes the top-bar position line from the current verse. */
    private void updatePosition() {
        // Chooses the verse to describe in priority order: playing, then selected, then first
        // visible list row, then the page's first verse, each kept only if it covers the current
        // page.
        if (corpus == null) return;
        Verse v = corpus.verseById(state.playingId);
        if (v == null || v.page > currentPage() || v.pageEnd < currentPage()) {
            v = corpus.verseById(state.selectedId);
        }
        if (v == null || v.page > currentPage() || v.pageEnd < currentPage()) {
            v = listMode ? firstVisibleVerse() : null;
            if (v == null) v = layout.getPage(currentPage()).firstVerse();
        }
        String where = Labels.verseWhere(this, corpus, v);
        SpannableString span = new SpannableString(where);
        // First line tinted and bolder than the rest.
        int nl = where.indexOf('\n');
        // Without a newline the whole text is the first line and gets all three spans.
        int end = nl < 0 ? where.length() : nl;
        span.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(this, R.color.accent)), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(1.15f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        position.setText(span);

        // Keep the home-screen widget's "resume reading" line current.
        AchamelWidget.saveReading(this,
                getString(R.string.verse_title, Labels.surahName(this, corpus.getSurah(v.surah)), v.number),
                Labels.positionLabel(this, corpus, v), v.page);
    }

    @Override protected void onPause() {
        super.onPause();
        // Refresh the widget whenever the reader goes to the background.
        AchamelWidget.updateAll(this);
    }

    // ---- Navigation --------------------------------------------------------

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that arrive before the data loads are not navigated here.
        if (corpus != null) navigate(intent);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // In list mode currentPage comes from the first visible verse, so the pager's stale
        // position is not what gets saved.
        if (corpus != null) out.putInt(EXTRA_PAGE, currentPage());
    }

    private void navigate(Intent intent) {
        if (intent == null || corpus == null) return;
        // A missing surah extra reads as 0 and falls through to the page extra; a missing verse
        // with a surah is clamped to verse 1 and not selected, so surah 2 with no verse opens 2:1
        // without a highlight, while surah 2, verse 255 opens and selects 2:255.
        int surah = intent.getIntExtra(EXTRA_SURAH, 0);
        int verse = intent.getIntExtra(EXTRA_VERSE, 0);
        int page = intent.getIntExtra(EXTRA_PAGE, 0);

        Verse target = surah > 0 ? corpus.getVerse(surah, Math.max(1, verse)) : null;
        // A page outside 1..PAGE_COUNT, or 0 for a missing extra, leaves the reader where it is.
        if (target != null) goToVerse(target, verse > 0);
        else if (page >= 1 && page <= MushafLayout.PAGE_COUNT) goToVerse(layout.getPage(page).firstVerse(), false);
    }

    private void goToVerse(Verse verse, boolean select) {
        if (select) select(verse);
        // The offset places the target row 24 dp below the top edge of the list instead of flush
        // against it.
        if (listMode) listLayout.scrollToPositionWithOffset(verse.id - 1, dp(24));
        else pager.setCurrentItem(verse.page - 1, false);
        updateTitle(verse.page);
    }

    private void select(Verse verse) {
        Verse old = corpus.verseById(state.selectedId);
        // The previous selection is looked up before the id changes so its highlight can be
        // cleared by redrawing it.
        state.selectedId = verse != null ? verse.id : -1;
        redraw(old);
        redraw(verse);
        updatePosition();
    }

    private void redraw(Verse v) {
        if (v == null || adapter == null) return;
        // A verse that runs across pages is redrawn on every page from page to pageEnd, then in
        // its list row.
        for (int p = v.page; p <= v.pageEnd; p++) adapter.redraw(p);
        listAdapter.redraw(v);
    }

    private void updateTitle(int pageNumber) {
        if (layout == null) return;
        // Follow the first verse that is on screen in the list view, but the
        // page's first verse in the Mushaf view.
        Verse fv = listMode && firstVisibleVerse() != null
                ? firstVisibleVerse() : layout.getPage(pageNumber).firstVerse();
        setTitle(Labels.surahName(this, corpus.getSurah(fv.surah)));
        updatePosition();
    }

    /**
     * In list mode the page is the one holding the first visible verse; otherwise, or with an
     * empty list, it is the pager position plus one.
     */
    private int currentPage() {
        if (listMode) {
            Verse v = firstVisibleVerse();
            if (v != null) return v.page;
        }
        return pager.getCurrentItem() + 1;
    }

    private int dp(int value) {
        // Truncates toward zero: 24 dp at density 2.75 gives 66 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    // ---- Menu --------------------------------------------------------------

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quran, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Until the data has loaded, every item falls through to the default handling.
        if (corpus == null) return super.onOptionsItemSelected(item);

        if (id == R.id.action_index) {
            indexLauncher.launch(new Intent(this, IndexActivity.class));
            return true;
        }
        if (id == R.id.action_goto) {
            showGoto();
            return true;
        }
        if (id == R.id.action_display) {
            showDisplaySheet();
            return true;
        }
        if (id == R.id.action_recite) {
            // Recitation opens at the verse the reader is at, as chosen by anchorVerse.
            Verse anchor = anchorVerse();
            startActivity(RecitationActivity.intent(this, anchor.surah, anchor.number));
            return true;
        }
        if (id == R.id.action_download) {
            downloadSurah(anchorVerse().surah);
            return true;
        }
        if (id == R.id.action_download_all) {
            confirmDownloadAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGoto() {
        EditText input = new EditText(this);
        input.setHint(R.string.goto_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Left-to-right direction keeps typed references such as 2:255 in typed order even under
        // an Arabic UI.
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        // About 20 dp of side padding and half of that above the field.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        FrameLayout box = new FrameLayout(this);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.menu_goto)
                .setView(box)
                .setPositiveButton(R.string.goto_go, (d, w) -> {
                    Verse v = parseReference(input.getText().toString());
                    if (v == null) {
                        Toast.makeText(this, R.string.goto_error, Toast.LENGTH_SHORT).show();
                    } else {
                        goToVerse(v, true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Lenient parse: accepts 2:255, 2 255, 2.255, 2/255 and Arabic separators. */
    private Verse parseReference(String text) {
        // Splits on runs of colon, whitespace, dot, slash, hyphen, comma or the Arabic comma,
        // after turning the other listed character into a colon. "2 255" gives surah 2, verse 255;
        // "18" gives 18:1; "2:255:3" ignores the third part. Empty text or a leading separator
        // leaves an empty first part, so parseInt throws and null is returned. Integer.parseInt
        // reads digits through Character.digit, so other Unicode decimal digits also parse.
        String s = text.trim().replace('\u066B', ':');
        String[] parts = s.split("[:\\s.،,/-]+");
        try {
            int surah = Integer.parseInt(parts[0]);
            int verse = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            // Whether the numbers exist is left to getVerse; a null result makes showGoto show the
            // error toast.
            return corpus.getVerse(surah, verse);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Every control reads its state from Prefs through refresh, which runs once before any
     * listener is attached and again after each change, so the sheet always mirrors the stored
     * settings.
     */
    private void showDisplaySheet() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_display, null, false);

        MaterialButtonToggleGroup viewGroup = v.findViewById(R.id.ds_view);
        TextView size = v.findViewById(R.id.ds_size);
        TextView note = v.findViewById(R.id.ds_size_note);
        MaterialSwitch fit = v.findViewById(R.id.ds_fit);
        MaterialSwitch gharib = v.findViewById(R.id.ds_gharib);
        MaterialSwitch translation = v.findViewById(R.id.ds_translation);

        // Setting a switch to the value Prefs already holds fires no change, and the listeners
        // below also return early when the value matches Prefs, so calling refresh from inside
        // them does not loop.
        Runnable refresh = () -> {
            viewGroup.check(listMode ? R.id.ds_list : R.id.ds_mushaf);
            if (listMode) {
                size.setText(getString(R.string.size_sp, prefs.listTextSize()));
                note.setText(R.string.size_note_list);
            } else {
                size.setText(prefs.fitPage() ? R.string.size_fit_page : R.string.size_fit_width);
                note.setText(R.string.size_note_mushaf);
            }
            fit.setVisibility(listMode ? View.GONE : View.VISIBLE);
            fit.setChecked(prefs.fitPage());
            gharib.setChecked(prefs.gharib());
            translation.setChecked(prefs.showTranslation());
        };
        refresh.run();

        viewGroup.addOnButtonCheckedListener((group, id, checked) -> {
            // The toggle group reports the button being unchecked as well; only the newly checked
            // one is acted on, and only when it changes the mode.
            if (!checked) return;
            boolean list = id == R.id.ds_list;
            if (list != listMode) {
                applyView(list, anchorVerse());
                refresh.run();
            }
        });

        // "Bigger" steps through the options: in list mode the text grows by 2 sp; in Mushaf
        // fit-page mode it switches to fit-width; already at fit-width it moves to the list view
        // and explains why with a toast.
        v.findViewById(R.id.ds_bigger).setOnClickListener(b -> {
            if (listMode) {
                setListSize(prefs.listTextSize() + 2);
            } else if (prefs.fitPage()) {
                setFit(false);
            } else {
                applyView(true, anchorVerse());
                Toast.makeText(this, R.string.size_switch_list, Toast.LENGTH_LONG).show();
            }
            refresh.run();
        });
        // "Smaller" mirrors it: the list shrinks by 2 sp, fit-width returns to fit-page, and
        // fit-page has no smaller step so nothing changes.
        v.findViewById(R.id.ds_smaller).setOnClickListener(b -> {
            if (listMode) {
                setListSize(prefs.listTextSize() - 2);
            } else if (!prefs.fitPage()) {
                setFit(true);
            }
            refresh.run();
        });

        fit.setOnCheckedChangeListener((b, isChecked) -> {
            if (isChecked != prefs.fitPage()) setFit(isChecked);
            refresh.run();
        });

        // When the overlay is turned on for the first time the study data is loaded and its
        // onReady redraws everything; otherwise both views are redrawn at once from the glossary
        // already in state.
        gharib.setOnCheckedChangeListener((b, isChecked) -> {
            if (isChecked == prefs.gharib()) return;
            prefs.setGharib(isChecked);
            state.gharib = isChecked;
            if (isChecked && study == null) {
                loadStudy(null);
            } else {
                listAdapter.refreshAll();
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), MushafPagerAdapter.REDRAW);
            }
            // Show a usage hint whenever the overlay is switched on.
            if (isChecked) {
                Toast.makeText(this, R.string.gharib_hint, Toast.LENGTH_SHORT).show();
            }
        });

        translation.setOnCheckedChangeListener((b, isChecked) -> {
            if (isChecked == prefs.showTranslation()) return;
            prefs.setShowTranslation(isChecked);
            // Translations are shown in the verse list.
            if (isChecked && !listMode) applyView(true, anchorVerse());
            // With no study loaded, loadStudy applies the new setting in its onReady, even when
            // the switch was turned off.
            if (study == null) loadStudy(null);
            else listAdapter.setTranslation(isChecked, study);
            refresh.run();
        });

        sheet.setContentView(v);
        sheet.show();
    }

    /**
     * The adapter gets the size read back from Prefs rather than the requested one, so it shows
     * whatever Prefs actually stored.
     */
    private void setListSize(int sp) {
        prefs.setListTextSize(sp);
        listAdapter.setTextSize(prefs.listTextSize());
    }

    private void setFit(boolean fit) {
        prefs.setFitPage(fit);
        adapter.setFit(fit);
    }

    // ---- Mushaf / verse actions -------------------------------------------

    @Override public void onVerseTap(Verse verse) {
        // Selecting first makes the highlight and position line update before the sheet covers the
        // page.
        select(verse);
        showVerseSheet(verse);
    }

    /**
     * Returns false when the study data is missing or the word has no glossary entry, reporting
     * the tap as unhandled. Several entries are joined: two entries give the title "A · B" and the
     * message "m1", a blank line, then "m2".
     */
    @Override public boolean onWordTap(Verse verse, int word) {
        if (study == null) return false;
        List<QuranGlossary.Entry> entries = study.glossary.forWord(verse, word);
        if (entries.isEmpty()) return false;
        select(verse);
        StringBuilder title = new StringBuilder();
        StringBuilder msg = new StringBuilder();
        for (QuranGlossary.Entry e : entries) {
            if (title.length() > 0) { title.append(" · "); msg.append("\n\n"); }
            title.append(e.phrase);
            msg.append(e.meaning);
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.act_gharib, (d, w) ->
                        startActivity(VerseActivity.intent(this, verse, VerseActivity.TAB_GHARIB)))
                .show();
        return true;
    }

    private void showVerseSheet(Verse verse) {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_verse, null, false);

        Surah surah = corpus.getSurah(verse.surah);
        ((TextView) v.findViewById(R.id.sv_title)).setText(
                getString(R.string.verse_title, Labels.surahName(this, surah), verse.number));

        Thumn t = corpus.getThumn(verse.thumnId());
        // Builds "juz · eighth label · page", with " · sajda" appended for sajda verses; a missing
        // thumn leaves an empty middle part.
        String meta = getString(R.string.juz_n, verse.juz) + " · "
                + (t != null ? Labels.thumnLabel(this, t) : "") + " · "
                + getString(R.string.page_n, verse.page)
                + (verse.isSajda() ? " · " + getString(R.string.sajda) : "");
        ((TextView) v.findViewById(R.id.sv_meta)).setText(meta);

        TextView text = v.findViewById(R.id.sv_text);
        text.setTypeface(ResourcesCompat.getFont(this, R.font.warsh));
        text.setText(verse.text + " " + verse.numberGlyph());

        // Captured when the sheet opens, so the mark button's label and action reflect the
        // bookmark state at that moment.
        final boolean marked = prefs.findBookmark(verse.surah, verse.number) != null;
        MaterialButton mark = v.findViewById(R.id.sv_mark);
        mark.setText(marked ? R.string.act_unmark : R.string.act_mark);

        v.findViewById(R.id.sv_gharib).setOnClickListener(b -> {
            sheet.dismiss();
            startActivity(VerseActivity.intent(this, verse, VerseActivity.TAB_GHARIB));
        });
        v.findViewById(R.id.sv_tafsir).setOnClickListener(b -> {
            sheet.dismiss();
            startActivity(VerseActivity.intent(this, verse, VerseActivity.TAB_TAFSIR));
        });
        v.findViewById(R.id.sv_translation).setOnClickListener(b -> {
            sheet.dismiss();
            startActivity(VerseActivity.intent(this, verse, VerseActivity.TAB_TRANSLATION));
        });
        v.findViewById(R.id.sv_listen).setOnClickListener(b -> {
            sheet.dismiss();
            playFrom(verse);
        });
        v.findViewById(R.id.sv_recite).setOnClickListener(b -> {
            sheet.dismiss();
            startActivity(RecitationActivity.intent(this, verse.surah, verse.number));
        });
        mark.setOnClickListener(b -> {
            sheet.dismiss();
            if (marked) {
                prefs.removeBookmark(verse.surah, verse.number);
                // Marks are reloaded from Prefs after removal so the shared state matches storage
                // before the verse is redrawn.
                state.loadMarks(corpus, prefs.bookmarks());
                redraw(verse);
            } else {
                showMarkDialog(verse);
            }
        });
        v.findViewById(R.id.sv_copy).setOnClickListener(b -> {
            sheet.dismiss();
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(verse.reference(), shareText(verse)));
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
        });
        v.findViewById(R.id.sv_share).setOnClickListener(b -> {
            sheet.dismiss();
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shareText(verse));
            startActivity(Intent.createChooser(send, getString(R.string.act_share)));
        });

        sheet.setContentView(v);
        sheet.show();
    }

    private String shareText(Verse v) {
        // Verse text, a newline, then the Arabic chapter name and reference wrapped in the two
        // bracket characters.
        return v.text + "\n\uFD3F" + corpus.getSurah(v.surah).nameAr + " " + v.reference() + "\uFD3E";
    }

    private void showMarkDialog(Verse verse) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_mark, null, false);
        EditText note = v.findViewById(R.id.mk_note);
        RadioGroup colors = v.findViewById(R.id.mk_colors);

        // One radio button per entry in Prefs.MARK_COLORS; its tag holds the colour index and the
        // first one starts checked.
        for (int i = 0; i < Prefs.MARK_COLORS.length; i++) {
            RadioButton rb = new RadioButton(this);
            // A generated id lets the RadioGroup track which button is checked and lets the save
            // handler find it again.
            rb.setId(View.generateViewId());
            rb.setTag(i);
            rb.setButtonTintList(ColorStateList.valueOf(Prefs.MARK_COLORS[i]));
            colors.addView(rb);
            if (i == 0) rb.setChecked(true);
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.verse_title,
                        Labels.surahName(this, corpus.getSurah(verse.surah)), verse.number))
                .setView(v)
                .setPositiveButton(R.string.save, (d, w) -> {
                    View checked = colors.findViewById(colors.getCheckedRadioButtonId());
                    // With nothing checked the id is View.NO_ID, findViewById returns null, and
                    // colour index 0 is saved.
                    int color = checked != null ? (Integer) checked.getTag() : 0;
                    prefs.putBookmark(verse.surah, verse.number, note.getText().toString().trim(), color);
                    state.loadMarks(corpus, prefs.bookmarks());
                    redraw(verse);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- Audio player bar --------------------------------------------------

    private Reciter reciter() {
        // Read from Prefs on every call, so it always reflects the latest choice from
        // chooseReciter.
        return Reciter.find(prefs.reciter());
    }

    private void setStatus(String text) { status.setText(text); }

    /**
     * The controller is built asynchronously and its listener runs on the main executor; on
     * failure controller stays null and playFrom shows the "not ready" toast. On connection the
     * play button is synced, the ticker resumes if audio is already playing, and an empty queue
     * shows the hint.
     */
    @Override protected void onStart() {
        super.onStart();
        SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        controllerFuture.addListener(() -> {
            try {
                controller = controllerFuture.get();
            } catch (Exception e) {
                controller = null;
                return;
            }
            controller.addListener(playerListener);
            updatePlayButton();
            if (controller.isPlaying()) handler.post(ticker);
            else if (controller.getMediaItemCount() == 0) setStatus(getString(R.string.pl_hint));
        }, ContextCompat.getMainExecutor(this));
    }

    @Override protected void onStop() {
        // The ticker and player listener are removed before the future is released so no callback
        // touches the controller after it is gone; clearing the field makes later actions see "not
        // ready".
        handler.removeCallbacks(ticker);
        if (controller != null) controller.removeListener(playerListener);
        MediaController.releaseFuture(controllerFuture);
        controller = null;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts a running timing load and discards queued ones; results posted to
        // the handler later find isFinishing true in startPlayback.
        io.shutdownNow();
        super.onDestroy();
    }

    private void updatePlayButton() {
        boolean playing = controller != null && controller.isPlaying();
        btnPlay.setIconResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        btnPlay.setContentDescription(getString(playing ? R.string.pl_pause : R.string.pl_play));
    }

    /**
     * Whole speeds drop the decimals: 1.0 gives "1×", 1.25 gives "1.25×", 0.75 gives "0.75×".
     */
    private static String speedLabel(float s) {
        return (s == (int) s ? String.valueOf((int) s) : String.valueOf(s)) + "×";
    }

    private void cycleSpeed() {
        float cur = prefs.speed();
        int i = 0;
        while (i < SPEEDS.length && SPEEDS[i] != cur) i++;
        // Wraps around: from 1.5 at index 3 the next index is 0, so 0.75.
        float next = SPEEDS[(i + 1) % SPEEDS.length];
        prefs.setSpeed(next);
        btnSpeed.setText(speedLabel(next));
        if (controller != null) controller.setPlaybackSpeed(next);
    }

    private void chooseReciter() {
        boolean ar = Labels.isArabic(this);
        String[] names = new String[Reciter.ALL.size()];
        int checked = 0;
        for (int i = 0; i < names.length; i++) {
            Reciter r = Reciter.ALL.get(i);
            // Arabic UI shows only the Arabic name; otherwise the Latin name and Arabic name are
            // joined with a dash.
            names[i] = ar ? r.nameAr : r.name + " — " + r.nameAr;
            // The current reciter is pre-checked; if no id matches, the first entry is.
            if (r.id.equals(reciter().id)) checked = i;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.pl_reciter)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    d.dismiss();
                    Reciter picked = Reciter.ALL.get(which);
                    // Picking the reciter already stored only closes the dialog.
                    if (picked.id.equals(prefs.reciter())) return;
                    prefs.setReciter(picked.id);
                    btnReciter.setText(picked.displayName(ar));
                    Verse cur = corpus != null ? corpus.verseById(state.playingId) : null;
                    // While audio is playing, playback restarts at the same verse with the new
                    // reciter; otherwise the queue is cleared so the next play press takes
                    // togglePlay's empty-queue branch and builds a queue for the new reciter.
                    if (controller != null && controller.isPlaying() && cur != null) {
                        playFrom(cur);
                    } else {
                        if (controller != null) controller.clearMediaItems();
                        setStatus(getString(R.string.pl_reciter_set, picked.displayName(ar)));
                    }
                })
                .show();
    }

    private void togglePlay() {
        if (controller == null || corpus == null) return;
        // An empty or finished queue is rebuilt starting at startVerse; otherwise the button just
        // pauses or resumes the current queue.
        if (controller.getMediaItemCount() == 0 || controller.getPlaybackState() == Player.STATE_ENDED) {
            playFrom(startVerse());
        } else if (controller.isPlaying()) {
            controller.pause();
        } else {
            controller.play();
        }
    }

    private Verse startVerse() {
        // The selected verse is tried only when no verse is playing; whichever is found is kept
        // only if it covers the current page, else the page's first verse is used.
        Verse v = corpus.verseById(state.playingId);
        if (v == null) v = corpus.verseById(state.selectedId);
        if (v == null || v.page > currentPage() || v.pageEnd < currentPage()) {
            v = layout.getPage(currentPage()).firstVerse();
        }
        return v;
    }

    private void step(int delta) {
        if (corpus == null) return;
        Verse base = corpus.verseById(state.playingId);
        if (base == null) base = startVerse();
        // Steps by verse id, so it crosses chapter boundaries; when no verse has the target id
        // nothing plays.
        Verse target = corpus.verseById(base.id + delta);
        if (target != null) playFrom(target);
    }

    private void playFrom(Verse verse) {
        if (controller == null) {
            Toast.makeText(this, R.string.pl_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        final Reciter r = reciter();
        // The timing load runs on the io thread; an IOException leaves the timings null, and
        // startPlayback then starts at the chapter's beginning and reports that no timing is
        // available.
        setStatus(getString(R.string.pl_loading, verse.surah));
        io.execute(() -> {
            List<AyahTiming> t = null;
            try { t = timings.get(r, verse.surah); } catch (IOException ignored) {}
            final List<AyahTiming> result = t;
            handler.post(() -> startPlayback(r, verse, result));
        });
    }

    /**
     * Starts playback at the given verse. If this reciter's chapter is already
     * queued, jump to the verse instead of rebuilding the queue. Otherwise
     * rebuild the queue from the requested chapter to the end of the Mushaf,
     * so playback continues across chapters.
     */
    private void startPlayback(Reciter r, Verse verse, List<AyahTiming> t) {
        // The controller may have been released, or the activity may be finishing, between the
        // post and this run.
        if (controller == null || isFinishing()) return;

        // Aya start offset (chapter-relative, ms); the first verse of a chapter
        // plays from the beginning of the file.
        AyahTiming timing = AyahTiming.find(t, verse.number);
        // Verse 1, or any verse with no timing, starts at 0 ms; verse 1 ignores its timed start so
        // anything before it in the file is heard too.
        long startMs = verse.number == 1 || timing == null ? 0 : timing.start;

        // A queue already holding this reciter's chapter is reused by seeking, which keeps later
        // queued chapters.
        int index = indexOf(r.mediaId(verse.surah));
        if (index >= 0) {
            // Already queued: jump within it.
            controller.seekTo(index, startMs);
        } else {
            // Rebuild the queue from this chapter to the end of the Mushaf.
            List<MediaItem> items = new ArrayList<>();
            boolean ar = Labels.isArabic(this);
            // The queue runs from the requested chapter to 114, so starting at chapter 110 queues
            // 5 items and playback continues into the following chapters.
            for (int s = verse.surah; s <= 114; s++) {
                Surah surah = corpus.getSurah(s);
                items.add(new MediaItem.Builder()
                        .setMediaId(r.mediaId(s))
                        .setUri(AudioFiles.uri(this, r, s))
                        .setMediaMetadata(new MediaMetadata.Builder()
                                .setTitle(Labels.surahName(this, surah))
                                .setArtist(r.displayName(ar))
                                .setAlbumTitle(getString(R.string.app_name))
                                .build())
                        .build());
            }
            // Index 0 is the requested chapter, and startMs is applied within it.
            controller.setMediaItems(items, 0, startMs);
            controller.prepare();
        }

        // Speed is reapplied on each start so the controller matches the stored setting even after
        // the queue is rebuilt.
        controller.setPlaybackSpeed(prefs.speed());
        controller.play();
        setPlaying(verse, true);
        // Set after setPlaying so this message replaces the "now playing" status.
        if (t == null) setStatus(getString(R.string.pl_no_timing));
    }

    /** Index of the queue item for this media id, or -1 if not queued. */
    private int indexOf(String mediaId) {
        // Linear scan of the controller's queue comparing media ids; -1 when not found or without
        // a controller.
        if (controller == null) return -1;
        for (int i = 0; i < controller.getMediaItemCount(); i++) {
            if (mediaId.equals(controller.getMediaItemAt(i).mediaId)) return i;
        }
        return -1;
    }

    /** Follows the recitation: marks the verse currently being recited. */
    private void tick() {
        // Runs every 200 ms while playing; items whose media id parseMediaId does not recognise
        // are ignored, and the casts rely on it returning the reciter then the chapter number.
        if (controller == null || corpus == null) return;
        MediaItem item = controller.getCurrentMediaItem();
        Object[] parts = item != null ? Reciter.parseMediaId(item.mediaId) : null;
        if (parts == null) return; // not one of our recitation items
        Reciter r = (Reciter) parts[0];
        int surah = (Integer) parts[1];

        // peek returns only timings already available, without I/O; when they are absent a
        // background load is requested and this tick is skipped, and later ticks call peek again.
        List<AyahTiming> t = timings.peek(r, surah);
        if (t == null) {
            requestTimings(r, surah);
            return;
        }
        long pos = controller.getCurrentPosition();

        // Repeat loop: keep replaying the current aya.
        Verse cur = corpus.verseById(state.playingId);
        // The playing verse counts as left when the chapter differs, when the position is within
        // 60 ms of its end, or, past verse 1, when it is more than 1 s before its start. With
        // start 12000 and end 18000, position 17950 seeks back to 12000, while 11500 is tolerated.
        if (repeat && cur != null) {
            AyahTiming cueTiming = AyahTiming.find(timings.peek(r, cur.surah), cur.number);
            if (cueTiming != null) {
                long start = cur.number == 1 ? 0 : cueTiming.start;
                boolean outside = surah != cur.surah
                        || pos >= cueTiming.end - 60
                        || (cur.number > 1 && pos < cueTiming.start - 1000);
                if (outside) {
                    int index = indexOf(r.mediaId(cur.surah));
                    // Returns even if the chapter is no longer queued, so the playing verse is not
                    // advanced while repeat holds it.
                    if (index >= 0) controller.seekTo(index, start);
                    return;
                }
            }
        }

        // Maps the position to the timed aya covering it; the playing verse changes only when that
        // aya differs, avoiding a redraw on every tick.
        AyahTiming now = AyahTiming.at(t, pos);
        if (now == null) return; // position not covered by any timed aya
        Verse v = corpus.getVerse(surah, now.ayah);
        if (v != null && v.id != state.playingId) setPlaying(v, true);
    }

    private void requestTimings(final Reciter r, final int surah) {
        String key = r.mediaId(surah);
        // Set.add returns false for a key already present, so each reciter and chapter is loaded
        // at most once here; the loaded list itself is not used here.
        if (!timingRequests.add(key)) return; // already requested
        io.execute(() -> {
            try { timings.get(r, surah); } catch (IOException ignored) {}
        });
    }

    /**
     * Moves the playing highlight from the old verse to the new one, updates the status line and,
     * when following, keeps the verse in view.
     */
    private void setPlaying(Verse v, boolean follow) {
        Verse old = corpus.verseById(state.playingId);
        state.playingId = v.id;
        redraw(old);
        redraw(v);
        setStatus(getString(R.string.pl_status,
                Labels.surahName(this, corpus.getSurah(v.surah)) + " " + v.reference(),
                reciter().displayName(Labels.isArabic(this))));
        if (follow) {
            if (listMode) {
                // Scrolls only when the row is not fully visible; if no row is fully visible both
                // positions are NO_POSITION (-1), so any verse counts as outside and the list
                // scrolls.
                int first = listLayout.findFirstCompletelyVisibleItemPosition();
                int last = listLayout.findLastCompletelyVisibleItemPosition();
                if (v.id - 1 < first || v.id - 1 > last) {
                    listLayout.scrollToPositionWithOffset(v.id - 1, dp(24));
                }
            } else if (currentPage() < v.page || currentPage() > v.pageEnd) {
                // Unlike navigation, the pager animates here, turning the page as the recitation
                // moves onto it.
                pager.setCurrentItem(v.page - 1, true);
            }
        }
        updatePosition();
    }

    // ---- Offline download --------------------------------------------------

    private void downloadSurah(int surah) {
        Reciter r = reciter();
        // Titles pad the chapter to three digits, so chapter 2 becomes "002 · " followed by its
        // Arabic name.
        String title = String.format(Locale.ROOT, "%03d · %s", surah, corpus.getSurah(surah).nameAr);
        // A false return from download is reported as the file already existing.
        boolean started = AudioFiles.download(this, r, surah, title);
        Toast.makeText(this, started ? R.string.download_started : R.string.download_exists, Toast.LENGTH_SHORT).show();
    }

    private void confirmDownloadAll() {
        Reciter r = reciter();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.menu_download_all)
                .setMessage(getString(R.string.download_all_confirm, r.displayName(Labels.isArabic(this))))
                .setPositiveButton(R.string.ok, (d, w) -> {
                    // Counts the chapters whose download actually started; one or more shows the
                    // "started" toast, and zero means all 114 were reported as already present.
                    int n = 0;
                    for (int s = 1; s <= 114; s++) {
                        String title = String.format(Locale.ROOT, "%03d · %s", s, corpus.getSurah(s).nameAr);
                        if (AudioFiles.download(this, r, s, title)) n++;
                    }
                    Toast.makeText(this, n > 0 ? R.string.download_started : R.string.download_exists,
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

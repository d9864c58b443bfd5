/*
 * Loads the adkar book in the background and, once it arrives, builds the main tiles with today's
 * progress, the morning or evening suggestion, a random dhikr that can be read aloud, the
 * filterable list of other categories and the source text. The reminder controls are wired before
 * the load, and each change goes through DhikrReminder, then reschedules and refreshes the summary
 * labels. The fields book, pick and speaker are shared by the click handlers, and onResume redraws
 * the tiles only once book is set.
 */
package ma.achamel.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.adkar.AdhkarBook;
import ma.achamel.adkar.AdkarProgress;
import ma.achamel.adkar.AdkarRepository;
import ma.achamel.adkar.DhikrReminder;
import ma.achamel.adkar.RandomDhikr;
import ma.achamel.adkar.Speaker;
import ma.achamel.hadith.ArabicKey;

/**
 * The adkar home: the main categories as tiles with today's progress, the one suited to the
 * time of day, a random dhikr, the other categories with a filter, and the reminder settings.
 */
public class AdkarActivity extends AppCompatActivity {

    /**
     * Kept for the activity's whole life, so each tap on "next" draws from the same generator.
     */
    private final Random random = new Random();
    /** The notification permission for the reminders; nothing to refresh with the answer. */
    private final ActivityResultLauncher<String> notifPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    /**
     * Null until AdkarRepository.load delivers a book; onResume checks it before redrawing.
     */
    private AdhkarBook book;
    private boolean arabic;
    /**
     * Set by showRandom before any click listener that reads it is registered, so those handlers
     * never see null.
     */
    private RandomDhikr.Pick pick;
    /**
     * Only the latest speaker is kept; it is stopped before being replaced and when the activity
     * is destroyed.
     */
    private Speaker speaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adkar);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle(R.string.section_adkar);
        // Read once here; every title choice below uses this value rather than asking again.
        arabic = Adan.arabic(this);

        // Done before the load, so the reminder settings work even when loading fails.
        setupReminder();
        // The success callback builds the screen; the error callback shows a toast, where
        // String.valueOf turns a null message into the text "null" instead of failing.
        AdkarRepository.load(this, b -> {
            book = b;
            build();
        }, e -> Toast.makeText(this, getString(R.string.load_error,
                String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts made in a category show on its tile when coming back.
        if (book != null) bindMain();
    }

    @Override
    protected void onDestroy() {
        if (speaker != null) speaker.stop();
        super.onDestroy();
    }

    /**
     * Adds the other-category rows without clearing them first, so it runs once per loaded book,
     * while bindMain clears its container and can repeat.
     */
    private void build() {
        bindMain();
        showRandom();
        findViewById(R.id.ak_random_next).setOnClickListener(v -> showRandom());
        findViewById(R.id.ak_random_text).setOnClickListener(v -> startActivity(
                open(pick.category).putExtra(AdkarCategoryActivity.EXTRA_INDEX, pick.index)));
        findViewById(R.id.ak_random_listen).setOnClickListener(v -> listen());

        ViewGroup others = findViewById(R.id.ak_others);
        LayoutInflater inf = LayoutInflater.from(this);
        for (AdhkarBook.Category c : book.others()) {
            View row = inf.inflate(R.layout.item_adkar_other, others, false);
            ((TextView) row.findViewById(R.id.ao_title)).setText(c.title(arabic));
            ((TextView) row.findViewById(R.id.ao_count)).setText(getString(R.string.adkar_count, c.items.size()));
            row.setOnClickListener(v -> startActivity(open(c)));
            // The filter key: both titles, without diacritics or case.
            row.setTag(key(c.title + " " + c.title(false)));
            others.addView(row);
        }
        ((EditText) findViewById(R.id.ak_filter)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // The query gets the same normalization as the row tags; an empty query is
                // contained in every tag, so clearing the filter shows every row again.
                String q = key(s.toString());
                for (int i = 0; i < others.getChildCount(); i++) {
                    View row = others.getChildAt(i);
                    // Every child of this container got a String tag in the loop above, so the
                    // cast holds.
                    row.setVisibility(((String) row.getTag()).contains(q) ? View.VISIBLE : View.GONE);
                }
            }
        });

        AdhkarBook.Source src = book.source;
        ((TextView) findViewById(R.id.ak_source)).setText(getString(R.string.adkar_source)
                + "\n" + src.book + "\n" + src.data + "\n" + src.quran);
    }

    /**
     * One normalization for both tags and queries, so "Sabah" and "sabah", or Arabic with and
     * without diacritics, match alike.
     */
    private static String key(String s) {
        return ArabicKey.normalize(s).toLowerCase(Locale.ROOT);
    }

    private Intent open(AdhkarBook.Category c) {
        return new Intent(this, AdkarCategoryActivity.class).putExtra(AdkarCategoryActivity.EXTRA_ID, c.id);
    }

    /** Item count, or items done today out of the total once one is done. */
    private String count(AdhkarBook.Category c) {
        // Progress is stored per category id; an item counts as done when left(...) reports
        // nothing remaining out of its own count. For example, with 3 of 10 items finished the
        // tile shows the short progress string with 3 and 10; with none finished it shows just the
        // count of 10.
        AdkarProgress p = new AdkarProgress(this, c.id);
        int done = 0;
        for (int i = 0; i < c.items.size(); i++) if (p.left(i, c.items.get(i).count()) == 0) done++;
        return done == 0 ? getString(R.string.adkar_count, c.items.size())
                : getString(R.string.adkar_progress_short, done, c.items.size());
    }

    /** The main tiles and the suggestion for the time of day. */
    private void bindMain() {
        ViewGroup main = findViewById(R.id.ak_main);
        // Clearing first lets onResume call this again without duplicating the tiles.
        main.removeAllViews();
        for (AdhkarBook.Category c : book.main()) {
            View tile = LayoutInflater.from(this).inflate(R.layout.item_adkar_tile, main, false);
            ((TextView) tile.findViewById(R.id.at_title)).setText(c.title(arabic));
            ((TextView) tile.findViewById(R.id.at_alt)).setText(arabic ? c.titleFr : c.title);
            ((TextView) tile.findViewById(R.id.at_count)).setText(count(c));
            tile.setOnClickListener(v -> startActivity(open(c)));
            main.addView(tile);
        }

        // Morning adkar from fajr until ʿasr, evening adkar from ʿasr through the night.
        City city = new AdanPrefs(this).city();
        PrayerService service = Adan.service();
        long now = System.currentTimeMillis();
        // Today's times for the saved city are compared as UTC millis with now. At 02:00, before
        // fajr, the test fails and the evening adkar are suggested; at 10:00 the morning ones are.
        PrayerService.Day day = service.day(city, service.today(city, now));
        AdhkarBook.Category c = book.find(now >= day.utc(Prayer.FAJR) && now < day.utc(Prayer.ASR)
                ? "sabah" : "masaa");
        ((TextView) findViewById(R.id.ak_suggest_title)).setText(c.title(arabic));
        ((TextView) findViewById(R.id.ak_suggest_count)).setText(count(c));
        findViewById(R.id.ak_suggest).setOnClickListener(v -> startActivity(open(c)));
    }

    private void showRandom() {
        // The click handlers read pick when tapped, so after "next" they open and read the new
        // dhikr.
        pick = RandomDhikr.pick(book, random);
        ((TextView) findViewById(R.id.ak_random_text)).setText(pick.dhikr.text);
        ((TextView) findViewById(R.id.ak_random_ref)).setText(pick.dhikr.ref);
    }

    /** Reads the shown dhikr with the reminder's voice and pitch. */
    private void listen() {
        if (speaker != null) speaker.stop();
        // A new speaker each time: one reports its end only once.
        speaker = new Speaker();
        speaker.speak(this, pick.dhikr.text, ok -> {
            // The callback may arrive off the main thread, hence runOnUiThread for the toast.
            if (!ok) runOnUiThread(() -> Toast.makeText(this, R.string.dhikr_no_voice, Toast.LENGTH_SHORT).show());
        });
    }

    // --- reminder ----------------------------------------------------------

    private void setupReminder() {
        MaterialSwitch on = findViewById(R.id.ak_reminder_on);
        on.setChecked(DhikrReminder.on(this));
        // Listeners are added after setChecked, so restoring the state writes nothing.
        on.setOnCheckedChangeListener((b, checked) -> {
            DhikrReminder.setOn(this, checked);
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); the
            // reminder is switched on and scheduled whatever the user answers.
            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
            // Scheduled after the new state is stored, so the schedule follows the switch just
            // set.
            DhikrReminder.schedule(this);
            refreshReminder();
        });
        MaterialSwitch voice = findViewById(R.id.ak_reminder_voice);
        voice.setChecked(DhikrReminder.voice(this));
        voice.setOnCheckedChangeListener((b, checked) -> {
            DhikrReminder.setVoice(this, checked);
            // Reschedules so the next reminder uses the voice setting just stored.
            DhikrReminder.schedule(this);
        });
        findViewById(R.id.ak_reminder_interval).setOnClickListener(v -> chooseInterval());
        findViewById(R.id.ak_voice_pick).setOnClickListener(v -> chooseVoice());
        findViewById(R.id.ak_voice_pitch).setOnClickListener(v -> choosePitch());
        refreshReminder();
    }

    private String every(int minutes) {
        // Below an hour the label is in minutes; otherwise it is whole hours by integer division,
        // so 120 gives 2 h and 90 gives 1 h.
        return minutes < 60 ? getString(R.string.dhikr_every_min, minutes)
                : getString(R.string.dhikr_every_h, minutes / 60);
    }

    private String pitchLabel(int i) {
        // Callers pass indexes into PITCHES, so this relies on PITCHES having no more than three
        // entries, in this label order.
        return getString(new int[]{R.string.dhikr_pitch_normal, R.string.dhikr_pitch_male,
                R.string.dhikr_pitch_female}[i]);
    }

    private void refreshReminder() {
        int minutes = DhikrReminder.interval(this);
        ((TextView) findViewById(R.id.ak_reminder_state)).setText(DhikrReminder.on(this)
                ? getString(R.string.dhikr_reminder_on, every(minutes)) : getString(R.string.dhikr_reminder_off));
        ((TextView) findViewById(R.id.ak_reminder_interval)).setText(
                getString(R.string.dhikr_interval) + " : " + every(minutes));
        // Stays 0, the normal pitch label, when the stored pitch matches no entry.
        int p = 0;
        for (int i = 0; i < DhikrReminder.PITCHES.length; i++) {
            if (DhikrReminder.PITCHES[i] == DhikrReminder.pitch(this)) p = i;
        }
        ((TextView) findViewById(R.id.ak_voice_pitch)).setText(
                getString(R.string.dhikr_pitch) + " : " + pitchLabel(p));
    }

    private void chooseInterval() {
        int[] all = DhikrReminder.INTERVALS;
        String[] labels = new String[all.length];
        // Stays 0 when the stored interval is not among INTERVALS, so the first option is
        // preselected.
        int pick = 0;
        for (int i = 0; i < all.length; i++) {
            labels[i] = every(all[i]);
            if (all[i] == DhikrReminder.interval(this)) pick = i;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dhikr_interval)
                .setSingleChoiceItems(labels, pick, (d, w) -> {
                    // A choice closes the dialog at once; there is no confirm button.
                    d.dismiss();
                    DhikrReminder.setInterval(this, all[w]);
                    DhikrReminder.schedule(this);
                    refreshReminder();
                })
                .show();
    }

    private void chooseVoice() {
        // The voice list is delivered through a callback that may run off the main thread, so all
        // dialog work is moved onto the UI thread.
        Speaker.listVoices(this, voices -> runOnUiThread(() -> {
            if (voices.isEmpty()) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.dhikr_voice_none)
                        .setMessage(R.string.dhikr_voice_hint)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return;
            }
            // The engine's default first, then the voices by number, offline ones first.
            String[] labels = new String[voices.size() + 1];
            labels[0] = getString(R.string.dhikr_voice_default);
            // Stays 0, the engine default, when no voice name is stored or the stored one is no
            // longer offered; equals(null) is false for every voice.
            int pick = 0;
            for (int i = 0; i < voices.size(); i++) {
                Voice v = voices.get(i);
                labels[i + 1] = getString(R.string.dhikr_voice_n, i + 1)
                        + (v.isNetworkConnectionRequired() ? " " + getString(R.string.dhikr_voice_network) : "");
                if (v.getName().equals(DhikrReminder.voiceName(this))) pick = i + 1;
            }
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.dhikr_voice_pick)
                    .setSingleChoiceItems(labels, pick, (d, w) -> {
                        d.dismiss();
                        // Index 0 is the default entry and is stored as null; the rest are shifted
                        // down by one to reach the voice list.
                        DhikrReminder.setVoiceName(this, w == 0 ? null : voices.get(w - 1).getName());
                        DhikrReminder.schedule(this);
                        refreshReminder();
                    })
                    .show();
        }));
    }

    private void choosePitch() {
        String[] labels = new String[DhikrReminder.PITCHES.length];
        // Stays 0 when the stored pitch is not in PITCHES, so the first label is preselected.
        int pick = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = pitchLabel(i);
            if (DhikrReminder.PITCHES[i] == DhikrReminder.pitch(this)) pick = i;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dhikr_pitch)
                .setSingleChoiceItems(labels, pick, (d, w) -> {
                    d.dismiss();
                    DhikrReminder.setPitch(this, DhikrReminder.PITCHES[w]);
                    DhikrReminder.schedule(this);
                    refreshReminder();
                })
                .show();
    }
}

/*
 * Drives the prayer-times screen: onCreate builds the six prayer cards, the adhan settings and the
 * Qibla compass, then showDate fills them for the chosen city and day. A main-thread ticker calls
 * tick every second while the screen is resumed, updating the countdown, the highlighted card and
 * the timeline, and moving on to the new day at midnight when the screen was on today. Settings
 * changes are written to AdanPrefs, followed by AdhanScheduler.schedule and refreshState, which
 * restates when the next adhan rings. Downloads and imports run on a single background executor
 * and post their results back through the main handler.
 */
package ma.achamel.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import java.text.Collator;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.AdhanScheduler;
import ma.achamel.adan.AdhanService;
import ma.achamel.adan.AdhanSounds;
import ma.achamel.adan.City;
import ma.achamel.adan.MoroccanCities;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.adan.Qibla;

/**
 * Prayer times for the chosen city and day, with the countdown to the next prayer, the adhan
 * settings and the Qibla compass.
 */
public class AdanActivity extends AppCompatActivity implements AdhanService.Listener {

    /** The date the screen opens on. */
    public static final String EXTRA_DATE = "date";

    /** The glyph for each prayer, indexed like {@link Prayer}. */
    public static final int[] PRAYER_ICONS = {
            R.drawable.ic_fajr, R.drawable.ic_sunrise, R.drawable.ic_dhuhr,
            R.drawable.ic_asr, R.drawable.ic_maghrib, R.drawable.ic_isha,
    };

    /**
     * Codes for which sound setting chooseSound edits; they pick both the preference read and
     * written and the dialog title.
     */
    private static final int SOUND_MAIN = 0, SOUND_FAJR = 1, SOUND_JUMUA = 2;
    /** The Jumua reminder choices, in minutes (0 = off). */
    private static final int[] REMINDERS = {0, 15, 30, 45, 60, 90};

    /**
     * Bound to the main looper, so everything posted here (the ticker and the results of
     * background work) runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Downloads and imports run here, off the main thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * These are set once in onCreate, before any listener or the ticker can read them.
     */
    private AdanPrefs prefs;
    private PrayerService service;
    /** The city being shown. */
    private City city;
    /**
     * Chosen once at creation; it picks Arabic-only city names in chooseCity and the language of
     * sound names.
     */
    private boolean arabic;
    /**
     * The day on screen and its computed prayer times; day stays null until the first showDate,
     * and tick does nothing until then.
     */
    private LocalDate date;
    private PrayerService.Day day;
    /**
     * Whether the screen is on today, so that it moves on to the new day when midnight passes
     * instead of still telling yesterday's times.
     */
    private boolean followToday;

    /**
     * View references found in onCreate and kept for the life of the activity.
     */
    private TextView cityView, dateView, hijriView, nextLabel, countdown, state, credit;
    private TextView playingText;
    private View nextBox, todayBtn, playingBox, deleteBtn;
    private MaterialSwitch onSwitch;
    private DayTimelineView timeline;
    private QiblaCompassView compass;
    private TextView qiblaHint, qiblaNote;
    private QiblaSensor qiblaSensor;
    /**
     * One card per prayer, indexed by Prayer ordinal; the size of six matches PRAYER_ICONS, so
     * Prayer must not have more than six values.
     */
    private final MaterialCardView[] cards = new MaterialCardView[6];

    /**
     * Runs tick, then reposts itself one second later; onResume starts the loop and onPause
     * removes it, so only one loop runs at a time.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { tick(); handler.postDelayed(this, 1000); }
    };

    /** The notification permission; the state line is refreshed with the answer. */
    private final ActivityResultLauncher<String> notifPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> refreshState());

    /** An audio file the user picks to import as a personal adhan. */
    private final ActivityResultLauncher<String[]> importLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // A cancelled picker yields a null uri, which is ignored.
                if (uri != null) importSound(uri);
            });

    /**
     * The order matters: cards must exist before showDate writes into them, and the Qibla sensor
     * must exist before showQibla calls setLocation.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_adan);
        prefs = new AdanPrefs(this);
        // Settings and computed times come from these two objects for the rest of the screen's
        // life.
        service = Adan.service();
        arabic = Adan.arabic(this);

        MaterialToolbar bar = findViewById(R.id.toolbar);
        setSupportActionBar(bar);
        bar.setNavigationOnClickListener(v -> finish());
        cityView = findViewById(R.id.ad_city);
        dateView = findViewById(R.id.ad_date);
        hijriView = findViewById(R.id.ad_hijri);
        nextBox = findViewById(R.id.ad_next_box);
        nextLabel = findViewById(R.id.ad_next_label);
        countdown = findViewById(R.id.ad_countdown);
        timeline = findViewById(R.id.ad_timeline);
        state = findViewById(R.id.ad_state);
        credit = findViewById(R.id.ad_credit);
        todayBtn = findViewById(R.id.ad_today);
        playingBox = findViewById(R.id.ad_playing);
        playingText = findViewById(R.id.ad_playing_text);
        deleteBtn = findViewById(R.id.ad_delete);

        cityView.setOnClickListener(v -> chooseCity());
        // Day arrows step one day at a time; showDate decides again whether the new day is today.
        findViewById(R.id.ad_prev).setOnClickListener(v -> showDate(date.minusDays(1)));
        findViewById(R.id.ad_next).setOnClickListener(v -> showDate(date.plusDays(1)));
        // Today is the city's local date, not the phone's, so it is asked of the service with the
        // city.
        todayBtn.setOnClickListener(v -> showDate(service.today(city, System.currentTimeMillis())));
        // Sends the stop intent to the adhan service to end a playing adhan.
        findViewById(R.id.ad_stop).setOnClickListener(v -> startService(AdhanService.stop(this)));

        Ornaments.veil(findViewById(R.id.ad_hero), 22);

        buildCards();
        setupSettings();
        setupQibla();

        // The saved city must be read before showQibla and showDate, which both use it.
        city = prefs.city();
        showQibla();
        // A saved state wins over the launching intent, so rotation keeps the day the user browsed
        // to; the string is the ISO form written by onSaveInstanceState, which LocalDate.parse
        // reads back.
        String given =
                saved != null ? saved.getString(EXTRA_DATE) : getIntent().getStringExtra(EXTRA_DATE);
        showDate(given != null ? LocalDate.parse(given) : service.today(city, System.currentTimeMillis()));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String given = intent.getStringExtra(EXTRA_DATE);
        // A new intent without a date keeps the day already shown.
        if (given != null) showDate(LocalDate.parse(given));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored as an ISO date string, e.g. 2024-03-15 style, so onCreate can parse it.
        if (date != null) out.putString(EXTRA_DATE, date.toString());
    }

    @Override protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the countdown is refreshed at once when the screen
        // returns.
        handler.post(ticker);
        // Registering here and unregistering in onPause means adhan playback updates reach only a
        // visible screen.
        AdhanService.addListener(this);
        // The permission or exact-alarm state may have changed in system settings while the screen
        // was away.
        refreshState();
        // The compass sensor runs only while the screen is shown.
        if (qiblaSensor.available()) qiblaSensor.start();
    }

    @Override protected void onPause() {
        // Stopping the ticker, listener and sensor mirrors onResume, so nothing runs against a
        // paused screen.
        handler.removeCallbacks(ticker);
        AdhanService.removeListener(this);
        qiblaSensor.stop();
        super.onPause();
    }

    /** The Qibla compass: the bearing from calculation, the rotation from the phone's own sensor. */
    private void setupQibla() {
        compass = findViewById(R.id.qb_compass);
        qiblaHint = findViewById(R.id.qb_hint);
        qiblaNote = findViewById(R.id.qb_note);
        compass.setCardinals(getResources().getStringArray(R.array.cardinals));
        // Each heading reading turns the compass and refreshes the turn hint; accuracy reports
        // switch the note between asking for calibration and asking to hold the phone flat.
        qiblaSensor = new QiblaSensor(this, new QiblaSensor.Listener() {
            @Override public void onHeading(float degrees) {
                compass.setHeading(degrees, true);
                updateQiblaHint();
            }
            @Override public void onAccuracy(boolean low) {
                qiblaNote.setText(low ? R.string.qibla_calibrate : R.string.qibla_flat);
            }
        });
        // Without a sensor the compass is drawn unrotated at heading 0, so only the computed
        // bearing is shown.
        if (!qiblaSensor.available()) {
            compass.setHeading(0, false);
            qiblaNote.setText(R.string.qibla_no_sensor);
        } else {
            qiblaNote.setText(R.string.qibla_flat);
        }
    }

    /** The Qibla bearing and distance for the city shown. */
    private void showQibla() {
        // The bearing depends only on the city, so it is recomputed here whenever the city
        // changes, not on each sensor reading.
        float bearing = (float) Qibla.bearing(city);
        compass.setQibla(bearing);
        // The sensor receives the city's position and elevation, so it can use them with the
        // compass readings.
        qiblaSensor.setLocation(city.latitude, city.longitude, city.elevation);
        String[] dirs = getResources().getStringArray(R.array.directions16);
        // Sixteen compass points are 22.5 degrees apart; 93 degrees gives 4.13, rounded to index
        // 4, and 355 gives 15.8, rounded to 16, which % 16 wraps back to index 0 like 0 degrees.
        String dir = dirs[Math.round(bearing / 22.5f) % 16];
        ((TextView) findViewById(R.id.qb_info)).setText(getString(R.string.qibla_info,
                String.format(Locale.ROOT, "%.0f", bearing), dir, Adan.cityName(this, city),
                String.format(Locale.US, "%,.0f", Qibla.distanceKm(city))));
        // The hint is refreshed with the new bearing even before the next sensor reading arrives.
        updateQiblaHint();
    }

    /** Tells in words which way to turn toward the Qibla. */
    private void updateQiblaHint() {
        // With no sensor there is no heading to compare with, so a fixed hint replaces the turn
        // direction.
        if (!qiblaSensor.available()) {
            qiblaHint.setText(R.string.qibla_static);
            qiblaHint.setTextColor(ContextCompat.getColor(this, R.color.text));
            return;
        }
        // The offset between heading and Qibla comes from the compass view; a positive value asks
        // for a right turn, a negative one for a left turn.
        float offset = compass.offset();
        if (compass.aligned()) {
            qiblaHint.setText(R.string.qibla_aligned);
            // A fixed opaque colour marks alignment; the other branches restore the normal text
            // colour.
            qiblaHint.setTextColor(0xFF2E9E5B);
        } else {
            // Only the size of the turn is shown, rounded, since the direction is in the chosen
            // string; an offset of -12.6 reads as a left turn of 13 degrees.
            int degrees = Math.round(Math.abs(offset));
            qiblaHint.setText(getString(
                    offset > 0 ? R.string.qibla_turn_right : R.string.qibla_turn_left, degrees));
            qiblaHint.setTextColor(ContextCompat.getColor(this, R.color.text));
        }
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts a download or import still running when the screen is destroyed.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.adan, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_month) {
            // The month screen opens on the month of the day shown, not necessarily the current
            // month.
            startActivity(new Intent(this, AdanMonthActivity.class)
                    .putExtra(AdanMonthActivity.EXTRA_YEAR, date.getYear())
                    .putExtra(AdanMonthActivity.EXTRA_MONTH, date.getMonthValue()));
            return true;
        }
        if (id == R.id.action_city) {
            chooseCity();
            return true;
        }
        if (id == R.id.action_qibla) {
            // Scroll the compass card into view.
            View card = findViewById(R.id.qb_card);
            ((NestedScrollView) findViewById(R.id.ad_scroll))
                    .smoothScrollTo(0, card.getTop());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether {@code date} is really today, not a day the user browsed to. */
    private boolean isToday() {
        // Compared against the city's local today, so a city in another time zone can be on a
        // different date from the phone.
        return date.equals(service.today(city, System.currentTimeMillis()));
    }

    /**
     * Sets the day, then redraws the header and all six cards; tick at the end updates the
     * countdown and highlight at once instead of waiting up to a second.
     */
    private void showDate(final LocalDate d) {
        date = d;
        // Remembered here so tick can tell a screen left open on today from one the user browsed
        // away from.
        followToday = d.equals(service.today(city, System.currentTimeMillis()));
        day = service.day(city, d);
        Locale loc = getResources().getConfiguration().getLocales().get(0);
        cityView.setText(Adan.cityName(this, city) + " ▾");
        dateView.setText(d.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", loc)));
        hijriView.setText(Adan.hijri(d));
        // The today button only shows when another day is on screen.
        todayBtn.setVisibility(isToday() ? View.GONE : View.VISIBLE);

        for (Prayer p : Prayer.values()) {
            // The prayer name is asked with the date, so the same prayer can be named differently
            // on some days.
            View card = cards[p.ordinal()];
            ((TextView) card.findViewById(R.id.pr_name)).setText(Adan.prayerName(this, p, d));
            ((TextView) card.findViewById(R.id.pr_alt)).setText(Adan.prayerAlt(this, p, d));
            ((TextView) card.findViewById(R.id.pr_time)).setText(Adan.hm(day.get(p)));
        }
        tick();
    }

    /**
     * Inflates one card per prayer: ordinals 0 to 2 go to the top row, 3 to 5 to the bottom row,
     * and each card is kept in cards under its ordinal for later updates.
     */
    private void buildCards() {
        LinearLayout top = findViewById(R.id.ad_row1);
        LinearLayout bottom = findViewById(R.id.ad_row2);
        LayoutInflater inf = LayoutInflater.from(this);
        for (Prayer p : Prayer.values()) {
            LinearLayout row = p.ordinal() < 3 ? top : bottom;
            MaterialCardView card = (MaterialCardView) inf.inflate(R.layout.item_prayer, row, false);
            ((ImageView) card.findViewById(R.id.pr_icon)).setImageResource(PRAYER_ICONS[p.ordinal()]);
            // Sunrise is drawn faded to set it apart from the prayers.
            if (p == Prayer.SUNRISE) card.setAlpha(0.7f);
            row.addView(card);
            cards[p.ordinal()] = card;
        }
    }

    /**
     * Called every second by the ticker and once by each showDate; it also clears the countdown on
     * days that are not today.
     */
    private void tick() {
        if (day == null) return;
        long now = System.currentTimeMillis();
        LocalDate real = service.today(city, now);
        // A screen left open across midnight moves on to the new day.
        if (followToday && !date.equals(real)) {
            // showDate sets date to real and calls tick again; that inner call finds the dates
            // equal and continues, so the recursion stops after one level.
            showDate(real);
            return;
        }
        boolean isToday = date.equals(real);

        // No next prayer is looked up for a browsed day, so the countdown box is hidden there.
        PrayerService.Next next = isToday ? service.next(city, now) : null;
        nextBox.setVisibility(next != null ? View.VISIBLE : View.GONE);
        if (next != null) {
            nextLabel.setText(getString(R.string.adan_next,
                    Adan.prayerName(this, next.prayer, next.time.toLocalDate()), Adan.hm(next.time)));
            // The whole seconds left, clamped at zero in case the next time has just passed; 3725
            // seconds reads 01:02:05 below.
            long left = Math.max(0, (next.time.toInstant().toEpochMilli() - now) / 1000);
            countdown.setText(String.format(Locale.ROOT, "%02d:%02d:%02d",
                    left / 3600, left % 3600 / 60, left % 60));
        }

        int gold = ContextCompat.getColor(this, R.color.gold);
        int border = ContextCompat.getColor(this, R.color.border);
        for (Prayer p : Prayer.values()) {
            // A card is highlighted only when the next prayer falls on the day shown; after Isha
            // the next one is tomorrow's Fajr, so no card is highlighted and the timeline gets no
            // next prayer.
            boolean nextCard = next != null && next.prayer == p && next.time.toLocalDate().equals(date);
            MaterialCardView card = cards[p.ordinal()];
            card.setStrokeColor(nextCard ? gold : border);
            // One or two density-independent pixels converted to pixels and truncated; at density
            // 2.75 that is 2 px for plain cards and 5 px for the next one.
            card.setStrokeWidth((int) ((nextCard ? 2 : 1) * getResources().getDisplayMetrics().density));
            card.setCardBackgroundColor(ContextCompat.getColor(this,
                    nextCard ? R.color.gold_4 : R.color.surface));
        }

        ZonedDateTime nowOnLine = service.local(city, now);
        // The current-time marker is passed only for today; other days get null.
        timeline.set(day, isToday ? nowOnLine : null,
                next != null && next.time.toLocalDate().equals(date) ? next.prayer : null);
    }

    private void chooseCity() {
        // Copied so the shared city list is sorted without being changed.
        final List<City> all = new ArrayList<>(MoroccanCities.ALL);
        Collator col = Collator.getInstance(getResources().getConfiguration().getLocales().get(0));
        // Moroccan cities come first, then each group in the display locale's collation order of
        // the shown names.
        all.sort((a, b) -> a.isMorocco() != b.isMorocco() ? (a.isMorocco() ? -1 : 1)
                : col.compare(Adan.cityName(this, a), Adan.cityName(this, b)));
        String[] names = new String[all.size()];
        // Stays 0, the first city, if the current city's id is not found.
        int pick = 0;
        for (int i = 0; i < names.length; i++) {
            City c = all.get(i);
            names[i] = arabic ? c.nameAr : c.name + " — " + c.nameAr;
            if (c.id.equals(city.id)) pick = i;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.adan_city)
                .setSingleChoiceItems(names, pick, (d, w) -> {
                    d.dismiss();
                    // The dialog closes, then the new city is saved and every city-dependent part
                    // is redone: the schedule, the Qibla, the day (reset to the new city's today)
                    // and the state line.
                    city = all.get(w);
                    prefs.setCity(city.id);
                    AdhanScheduler.schedule(this);
                    showQibla();
                    showDate(service.today(city, System.currentTimeMillis()));
                    refreshState();
                })
                .show();
    }

    /**
     * Each control writes its setting to prefs at once; those that change when an adhan rings also
     * call the scheduler and refreshState.
     */
    private void setupSettings() {
        onSwitch = findViewById(R.id.ad_on);
        // Set before the listener is attached, so loading the saved value does not fire it.
        onSwitch.setChecked(prefs.on());
        onSwitch.setOnCheckedChangeListener((b, on) -> {
            prefs.setOn(on);
            // Permissions are only asked for when turning on, not when turning off.
            if (on) askPermissions();
            AdhanScheduler.schedule(this);
            refreshState();
        });

        ChipGroup group = findViewById(R.id.ad_prayers);
        Set<Prayer> chosen = prefs.prayers();
        for (Prayer p : Prayer.WITH_ADHAN) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_filter, group, false);
            chip.setText(Adan.prayerName(this, p));
            chip.setChecked(chosen.contains(p));
            chip.setOnCheckedChangeListener((b, c) -> {
                // The stored set is read fresh and written back, adding or removing just this
                // chip's prayer, so the chips never have to share a set of their own.
                Set<Prayer> now = prefs.prayers();
                if (c) now.add(p); else now.remove(p);
                prefs.setPrayers(now);
                AdhanScheduler.schedule(this);
                refreshState();
            });
            group.addView(chip);
        }

        Slider volume = findViewById(R.id.ad_volume);
        // The stored volume is rounded to a multiple of 5 before being shown; 73 becomes 14.6,
        // then 15, then 75.
        volume.setValue(Math.round(prefs.volume() / 5f) * 5);
        volume.addOnChangeListener((s, v, fromUser) -> prefs.setVolume((int) v));

        findViewById(R.id.ad_sound).setOnClickListener(v -> chooseSound(SOUND_MAIN));
        findViewById(R.id.ad_fajr_sound).setOnClickListener(v -> chooseSound(SOUND_FAJR));
        // Tests whatever main sound is saved at the time of the click, not at setup.
        findViewById(R.id.ad_test).setOnClickListener(v -> testSound(prefs.sound()));

        MaterialSwitch jumuaOn = findViewById(R.id.ad_jumua_on);
        jumuaOn.setChecked(prefs.jumuaAdhan());
        jumuaOn.setOnCheckedChangeListener((b, on) -> {
            prefs.setJumuaAdhan(on);
            AdhanScheduler.schedule(this);
            refreshState();
        });
        findViewById(R.id.ad_jumua_sound).setOnClickListener(v -> chooseSound(SOUND_JUMUA));
        findViewById(R.id.ad_jumua_test).setOnClickListener(v -> testSound(prefs.jumuaSound()));
        findViewById(R.id.ad_jumua_reminder).setOnClickListener(v -> chooseJumuaReminder());

        // The picker is limited to audio files; the chosen uri comes back through importLauncher.
        findViewById(R.id.ad_import).setOnClickListener(v ->
                importLauncher.launch(new String[]{"audio/*"}));
        deleteBtn.setOnClickListener(v -> {
            AdhanSounds.Sound s = AdhanSounds.find(this, prefs.sound());
            // Only a personal recording can be deleted; a built-in or system sound does nothing
            // here.
            if (s == null || !s.personal) return;
            new MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.adhan_confirm_delete, s.name(arabic)))
                    .setPositiveButton(R.string.delete, (d, w) -> {
                        AdhanSounds.deletePersonal(this, s.id);
                        // The deleted recording was the main sound, so the main setting always
                        // falls back to the id "adan".
                        prefs.setSound("adan");
                        // Other settings that pointed at the deleted recording fall back too.
                        if (prefs.fajrSound().equals(s.id)) prefs.setFajrSound("adan");
                        if (prefs.jumuaSound().equals(s.id)) prefs.setJumuaSound("adan");
                        refreshSounds();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        });

        refreshSounds();
    }

    /** Plays a sound once, downloading it first if needed. */
    private void testSound(final String id) {
        // A null from find is passed on; prepareThen treats it as the system sound and starts the
        // test at once.
        AdhanSounds.Sound s = AdhanSounds.find(this, id);
        prepareThen(s, () -> ContextCompat.startForegroundService(this, AdhanService.test(this, id)));
    }

    /**
     * 0 means off; any other value is shown as a number of minutes.
     */
    private String reminderLabel(int minutes) {
        return minutes == 0 ? getString(R.string.jumua_reminder_off)
                : getString(R.string.jumua_reminder_min, minutes);
    }

    private void chooseJumuaReminder() {
        String[] labels = new String[REMINDERS.length];
        int pick = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = reminderLabel(REMINDERS[i]);
            // If the saved value is not one of the choices, the dialog starts on the first one,
            // off.
            if (REMINDERS[i] == prefs.jumuaReminder()) pick = i;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.jumua_reminder)
                .setSingleChoiceItems(labels, pick, (d, w) -> {
                    d.dismiss();
                    prefs.setJumuaReminder(REMINDERS[w]);
                    // A reminder needs the notification permission.
                    if (REMINDERS[w] > 0) askPermissions();
                    AdhanScheduler.schedule(this);
                    refreshSounds();
                    refreshState();
                })
                .show();
    }

    /**
     * Relabels the three sound settings and the reminder, shows the delete button only for a
     * personal main sound, and rebuilds the credit line.
     */
    private void refreshSounds() {
        AdhanSounds.Sound main = AdhanSounds.find(this, prefs.sound());
        AdhanSounds.Sound fajr = AdhanSounds.find(this, prefs.fajrSound());
        AdhanSounds.Sound jumua = AdhanSounds.find(this, prefs.jumuaSound());
        ((TextView) findViewById(R.id.ad_sound)).setText(
                getString(R.string.adhan_sound) + " : " + soundLabel(main));
        ((TextView) findViewById(R.id.ad_fajr_sound)).setText(
                getString(R.string.adhan_fajr_sound) + " : " + soundLabel(fajr));
        ((TextView) findViewById(R.id.ad_jumua_sound)).setText(
                getString(R.string.jumua_sound) + " : " + soundLabel(jumua));
        ((TextView) findViewById(R.id.ad_jumua_reminder)).setText(
                getString(R.string.jumua_reminder) + " : " + reminderLabel(prefs.jumuaReminder()));
        deleteBtn.setVisibility(main != null && main.personal ? View.VISIBLE : View.GONE);

        // The credits of the chosen recordings, each credit only once.
        StringBuilder names = new StringBuilder();
        // Nulls and empty credits are skipped; a credit text already in the line is not added
        // again, so when the main and Fajr settings use the same recording it is credited once.
        for (AdhanSounds.Sound s : new AdhanSounds.Sound[] {main, fajr, jumua}) {
            if (s == null || s.credit.isEmpty()) continue;
            if (names.indexOf(s.credit) >= 0) continue;
            if (names.length() > 0) names.append(" · ");
            names.append(s.name(arabic)).append(" : ").append(s.credit);
        }
        credit.setText(names.length() > 0 ? getString(R.string.adhan_credit, names) : "");
    }

    private String soundLabel(AdhanSounds.Sound s) {
        // A null sound, one find did not return, is labelled as the system sound.
        if (s == null) return getString(R.string.adhan_sound_system);
        // The arrow marks a recording that is not on the phone yet and will be downloaded when
        // chosen or tested.
        return s.name(arabic) + (AdhanSounds.isReady(this, s) ? "" : " ⤓");
    }

    private void chooseSound(final int kind) {
        final List<AdhanSounds.Sound> all = AdhanSounds.all(this);
        // Reads the setting matching kind so the current choice can be checked in the list.
        String current = kind == SOUND_FAJR ? prefs.fajrSound()
                : kind == SOUND_JUMUA ? prefs.jumuaSound() : prefs.sound();
        String[] names = new String[all.size()];
        // Stays -1, no item checked, when the current id is not in the list.
        int pick = -1;
        for (int i = 0; i < names.length; i++) {
            AdhanSounds.Sound s = all.get(i);
            names[i] = (s.personal ? "★ " : "") + soundLabel(s);
            if (s.id.equals(current)) pick = i;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(kind == SOUND_FAJR ? R.string.adhan_fajr_sound
                        : kind == SOUND_JUMUA ? R.string.jumua_sound : R.string.adhan_sound)
                .setSingleChoiceItems(names, pick, (d, w) -> {
                    d.dismiss();
                    AdhanSounds.Sound s = all.get(w);
                    if (kind == SOUND_FAJR) prefs.setFajrSound(s.id);
                    else if (kind == SOUND_JUMUA) prefs.setJumuaSound(s.id);
                    else prefs.setSound(s.id);
                    refreshSounds();
                    // Choosing a sound starts its download if needed, with nothing to run
                    // afterwards.
                    prepareThen(s, null);
                })
                .show();
    }

    /**
     * Downloads the recording if it is not on the phone yet, then runs {@code then} on the main
     * thread.
     */
    private void prepareThen(final AdhanSounds.Sound s, final Runnable then) {
        // A null sound is the system one: nothing to download.
        if (s == null || AdhanSounds.isReady(this, s)) {
            // then runs synchronously here, so callers see it happen before prepareThen returns.
            if (then != null) then.run();
            return;
        }
        // The state line shows the download until refreshState below replaces it.
        state.setText(getString(R.string.adhan_downloading, s.name(arabic)));
        io.execute(() -> {
            Exception failed = null;
            try {
                AdhanSounds.download(this, s);
            } catch (Exception e) {
                failed = e;
            }
            // failed is reassigned, so it cannot be captured by the lambda; this effectively final
            // copy can.
            Exception error = failed;
            handler.post(() -> {
                // A result that arrives after the screen has begun finishing is dropped.
                if (isFinishing()) return;
                refreshSounds();
                refreshState();
                // A failed download shows the error and skips then, so a test does not play a
                // missing file.
                if (error != null) {
                    Toast.makeText(this, getString(R.string.adhan_download_error,
                            String.valueOf(error.getMessage())), Toast.LENGTH_LONG).show();
                } else if (then != null) {
                    then.run();
                }
            });
        });
    }

    private void importSound(final Uri uri) {
        io.execute(() -> {
            String id = null;
            try {
                // importSound returns the new sound's id, which then becomes the main sound on the
                // main thread.
                id = AdhanSounds.importSound(this, uri);
            } catch (Exception ignored) {
                // A failed import leaves id null and is reported below.
            }
            // Like error in prepareThen, an effectively final copy for the posted lambda.
            final String imported = id;
            handler.post(() -> {
                if (imported == null) {
                    Toast.makeText(this, R.string.adhan_import_error, Toast.LENGTH_LONG).show();
                    return;
                }
                prefs.setSound(imported);
                refreshSounds();
                Toast.makeText(this, R.string.adhan_imported, Toast.LENGTH_SHORT).show();
            });
        });
    }

    private void askPermissions() {
        // The notification permission exists as a runtime request only from Android 13, so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
        // The exact-alarm settings page exists from Android 12; the dialog explains the request
        // before sending the user there.
        if (!AdhanScheduler.canScheduleExact(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            new MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.adhan_exact_needed)
                    .setPositiveButton(R.string.ok, (d, w) -> startActivity(new Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /** Tells in words when the next adhan rings and what may keep it from ringing. */
    private void refreshState() {
        // Returns early until onCreate has found the views and loaded the city.
        if (state == null || city == null) return;
        // The returned event, or null when none, is the next adhan to announce.
        AdhanScheduler.Event next = AdhanScheduler.schedule(this);
        // The schedule call above still runs when the adhan is off; only the text changes.
        if (!prefs.on()) {
            state.setText(R.string.adhan_state_off);
            return;
        }
        String text = next == null ? getString(R.string.adhan_state_none)
                : getString(R.string.adhan_state_next,
                        Adan.prayerName(this, next.prayer, next.time.toLocalDate()),
                        Adan.hm(next.time), Adan.cityName(this, city));
        // Each missing permission adds a line, so the user sees every reason the adhan might not
        // ring as planned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            text += "\n" + getString(R.string.adhan_state_no_notif);
        }
        if (!AdhanScheduler.canScheduleExact(this)) {
            text += "\n" + getString(R.string.adhan_state_inexact);
        }
        state.setText(text);
    }

    /**
     * Posted to the main handler, so the playing banner is updated on the UI thread whichever
     * thread the service calls from.
     */
    @Override public void onAdhanState(boolean on, String line) {
        handler.post(() -> {
            playingBox.setVisibility(on ? View.VISIBLE : View.GONE);
            playingText.setText(line);
        });
    }
}

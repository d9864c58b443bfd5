/*
 * Home screen: on first launch it sets Arabic as the per-app language, then lays out the
 * collapsing hero, the next-prayer card and four section cards. Each resume re-arms the adhan and
 * dhikr reminders, refreshes the widget, clears the cached city and schedule, and starts a
 * one-second ticker on the main looper; onPause stops it. Each tick reuses the cached next prayer
 * until its time passes, updates the countdown, and rebuilds the day strip only when the day or
 * the next prayer changes. The options menu switches language or theme, opens sources, or asks the
 * launcher to pin one of the two widgets.
 */
package ma.achamel.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.AdhanScheduler;
import ma.achamel.adan.City;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.adkar.DhikrReminder;
import ma.achamel.core.QuranCorpus;
import ma.achamel.data.AppLocale;
import ma.achamel.data.Prefs;
import ma.achamel.widget.AchamelWidget;
import ma.achamel.widget.TilesWidget;

/** Home: next prayer, day strip, sections. The full schedule lives on {@link AdanActivity}. */
public class MainActivity extends AppCompatActivity {

    // language tags offered in the language menu; the first one is the default
    private static final String[] LANGS = {"ar-MA", "fr", "en"};

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. A result counts only when it is RESULT_OK and carries
     * data; its extras are copied onto the intent that opens QuranActivity.
     */
    private final ActivityResultLauncher<Intent> indexLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == RESULT_OK && r.getData() != null) {
                    startActivity(new Intent(this, QuranActivity.class).putExtras(r.getData()));
                }
            });

    /**
     * Bound to the main looper, so the ticker runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms after each run; the chain ends only when onPause removes the
     * pending callback.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateNextPrayer();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * These four fields are cleared in onResume and filled lazily by updateNextPrayer; a null
     * shownDay forces a strip rebuild on the first tick.
     */
    private LocalDate shownDay;      // day whose strip is currently rendered
    private Prayer shownNext;        // prayer the strip highlights (changes on prayer time, not midnight)
    private City nextCity;           // cached; reset on resume
    private PrayerService.Next next; // cached until passed

    private Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);

        // per-app language: Arabic by default on first launch
        if (!prefs.localeInitialized()) {
            // The flag is set first so the Arabic default is applied at most once; later launches
            // take the else branch, which saves only an already-set per-app locale.
            prefs.setLocaleInitialized();
            // An existing per-app locale is kept; Arabic (LANGS[0]) is applied only when none is
            // set.
            if (AppCompatDelegate.getApplicationLocales().isEmpty())
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(LANGS[0]));
            // Saves whatever locale is active after the check, whether it was the preset one or
            // the Arabic default.
            AppLocale.save(this, AppCompatDelegate.getApplicationLocales().toLanguageTags());
        } else if (!AppCompatDelegate.getApplicationLocales().isEmpty())
            AppLocale.save(this, AppCompatDelegate.getApplicationLocales().toLanguageTags());

        setContentView(R.layout.activity_main);

        // debuggable builds: render a widget preview when the intent asks for it
        widgetPreview(getIntent());

        MaterialToolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        // The title is hidden because the hero and the compact toolbar title show it instead.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        Ornaments.veil(findViewById(R.id.hero_bg), 0);

        // hero ↔ compact toolbar crossfade as the hero collapses
        final View heroContent = findViewById(R.id.hero_content);
        TextView compactTitle = findViewById(R.id.toolbar_title);
        ((TextView) findViewById(R.id.hero_bismillah)).setText(QuranCorpus.BASMALA);
        Ornaments.goldText(findViewById(R.id.hero_title));
        Ornaments.goldText(compactTitle);
        ((AppBarLayout) findViewById(R.id.app_bar)).addOnOffsetChangedListener(
                (bar, verticalOffset) -> {
                    // Math.max(1, …) avoids dividing by zero when the bar cannot scroll. With
                    // range 300 and offset -150: p = 0.5, hero alpha = 1 - 0.8 = 0.2, and title
                    // alpha = max(0, -0.2/0.3) = 0.
                    float range = Math.max(1, bar.getTotalScrollRange());
                    float p = -verticalOffset / range;                  // 0 open → 1 collapsed
                    // The hero reaches alpha 0 at p = 0.625, before the bar is fully collapsed.
                    heroContent.setAlpha(1f - Math.min(1f, p * 1.6f)); // faded out before fully collapsed
                    // The title fades in linearly from p = 0.7 (alpha 0) to p = 1 (alpha 1).
                    compactTitle.setAlpha(Math.max(0f, (p - 0.7f) / 0.3f)); // shown near the end
                });

        Ornaments.veil(findViewById(R.id.home_next), 22f);

        // edge-to-edge: scroll content clears the system bars
        View homeScroll = findViewById(R.id.home_scroll);
        // The original bottom padding is captured once, so repeated inset passes add the bar
        // height to it instead of stacking on top of earlier results.
        int scrollBottomPad = homeScroll.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(homeScroll, (v, insets) -> {
            int nav = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), scrollBottomPad + nav);
            return insets;
        });

        findViewById(R.id.home_next).setOnClickListener(v -> startActivity(new Intent(this, AdanActivity.class)));
        findViewById(R.id.home_sources).setOnClickListener(v ->
                startActivity(new Intent(this, SourcesActivity.class)));

        // The last argument is false for all four cards, so none of the titles is dimmed.
        section(R.id.card_quran, R.drawable.section_quran, R.string.home_quran, R.string.home_quran_sub, false)
                .setOnClickListener(v -> startActivity(new Intent(this, QuranActivity.class)));
        section(R.id.card_adan, R.drawable.section_adan, R.string.section_adan, R.string.section_adan_sub, false)
                .setOnClickListener(v -> startActivity(new Intent(this, AdanActivity.class)));
        section(R.id.card_adkar, R.drawable.section_adkar, R.string.section_adkar, R.string.section_adkar_sub, false)
                .setOnClickListener(v -> startActivity(new Intent(this, AdkarActivity.class)));
        section(R.id.card_hadith, R.drawable.section_hadith, R.string.section_hadith, R.string.section_hadith_sub, false)
                .setOnClickListener(v -> startActivity(new Intent(this, HadithActivity.class)));
    }

    /**
     * Debuggable builds only: an intent with the boolean extra {@code widgetPreview} renders
     * a widget preview on a background thread; the extra {@code tiles} selects the Tiles
     * widget instead of the standard one.
     */
    private void widgetPreview(Intent intent) {
        // Reads the FLAG_DEBUGGABLE bit of the application flags; release builds ignore the
        // preview extras.
        boolean debug = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug && intent != null && intent.getBooleanExtra("widgetPreview", false)) {
            // Rendering runs off the UI thread and is given the application context, not the
            // activity.
            new Thread(() -> {
                if (intent.getBooleanExtra("tiles", false))
                    TilesWidget.preview(getApplicationContext(), intent);
                else
                    AchamelWidget.preview(getApplicationContext(), intent);
            }).start();
        }
    }

    /**
     * Intents sent to an already-running instance arrive here rather than in onCreate, so the
     * preview check is repeated for them.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        widgetPreview(intent);
    }

    /** Fills one home section card; comingSoon dims the title. */
    private View section(int cardId, int iconRes, int titleRes, int subRes, boolean comingSoon) {
        // Child views are looked up inside the card, so each card layout must contain sec_icon,
        // sec_title and sec_sub.
        View card = findViewById(cardId);
        ((ImageView) card.findViewById(R.id.sec_icon)).setImageResource(iconRes);
        ((TextView) card.findViewById(R.id.sec_title)).setText(titleRes);
        ((TextView) card.findViewById(R.id.sec_sub)).setText(subRes);
        if (comingSoon) {
            card.findViewById(R.id.sec_title).setAlpha(0.6f);
        }
        return card;
    }

    @Override protected void onResume() {
        super.onResume();
        // re-arm the adhan and dhikr reminders
        AdhanScheduler.schedule(this);
        DhikrReminder.schedule(this);
        // and refresh the widget
        AchamelWidget.updateAll(this);
        // Clearing these makes the next tick re-read the city and recompute the schedule, so
        // changes made on other screens show up.
        nextCity = null; next = null; shownDay = null; // re-read city + schedule on return
        // Posted rather than called, so the first tick runs on a later pass of the main loop;
        // onPause removes it, so only one chain runs at a time.
        handler.post(ticker);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    /** Tick body: countdown to the next prayer, plus the day strip when the day or next prayer changed. */
    private void updateNextPrayer() {
        long now = System.currentTimeMillis();
        PrayerService svc = Adan.service();
        // The city is read once per resume and reused by every later tick.
        if (nextCity == null) nextCity = new AdanPrefs(this).city();
        // The cached next prayer is kept until its time is reached, so svc.next runs about once
        // per prayer rather than once per second.
        if (next == null || now >= next.time.toInstant().toEpochMilli())
            next = svc.next(nextCity, now);
        // On null the labels keep their previous text; the ticker keeps running, and since next
        // stays null the next tick asks again.
        if (next == null) return;           // no next prayer available

        // The strip's day is the next prayer's date, so once the day's last prayer passes the
        // strip shows the following day.
        LocalDate day = next.time.toLocalDate();
        // strip follows the day; the highlight follows the next prayer
        if (!day.equals(shownDay) || next.prayer != shownNext) {
            // buildDay records shownDay and shownNext, so this block runs again only when one of
            // them changes.
            buildDay(svc.day(nextCity, day), day);
            // The heading date comes from svc.today for the current instant, not from day, so it
            // can differ from the date of the strip.
            LocalDate hijriDay = svc.today(nextCity, now);
            // the heading date is formatted in the app's current locale
            Locale loc = getResources().getConfiguration().getLocales().get(0);
            ((TextView) findViewById(R.id.hero_dates)).setText(
                    Adan.hijri(hijriDay) + "  ·  "
                            + hijriDay.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", loc)));
        }
        ((TextView) findViewById(R.id.hn_label))
                .setText(getString(R.string.home_next_label, Adan.cityName(this, nextCity)));
        // The prayer name is looked up with the prayer's date as well as the prayer itself.
        String pName = Adan.prayerName(this, next.prayer, next.time.toLocalDate());
        SpannableString line = new SpannableString(pName + "  " + Adan.hm(next.time)); // "العصر  16:06"
        // Both spans start after the name and its two-space separator, so they cover only the
        // time; with a five-character name they run from index 7 to the end.
        line.setSpan(new TypefaceSpan("sans-serif"), pName.length() + 2, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new RelativeSizeSpan(0.85f), pName.length() + 2, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.hn_prayer)).setText(line);
        // Clamped at zero in case the prayer time has just passed. Locale.ROOT keeps ASCII digits
        // whatever the app language is; 3725 s formats as 01:02:05.
        long secs = Math.max(0, (next.time.toInstant().toEpochMilli() - now) / 1000);
        ((TextView) findViewById(R.id.hn_countdown)).setText(
                String.format(Locale.ROOT, "%02d:%02d:%02d", secs / 3600, (secs % 3600) / 60, secs % 60));
    }

    /** Draws the prayer pills for one day; the next prayer (today only) is a gold pill,
     *  prayers already past are dimmed. */
    private void buildDay(PrayerService.Day d, LocalDate day) {
        shownDay = day;
        // Records what is being rendered so updateNextPrayer can tell when a rebuild is needed.
        shownNext = next.prayer;
        LinearLayout strip = findViewById(R.id.hn_day);
        // Old pills are removed first; without this, each rebuild would append another row of
        // pills.
        strip.removeAllViews();
        boolean today = next.time.toLocalDate().equals(day);
        int nextColor = ContextCompat.getColor(this, R.color.gold_ink);
        int label = ContextCompat.getColor(this, R.color.on_bar);
        int dim   = ContextCompat.getColor(this, R.color.on_bar_muted);
        float dp = getResources().getDisplayMetrics().density;
        // One pill per prayer in Prayer.WITH_ADHAN, in that order.
        for (Prayer pr : Prayer.WITH_ADHAN) {
            // A pill is gold only when it is the next prayer and the strip shows that prayer's
            // date.
            boolean isNext = today && pr == next.prayer;
            // Compares the prayer's UTC epoch millis with the current time.
            boolean past = d.utc(pr) < System.currentTimeMillis();
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText(Adan.prayerName(this, pr, d.date) + "\n" + Adan.hm(d.get(pr)));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            tv.setLineSpacing(0f, 1.2f);
            tv.setTextColor(isNext ? nextColor : past ? dim : label);
            tv.setAlpha(past ? 0.75f : 1f);
            tv.setTypeface(isNext ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tv.setBackgroundResource(isNext ? R.drawable.pill_gold : R.drawable.pill_on_emerald);
            tv.setPadding(0, (int) (6 * dp), 0, (int) (6 * dp));
            // Zero width with weight 1 makes every pill take an equal share of the strip.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins((int) (2 * dp), 0, (int) (2 * dp), 0);
            strip.addView(tv, lp);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_language) { chooseLanguage(); return true; }
        if (item.getItemId() == R.id.action_theme) { chooseTheme(); return true; }
        if (item.getItemId() == R.id.action_sources) {
            startActivity(new Intent(this, SourcesActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_widget
                || item.getItemId() == R.id.action_widget_tiles) {
            AppWidgetManager mgr =
                    AppWidgetManager.getInstance(this);
            Class<?> provider = item.getItemId() == R.id.action_widget_tiles
                    ? TilesWidget.class
                    : AchamelWidget.class;
            // Pinning needs API 26 or later and a launcher that supports it; otherwise a toast
            // tells the user to add the widget manually.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && mgr.isRequestPinAppWidgetSupported()) {
                // Passes null for both the extras and the success callback, so the pinned widget's
                // result is not reported back to this screen.
                mgr.requestPinAppWidget(new ComponentName(this, provider), null, null);
            } else {
                Toast.makeText(this, R.string.widget_manual, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void chooseTheme() {
        int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_YES};
        String[] names = {getString(R.string.theme_system), getString(R.string.theme_light), getString(R.string.theme_dark)};
        // If the saved mode matches none of the three modes, the first entry (follow system) is
        // checked.
        int checked = 0; int saved = prefs.nightMode();
        for (int i = 0; i < modes.length; i++) if (modes[i] == saved) checked = i;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.menu_theme)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    d.dismiss();
                    // The mode is saved before it is applied, and the widget is then redrawn so it
                    // matches the new theme.
                    prefs.setNightMode(modes[which]);
                    AppCompatDelegate.setDefaultNightMode(modes[which]);
                    AchamelWidget.updateAll(this); // refresh the widget
                })
                .show();
    }

    private void chooseLanguage() {
        String[] names = {getString(R.string.lang_ar), getString(R.string.lang_fr), getString(R.string.lang_en)};
        // The current language code, for example "ar", matches "ar-MA" through startsWith; if none
        // matches, the first entry stays checked.
        String current = getResources().getConfiguration().getLocales().get(0).getLanguage();
        int checked = 0;
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i].startsWith(current)) { checked = i; }
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.menu_language)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    d.dismiss();
                    // persist the choice, then apply it
                    AppLocale.save(this, LANGS[which]);
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(LANGS[which]));
                    AchamelWidget.updateAll(this); // refresh the widget
                })
                .show();
    }
}

/*
 * Tests the home screen under Robolectric: the launcher entry, the next prayer with its countdown
 * and day strip, navigation to the section screens, language and theme choice, widget pinning and
 * preview, and arming the adhan alarm. Expected prayer times come from Adan.service() with the
 * city stored in AdanPrefs, computed at nearly the same moment as the screen. Language tests stand
 * in for the system's part through systemAppliesAppLocale(), which turns the stored per-app locale
 * into qualifiers and recreates the activity. Before each test, @Before marks AppCompat's locale
 * move as already done so that it cannot overwrite the locale.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.LocaleManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.LinearGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppLocalesMetadataHolderService;
import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import ma.achamel.AchamelApp;
import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.MoroccanCities;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.data.AppLocale;
import ma.achamel.data.Prefs;
import ma.achamel.widget.AchamelWidget;
import ma.achamel.widget.TilesWidget;

/** The home screen's jobs (issue 6) and the start from the launcher (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppCompat's one-time move of the locales it stored below API 33 to the system runs on a thread
     * at the first activity and, finding no delegate yet, may write an empty list over the tests'
     * per-app locale. Marked done, as after that move.
     */
    @Before
    public void localesMoved() {
        // Runs before every test, so each one starts with the move already marked.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, AppLocalesMetadataHolderService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Test
    public void launcherShowsNextPrayerOfCasablancaWithRunningCountdown() throws Exception {
        // The launcher activity is resolved from the manifest, so the test covers the real
        // launcher entry instead of naming a class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity a = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        // Casablanca is the default city, and the expected next prayer is computed for the current
        // time.
        City casa = MoroccanCities.findOrDefault("casablanca");
        PrayerService.Next next = Adan.service().next(casa, System.currentTimeMillis());
        assertTrue(text(a, R.id.hn_label).contains("Casablanca"));
        assertEquals(Adan.prayerName(a, next.prayer, next.time.toLocalDate()) + "  " + Adan.hm(next.time),
                text(a, R.id.hn_prayer));
        String countdown = text(a, R.id.hn_countdown);
        // Seconds left until the prayer, compared with the countdown parsed as H:M:S, with 2 s of
        // tolerance for the time between drawing and reading.
        long left = (next.time.toInstant().toEpochMilli() - System.currentTimeMillis()) / 1000;
        String[] hms = countdown.split(":");
        assertEquals(left, Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]), 2);
        // One real second plus one second of looper time lets the ticking countdown change.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(countdown, text(a, R.id.hn_countdown));

        LinearLayout strip = a.findViewById(R.id.hn_day);
        // The strip has one pill per prayer in Prayer.WITH_ADHAN, each starting with the prayer
        // name and a newline.
        assertEquals(5, strip.getChildCount());
        for (int i = 0; i < 5; i++)
            assertTrue(((TextView) strip.getChildAt(i)).getText().toString()
                    .startsWith(Adan.prayerName(a, Prayer.WITH_ADHAN[i], next.time.toLocalDate()) + "\n"));
    }

    @Test
    public void stripFollowsNextPrayerDayAndCityChangeShowsOnReturn() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        long now = System.currentTimeMillis();
        City casa = new AdanPrefs(app).city();
        PrayerService.Next next = Adan.service().next(casa, now);
        // the strip is the day of the next prayer: tomorrow once today's Isha has passed
        PrayerService.Day day = Adan.service().day(casa, next.time.toLocalDate());
        LinearLayout strip = a.findViewById(R.id.hn_day);
        for (int i = 0; i < 5; i++) {
            Prayer p = Prayer.WITH_ADHAN[i];
            TextView pill = (TextView) strip.getChildAt(i);
            assertTrue(pill.getText().toString().endsWith("\n" + Adan.hm(day.get(p))));
            // The next prayer is drawn in gold. Other past prayers are muted at 0.75 alpha; the
            // rest use on_bar at full alpha.
            boolean past = day.utc(p) < now;
            assertEquals(ContextCompat.getColor(a, p == next.prayer ? R.color.gold_ink
                    : past ? R.color.on_bar_muted : R.color.on_bar), pill.getCurrentTextColor());
            assertEquals(past ? 0.75f : 1f, pill.getAlpha(), 0f);
        }
        String dates = text(a, R.id.hero_dates);
        // The dates line is the Hijri date, ending in "هـ", then " · " and the Gregorian date, and
        // it starts with the Hijri date for today in that city.
        assertTrue(dates, dates.matches("\\d{1,2} \\D+ \\d{4} هـ  ·  \\S+ \\d{1,2} \\S+ \\d{4}"));
        assertTrue(dates.startsWith(Adan.hijri(Adan.service().today(casa, now))));
        // gold heading and veiled card (Ornaments)
        assertTrue(((TextView) a.findViewById(R.id.hero_title)).getPaint().getShader() instanceof LinearGradient);
        Drawable bg = a.findViewById(R.id.home_next).getBackground();
        // The background may be a LayerDrawable, whose layer 1 is the card shape, with a 22 dp
        // corner radius.
        if (bg instanceof LayerDrawable) bg = ((LayerDrawable) bg).getDrawable(1);
        assertEquals(22 * a.getResources().getDisplayMetrics().density, ((GradientDrawable) bg).getCornerRadius(), 0.01f);

        // Only the stored city changes; the pause and resume make the screen read it again.
        new AdanPrefs(app).setCity("rabat");
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(a, R.id.hn_label).contains("Rabat"));
    }

    @Test
    public void sectionsAndSourcesOpenTheirScreens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Views and screens are paired by position, and each click is checked through the next
        // activity started on the application shadow.
        int[] views = {R.id.card_quran, R.id.card_adan, R.id.card_adkar, R.id.card_hadith, R.id.home_next, R.id.home_sources};
        Class<?>[] screens = {QuranActivity.class, AdanActivity.class, AdkarActivity.class, HadithActivity.class,
                AdanActivity.class, SourcesActivity.class};
        for (int i = 0; i < views.length; i++) {
            a.findViewById(views[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(a).clickMenuItem(R.id.action_sources);
        assertEquals(SourcesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageIsArabicFirstThenPickedSavedAppliedAndKept() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A first launch stores Arabic-Morocco as the app language.
        assertEquals("ar-MA", AppLocale.tag(app));
        systemAppliesAppLocale(c);
        assertEquals("القرآن الكريم", text(c.get().findViewById(R.id.card_quran), R.id.sec_title));
        assertTrue(text(c.get(), R.id.hn_label).contains("الدار البيضاء"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, c.get().getWindow().getDecorView().getLayoutDirection());

        // Row 1 of the language dialog picks French, which becomes LTR once applied.
        pick(c.get(), R.id.action_language, 1);
        assertEquals("fr", AppLocale.tag(app));
        systemAppliesAppLocale(c);
        assertEquals("Le Coran", text(c.get().findViewById(R.id.card_quran), R.id.sec_title));
        assertEquals(View.LAYOUT_DIRECTION_LTR, c.get().getWindow().getDecorView().getLayoutDirection());

        // restart: the first-launch default does not come back
        c.pause().stop().destroy();
        // A new activity after the old one is destroyed keeps French in both the stored tag and
        // AppCompat's locales.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("fr", AppLocale.tag(app));
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void firstLaunchKeepsALanguageSetInTheSystem() {
        // A per-app language already set in the system before the first launch is kept instead of
        // the Arabic default.
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("en"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("en", AppLocale.tag(app));
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void themeIsSavedAppliedAndReappliedAtNextStart() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 2 of the theme dialog is night mode, which is saved in Prefs and applied at once.
        pick(a, R.id.action_theme, 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, new Prefs(app).nightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // a new process starts with the library default; the app restores the saved mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ((AchamelApp) app).onCreate();
        // AchamelApp.onCreate restores the saved mode over the library default.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void addWidgetPinsWhenSupportedElseExplains() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        // With pinning supported, the tiles item pins a TilesWidget and nothing else. Without it,
        // the standard item shows the widget_manual toast.
        shadowOf(m).setRequestPinAppWidgetSupported(true);
        shadowOf(a).clickMenuItem(R.id.action_widget_tiles);
        assertEquals(1, m.getAppWidgetIds(new ComponentName(app, TilesWidget.class)).length);
        assertEquals(0, m.getAppWidgetIds(new ComponentName(app, AchamelWidget.class)).length);
        shadowOf(m).setRequestPinAppWidgetSupported(false);
        shadowOf(a).clickMenuItem(R.id.action_widget);
        assertEquals(a.getString(R.string.widget_manual), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetPreviewRendersPngOnlyInDebuggableBuilds() throws Exception {
        File dir = app.getExternalFilesDir(null);
        // The first preview runs without the debuggable flag and must leave no file for width 200.
        Robolectric.buildActivity(MainActivity.class, preview(200)).setup();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // With the flag set, the preview is written as a PNG named after width, height and night
        // mode. The later plain preview intent writes the standard widget at 340x160.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, preview(201)).setup();
        c.newIntent(new Intent().putExtra("widgetPreview", true));
        File tiles = new File(dir, "widget_tiles_201x300_night.png"), standard = new File(dir, "widget_340x160.png");
        // The PNGs are written off the main thread, so the test waits up to about 10 s for both
        // files to be non-empty.
        for (int i = 0; i < 200 && !(tiles.length() > 0 && standard.length() > 0); i++) Thread.sleep(50);
        assertTrue(tiles.length() > 0);
        assertTrue(standard.length() > 0);
        assertFalse(new File(dir, "widget_tiles_200x300_night.png").exists());
    }

    @Test
    public void resumeArmsTheAdhanAlarm() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // No alarm is set while the adhan is off. After it is switched on, a resume arms it for
        // the next prayer after now plus one second.
        assertNull(am.peekNextScheduledAlarm());
        new AdanPrefs(app).setOn(true);
        c.pause().resume();
        long next = Adan.service().next(new AdanPrefs(app).city(), System.currentTimeMillis() + 1000)
                .time.toInstant().toEpochMilli();
        assertEquals(next, am.peekNextScheduledAlarm().triggerAtTime);
    }

    private static Intent preview(int w) {
        // Preview extras: the tiles variant, 300 high, night mode 1, in French, with the width as
        // given.
        return new Intent().putExtra("widgetPreview", true).putExtra("tiles", true)
                .putExtra("w", w).putExtra("h", 300).putExtra("night", 1).putExtra("lang", "fr");
    }

    /** Picks row {@code which} of the single-choice dialog that menu item opens. */
    private static void pick(Activity a, int menuItem, int which) {
        shadowOf(a).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // which serves as both the row position and its id.
        list.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's part on API 33+, which Robolectric's LocaleManager does not play: the per-app
     * locale it holds becomes the configuration, and the activity is recreated.
     */
    private void systemAppliesAppLocale(ActivityController<MainActivity> c) {
        // Only the first per-app locale is applied, as a qualifier of the form "+lang" or
        // "+lang-rCOUNTRY": ar-MA gives "+ar-rMA", and fr gives "+fr".
        Locale l = app.getSystemService(LocaleManager.class).getApplicationLocales().get(0);
        RuntimeEnvironment.setQualifiers("+" + l.getLanguage() + (l.getCountry().isEmpty() ? "" : "-r" + l.getCountry()));
        // Recreating the activity makes it inflate again under the new qualifiers, and the idle
        // runs what the recreation posted.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}

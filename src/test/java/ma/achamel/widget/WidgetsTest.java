/*
 * Tests both home-screen widgets under Robolectric: a widget id is bound to a provider with one
 * chosen size, AchamelWidget.updateAll redraws, and the test polls until the shadow manager holds
 * a view for each id. place must run before updateAll, so every id already has its provider and
 * size when the redraw happens. Expected text is computed independently from PrayerService for the
 * saved city and compared with what each view shows. Clicks are checked by the activity they
 * start.
 */
package ma.achamel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.MoroccanCities;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.ui.AdanActivity;
import ma.achamel.ui.MainActivity;
import ma.achamel.ui.QuranActivity;

/** Both home-screen widgets, placed at each size class and drawn through the app's update broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(mgr);
    /**
     * Expected prayer names and strings are resolved against this context rather than app, the
     * same way the widget text is compared.
     */
    private final Context c = AchamelWidget.themed(app);

    /**
     * Binds the id to the given provider and records exactly one size, w by h, as its options; the
     * layout chosen for that id depends on this size.
     */
    private void place(Class<?> provider, int id, float w, float h) {
        // Robolectric hands an explicit broadcast to every receiver whose filter has its action;
        // a phone delivers it to the named provider only, so the other provider is taken out.
        for (ShadowApplication.Wrapper r : new ArrayList<>(shadowOf(app).getRegisteredReceivers()))
            if (r.broadcastReceiver instanceof AppWidgetProvider && !provider.isInstance(r.broadcastReceiver))
                app.unregisterReceiver(r.broadcastReceiver);
        widgets.bindAppWidgetId(id, new ComponentName(app, provider));
        Bundle o = new Bundle();
        // A one-entry size list, so the provider has no other size to choose from.
        o.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(List.of(new SizeF(w, h))));
        mgr.updateAppWidgetOptions(id, o);
    }

    /**
     * Polls at most 200 times, idling the main looper and sleeping 50 ms each round, about ten
     * seconds in all. The final assert makes a timeout fail the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
    /**
     * Per-prayer view ids are looked up by name because they are built from the prayer's ordinal,
     * for example w_p0_time for the first prayer.
     */
    private int id(String name) { return app.getResources().getIdentifier(name, "id", app.getPackageName()); }

    /**
     * Idling after the click lets the click's intent be delivered before the started activity is
     * read. A click that starts nothing leaves the intent null, and the test then fails.
     */
    private void clickOpens(View v, int id, Class<?> activity) {
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), i.getComponent().getClassName());
    }

    @Test public void eachSizeClassGetsItsLayoutAndContent() throws Exception {
        // Each row holds width, height and the layout expected for that size. Widget ids follow
        // row order starting at 1, so id 5 is the medium layout and id 7 is the full layout.
        int[][] kinds = {{200, 120, R.layout.widget_small}, {200, 220, R.layout.widget_ring},
                {200, 300, R.layout.widget_list}, {320, 100, R.layout.widget_band},
                {320, 220, R.layout.widget_medium}, {320, 300, R.layout.widget_large},
                {320, 400, R.layout.widget_full}};
        for (int k = 0; k < kinds.length; k++) place(AchamelWidget.class, k + 1, kinds[k][0], kinds[k][1]);
        // The reading is saved before updateAll, so the full layout's reading card shows page 5
        // and the title "Al-Baqara".
        AchamelWidget.saveReading(app, "Al-Baqara", "Hizb 1", 5);
        AchamelWidget.updateAll(app);
        waitFor(() -> { for (int k = 1; k <= 7; k++) if (widgets.getViewFor(k) == null) return false; return true; });
        City city = new AdanPrefs(app).city();
        PrayerService s = Adan.service();
        long now = System.currentTimeMillis();
        PrayerService.Next next = s.next(city, now);
        // Prayer times come from the next prayer's date, which is tomorrow once today's last
        // prayer has passed. The hijri date is still taken from today.
        LocalDate today = s.today(city, now), day = next.time.toLocalDate();
        PrayerService.Day times = s.day(city, day);
        for (int k = 0; k < kinds.length; k++) {
            View v = widgets.getViewFor(k + 1);
            int layout = kinds[k][2];
            assertEquals(layout, v.getSourceLayoutResId());
            assertTrue(text(v, R.id.w_next).startsWith(Adan.prayerName(c, next.prayer, day)));
            assertTrue(((Chronometer) v.findViewById(R.id.w_countdown)).isCountDown());
            // The small and ring layouts have no per-prayer time rows.
            if (layout != R.layout.widget_small && layout != R.layout.widget_ring)
                for (Prayer p : Prayer.values())
                    assertEquals(Adan.hm(times.get(p)), text(v, id("w_p" + p.ordinal() + "_time")));
            if (layout == R.layout.widget_medium) assertEquals(Adan.hijri(today), text(v, R.id.w_hijri));
            // The ring layout shows only the start of the hijri date, so this is a prefix check.
            if (layout == R.layout.widget_ring) assertTrue(Adan.hijri(today).startsWith(text(v, R.id.w_hijri)));
            if (layout == R.layout.widget_large || layout == R.layout.widget_full) {
                assertNotNull(((ImageView) v.findViewById(R.id.w_header_img)).getDrawable());
                assertNotNull(((ImageView) v.findViewById(R.id.w_timeline)).getDrawable());
                clickOpens(v, R.id.w_header, MainActivity.class);
            }
            clickOpens(v, R.id.w_root, AdanActivity.class);
        }
        View full = widgets.getViewFor(7);
        assertEquals("5", text(full, R.id.w_reading_page));
        assertEquals("Al-Baqara", text(full, R.id.w_reading_title));
        full.findViewById(R.id.w_reading).performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(QuranActivity.class.getName(), reader.getComponent().getClassName());
        // A result of 0, the default, would mean the page extra was missing.
        assertEquals(5, reader.getIntExtra("page", 0));

        // The refresh button's broadcast redraws with the new city.
        City rabat = MoroccanCities.findOrDefault("rabat");
        new AdanPrefs(app).setCity(rabat.id);
        full.findViewById(R.id.w_refresh).performClick();
        // The medium widget, id 5, is redrawn by the broadcast; its next-prayer line ends with the
        // city name, which now must be Rabat's.
        waitFor(() -> text(widgets.getViewFor(5), R.id.w_next).endsWith(Adan.cityName(c, rabat)));
    }

    @Test public void tilesMarkTheNextAndDimThePast() throws Exception {
        // A single square size, which must select the tiles layout.
        place(TilesWidget.class, 9, 340, 340);
        AchamelWidget.updateAll(app);
        waitFor(() -> widgets.getViewFor(9) != null);
        View v = widgets.getViewFor(9);
        assertEquals(R.layout.widget_tiles, v.getSourceLayoutResId());

        City city = new AdanPrefs(app).city();
        PrayerService s = Adan.service();
        long now = System.currentTimeMillis();
        PrayerService.Next next = s.next(city, now);
        LocalDate day = next.time.toLocalDate();
        PrayerService.Day times = s.day(city, day);
        assertEquals(c.getString(R.string.adan_next, Adan.prayerName(c, next.prayer, day), Adan.hm(next.time)),
                text(v, R.id.t_next));
        assertTrue(((Chronometer) v.findViewById(R.id.t_countdown)).isCountDown());
        boolean night = AchamelWidget.isNight(c);
        for (Prayer p : Prayer.values()) {
            View tile = v.findViewById(id("t_p" + p.ordinal()));
            assertEquals(Adan.hm(times.get(p)), text(v, id("t_p" + p.ordinal() + "_time")));
            assertNotNull(((ImageView) v.findViewById(id("t_p" + p.ordinal() + "_name"))).getDrawable());
            // A tile is past only if it is not the next prayer, its UTC time is before now, and
            // the shown day is today. After the night's last prayer, the next prayer falls on
            // tomorrow, so no tile is dimmed.
            boolean past = p != next.prayer && times.utc(p) < now && day.equals(s.today(city, now));
            assertEquals(past ? 0.55f : 1f, tile.getAlpha(), 0.001f);
            // The background is chosen from two choices: the day or night variant, following
            // isNight, and the next-prayer or ordinary variant.
            int bg = p == next.prayer ? (night ? R.drawable.widget_tile_next : R.drawable.widget_tile_next_day)
                    : (night ? R.drawable.widget_tile : R.drawable.widget_tile_day);
            assertEquals(bg, shadowOf(tile.getBackground()).getCreatedFromResId());
        }
        clickOpens(v, R.id.t_root, AdanActivity.class);
    }
}

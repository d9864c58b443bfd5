/*
 * Builds the prayer-times home-screen widget as RemoteViews. onUpdate moves the work to a
 * background thread through goAsync and builds one view set per widget id from that widget's size
 * options. For each size, build asks the prayer service for the chosen city's next prayer and its
 * day. It then fills a banner with a system-driven countdown and one tile per Prayer value,
 * highlighting the next prayer and dimming past ones. preview renders the same views off-screen
 * into a PNG for a requested size, night mode and language.
 */
package ma.achamel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.SystemClock;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.ui.AdanActivity;

/**
 * Widget en tuiles : les prières de l'horaire et le lever du soleil, la prochaine prière mise en
 * avant avec un décompte, les prières passées atténuées. Adaptatif à la taille
 * ({@link RemoteViews} multi-tailles sur Android 12+) et au thème jour/nuit.
 */
public class TilesWidget extends AppWidgetProvider {

    // Une tuile par prière, dans l'ordre de Prayer.
    private static final int[] TILE = {R.id.t_p0, R.id.t_p1, R.id.t_p2, R.id.t_p3, R.id.t_p4, R.id.t_p5};
    /**
     * All id arrays are indexed by Prayer.ordinal(). Each must list its views in Prayer
     * declaration order and hold at least as many entries as Prayer has values, or build throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TILE_ICON = {R.id.t_p0_icon, R.id.t_p1_icon, R.id.t_p2_icon, R.id.t_p3_icon, R.id.t_p4_icon, R.id.t_p5_icon};
    private static final int[] TILE_NAME = {R.id.t_p0_name, R.id.t_p1_name, R.id.t_p2_name, R.id.t_p3_name, R.id.t_p4_name, R.id.t_p5_name};
    private static final int[] TILE_ALT = {R.id.t_p0_alt, R.id.t_p1_alt, R.id.t_p2_alt, R.id.t_p3_alt, R.id.t_p4_alt, R.id.t_p5_alt};
    private static final int[] TILE_TIME = {R.id.t_p0_time, R.id.t_p1_time, R.id.t_p2_time, R.id.t_p3_time, R.id.t_p4_time, R.id.t_p5_time};

    /** Palette active selon le thème. */
    private static final class Palette {
        /**
         * The first five fields are ARGB colors. The last four hold drawable resource ids, which
         * build applies through setBackgroundResource rather than as colors.
         */
        final int teal, gold, text, muted, label, bg, card, tile, tileNext;
        Palette(boolean night) {
            teal = night ? 0xFF2DB38E : 0xFF0F7A5F;
            gold = night ? 0xFFD4A63A : 0xFFB6892C;
            text = night ? 0xFFF1EEE2 : 0xFF16231E;
            muted = night ? 0xFF8A9A92 : 0xFF8A9088;
            label = night ? 0xFFE8E4D6 : 0xFF3E4A44;
            bg = night ? R.drawable.widget_tiles_bg : R.drawable.widget_tiles_bg_day;
            card = night ? R.drawable.widget_tiles_card : R.drawable.widget_tiles_card_day;
            tile = night ? R.drawable.widget_tile : R.drawable.widget_tile_day;
            tileNext = night ? R.drawable.widget_tile_next : R.drawable.widget_tile_next_day;
        }
    }

    /** Relance l'affichage de tous les widgets. */
    public static void updateAll(Context context) {
        Context c = context.getApplicationContext();
        int[] ids = AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, TilesWidget.class));
        // With no placed widget nothing is sent; otherwise the explicit broadcast reaches onUpdate
        // with every current id.
        if (ids.length == 0) return;
        c.sendBroadcast(new Intent(c, TilesWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive after onUpdate returns so the views can be built off
        // the main thread. finish runs in the finally block, so the result is released even if
        // build throws.
        final BroadcastReceiver.PendingResult result = goAsync();
        Context c = context.getApplicationContext();
        new Thread(() -> {
            try {
                Context themed = AchamelWidget.themed(c);     // une fois pour tous les widgets
                // Each id is built from its own options bundle, so every instance gets a layout
                // for its own size.
                for (int id : ids)
                    manager.updateAppWidget(id, build(themed, manager.getAppWidgetOptions(id)));
            } finally {
                result.finish();
            }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // A resize rebuilds only the affected widget, through the same asynchronous path as a
        // normal update.
        onUpdate(context, manager, new int[]{id});
    }

    // ─── Construction des vues ─────────────────────────────────────────

    private static RemoteViews build(Context c, Bundle options) {
        // On Android 12 and later the launcher reports every size the widget may take. The
        // size-to-RemoteViews map lets the system pick the matching layout without a new update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && options != null) {
            ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty()) {
                Map<SizeF, RemoteViews> map = new LinkedHashMap<>();
                for (SizeF s : sizes) map.put(s, build(c, s.getWidth(), s.getHeight()));
                return new RemoteViews(map);
            }
        }
        // Older versions fall back to minimum width and maximum height. A missing bundle or a zero
        // value defaults to 340 dp.
        int w = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        int h = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;
        return build(c, w > 0 ? w : 340, h > 0 ? h : 340);
    }

    /**
     * A width under 300 dp selects the short banner label, and a height under 320 dp hides each
     * tile's alternate name.
     */
    static RemoteViews build(Context c, float wDp, float hDp) {
        RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_tiles);
        Palette p = new Palette(AchamelWidget.isNight(c));
        views.setInt(R.id.t_root, "setBackgroundResource", p.bg);
        views.setInt(R.id.t_card, "setBackgroundResource", p.card);
        views.setTextColor(R.id.t_next, p.label);
        views.setTextColor(R.id.t_countdown, p.teal);

        City city = new AdanPrefs(c).city();
        PrayerService svc = Adan.service();
        long nowMs = System.currentTimeMillis();
        LocalDate today = svc.today(city, nowMs);
        PrayerService.Next next = svc.next(city, nowMs);
        // The tiles show the day of the next prayer. When the next prayer falls tomorrow, jour is
        // tomorrow, and because it differs from today no tile is marked past.
        LocalDate jour = next != null ? next.time.toLocalDate() : today;
        PrayerService.Day heures = svc.day(city, jour);

        // Bandeau : libellé court ou long selon la largeur.
        if (next != null) {
            String prayerName = Adan.prayerName(c, next.prayer, jour);
            String at = Adan.hm(next.time);
            boolean compact = wDp < 300;
            views.setTextViewText(R.id.t_next,
                    compact ? c.getString(R.string.home_next_label, prayerName + " " + at)
                            : c.getString(R.string.adan_next, prayerName, at));
            // Décompte géré par le système.
            long base = SystemClock.elapsedRealtime()
                    + (next.time.toInstant().toEpochMilli() - nowMs);
            // base moves the wall-clock gap into the elapsedRealtime timebase the Chronometer
            // counts toward. A prayer 90 000 ms away gives base = elapsedRealtime + 90 000, so the
            // countdown starts at 1:30 and needs no further updates.
            views.setChronometerCountDown(R.id.t_countdown, true);
            views.setChronometer(R.id.t_countdown, base, null, true);
        }

        for (Prayer pr : Prayer.values()) {
            int i = pr.ordinal();
            boolean isNext = next != null && next.prayer == pr;
            // A tile counts as past only when its UTC time is already behind now and the shown day
            // is today. The next prayer's tile is never dimmed.
            boolean past = !isNext && heures.utc(pr) < nowMs && jour.equals(today);
            boolean sunrise = pr == Prayer.SUNRISE;

            views.setImageViewResource(TILE_ICON[i], AdanActivity.PRAYER_ICONS[i]);
            views.setInt(TILE_ICON[i], "setColorFilter", sunrise ? p.muted : p.gold);
            // Names are drawn into bitmaps by kufi so they appear in the bundled Reem Kufi
            // typeface. Sunrise uses the muted color like its icon and time.
            views.setImageViewBitmap(TILE_NAME[i], kufi(c, Adan.prayerName(c, pr, jour),
                    sunrise ? p.muted : p.teal));
            views.setTextViewText(TILE_ALT[i], Adan.prayerAlt(c, pr, jour));
            views.setTextColor(TILE_ALT[i], p.muted);
            if (hDp < 320) views.setViewVisibility(TILE_ALT[i], View.GONE);   // faible hauteur : juste les noms
            views.setTextViewText(TILE_TIME[i], Adan.hm(heures.get(pr)));
            views.setTextColor(TILE_TIME[i], sunrise ? p.muted : p.text);
            views.setInt(TILE[i], "setBackgroundResource", isNext ? p.tileNext : p.tile);
            // Past tiles stay readable at 55 % opacity instead of being hidden.
            views.setFloat(TILE[i], "setAlpha", past ? 0.55f : 1f);
        }

        // Un tap n'importe où ouvre l'écran des prières.
        Intent open = new Intent(c, AdanActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code 31 together with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // across rebuilds. FLAG_IMMUTABLE stops the host from changing the intent.
        views.setOnClickPendingIntent(R.id.t_root, PendingIntent.getActivity(c, 31, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /** Rend un nom en Reem Kufi gras dans un bitmap. */
    private static Bitmap kufi(Context c, String text, int color) {
        // Sizes follow the user's font scale: 19 sp text with 2 sp padding. At a scaledDensity of
        // 3 this gives 57 px text and a 6 px margin.
        float sp = c.getResources().getDisplayMetrics().scaledDensity;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(Typeface.create(ResourcesCompat.getFont(c, R.font.reemkufi), Typeface.BOLD));
        p.setTextSize(19f * sp);
        p.setColor(color);
        Paint.FontMetrics fm = p.getFontMetrics();
        int pad = Math.round(2f * sp);
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero dimension,
        // for example for an empty name.
        int w = Math.max(1, Math.round(p.measureText(text)) + 2 * pad);
        int h = Math.max(1, Math.round(fm.bottom - fm.top) + 2 * pad);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // fm.top is negative, so the baseline pad - fm.top places the tallest glyph exactly pad
        // pixels below the bitmap's top edge.
        new Canvas(bmp).drawText(text, pad, pad - fm.top, p);
        return bmp;
    }

    // ─── Aperçu : rendu hors bureau ─────────────────────────────────────
    // Extras : w, h (en dp), night (0/1), lang ; le PNG aboutit dans getExternalFilesDir().
    public static void preview(Context app, Intent intent) {
        // Width and height default to 340 dp. A night value of -1 keeps the current theme.
        int w = intent.getIntExtra("w", 340), h = intent.getIntExtra("h", 340);
        int night = intent.getIntExtra("night", -1);
        Context c = AchamelWidget.themed(app);
        String lang = intent.getStringExtra("lang");
        if (night >= 0 || lang != null) {
            Configuration cfg = new Configuration(c.getResources().getConfiguration());
            // Only the night bits of uiMode are replaced; the other mode flags keep their values.
            if (night >= 0) cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (night == 1 ? Configuration.UI_MODE_NIGHT_YES
                                  : Configuration.UI_MODE_NIGHT_NO);
            if (lang != null) {
                Locale loc = Locale.forLanguageTag(lang);
                cfg.setLocales(new LocaleList(loc));
                cfg.setLayoutDirection(loc);   // direction de mise en page selon la langue
            }
            // The derived context carries the overrides, so the strings and resources loaded by
            // build follow the requested night mode and language.
            c = c.createConfigurationContext(cfg);
        }
        try {
            RemoteViews rv = build(c, w, h);
            FrameLayout parent = new FrameLayout(c);   // RemoteViews s'applique via son ViewGroup
            View view = rv.apply(c, parent);
            float den = c.getResources().getDisplayMetrics().density;
            // Converts dp to pixels. For example, 340 dp at density 2.75 gives 935 px.
            int pw = Math.round(w * den), ph = Math.round(h * den);
            // EXACTLY specs force the inflated tree to exactly the requested pixel size before it
            // is laid out and drawn.
            view.measure(View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(ph, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, pw, ph);
            Bitmap bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bmp));
            // Only night == 1 adds the _night suffix. A day render and a default render of the
            // same size write the same file.
            File out = new File(app.getExternalFilesDir(null),
                    "widget_tiles_" + w + "x" + h + (night == 1 ? "_night" : "") + ".png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            Log.i("TilesWidget", "aperçu : " + out);
        } catch (Exception e) {
            Log.e("TilesWidget", "aperçu impossible", e);
        }
    }
}

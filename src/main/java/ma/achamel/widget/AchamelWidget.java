/*
 * Renders the home-screen prayer widget as RemoteViews whose layout kind is chosen from the
 * widget's size in dp. updateAll broadcasts an update to every placed instance, and onUpdate
 * renders on a background thread through build(app, options). That method builds one Data snapshot
 * (next prayer, the day's times, theme colors) and reuses it for every announced size, calling
 * kindFor and then the per-kind build. Bitmaps are drawn for the ring, header, timeline and
 * reading badge. In debuggable apps, preview renders the same views offscreen to a PNG, and
 * saveReading stores the values shown by the FULL layout.
 */
package ma.achamel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.time.LocalDate;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.data.AppLocale;
import ma.achamel.ui.AdanActivity;
import ma.achamel.ui.DayTimelineView;
import ma.achamel.ui.MainActivity;
import ma.achamel.ui.Ornaments;
import ma.achamel.ui.QuranActivity;

/**
 * Widget d'écran d'accueil adaptatif : le gabarit est choisi selon la taille réelle en dp.
 */
public class AchamelWidget extends AppWidgetProvider {

    /** Aperçu hors-écran (debug) — voir {@link #preview} */
    public static final String ACTION_PREVIEW = "ma.achamel.widget.PREVIEW";

    /**
     * Sent by the refresh button of the LARGE and FULL header; onReceive answers it by calling
     * updateAll.
     */
    private static final String ACTION_REFRESH = "ma.achamel.widget.REFRESH";

    // Marges
    private static final int PADDING_DP = 8;
    private static final int SECTION_PAD_DP = 6;
    // Hauteurs du bandeau et de la frise selon le gabarit
    private static final int HEADER_FULL_DP = 74;
    /**
     * HEADER_FULL_DP also serves as the reference height for the scale factor k in header().
     */
    private static final int HEADER_LARGE_DP = 58;
    /**
     * Timeline heights in dp, passed to timeline() for the LARGE and FULL layouts.
     */
    private static final int TIMELINE_FULL_DP = 92;
    private static final int TIMELINE_LARGE_DP = 74;

    // une case par prière, dans l'ordre de Prayer
    private static final int[] CELL = {R.id.w_p0, R.id.w_p1, R.id.w_p2, R.id.w_p3, R.id.w_p4, R.id.w_p5};
    /**
     * cells() indexes CELL, CELL_ICON, CELL_NAME and CELL_TIME by Prayer.ordinal(), so each array
     * needs one entry for every Prayer value.
     */
    private static final int[] CELL_ICON = {
            R.id.w_p0_icon, R.id.w_p1_icon, R.id.w_p2_icon, R.id.w_p3_icon, R.id.w_p4_icon, R.id.w_p5_icon};
    private static final int[] CELL_NAME = {
            R.id.w_p0_name, R.id.w_p1_name, R.id.w_p2_name, R.id.w_p3_name, R.id.w_p4_name, R.id.w_p5_name};
    private static final int[] CELL_TIME = {
            R.id.w_p0_time, R.id.w_p1_time, R.id.w_p2_time, R.id.w_p3_time, R.id.w_p4_time, R.id.w_p5_time};

    /** Met à jour les tuiles puis toutes les instances de ce widget. */
    public static void updateAll(Context context) {
        Context app = context.getApplicationContext();
        // The tiles are refreshed before the early return, so they update even when no instance of
        // this widget is placed.
        TilesWidget.updateAll(app);
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(app, AchamelWidget.class));
        // No placed instance means there is nothing to broadcast to.
        if (ids.length == 0) return;
        // An explicit broadcast to this provider, carrying all ids; AppWidgetProvider.onReceive
        // dispatches it to onUpdate.
        app.sendBroadcast(new Intent(app, AchamelWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /** Mémorise la lecture en cours, affichée par le gabarit FULL. */
    public static void saveReading(Context c, String title, String where, int page) {
        // Written to the same "achamel" file and keys that build() reads for the FULL layout;
        // apply() writes asynchronously and nothing here redraws the widget, so the new values
        // appear at the next update.
        c.getSharedPreferences("achamel", Context.MODE_PRIVATE).edit()
                .putString("widget.reading.title", title)
                .putString("widget.reading.where", where)
                .putInt("widget.reading.page", page).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The refresh action is handled before anything else and never reaches the superclass.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            updateAll(context);
            return;
        }
        // Aperçu hors-écran : applis débogables seulement.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && ACTION_PREVIEW.equals(intent.getAction())) {
            // The preview action is honoured only when the debuggable flag checked above is set;
            // otherwise it falls through to super.onReceive.
            preview(context.getApplicationContext(), intent);
            return;
        }
        // All other actions, including update and options-changed, go to AppWidgetProvider's own
        // dispatch.
        super.onReceive(context, intent);
    }

    /**
     * Rend le widget hors écran à la taille demandée (dp) et l'enregistre en PNG
     * dans getExternalFilesDir.
     */
    public static void preview(Context app, Intent intent) {
        // Defaults of 340×160 dp give kindFor a wide, medium-height size: 340 ≥ 250 and 160 falls
        // between 130 and 240, so MEDIUM.
        int w = intent.getIntExtra("w", 340), h = intent.getIntExtra("h", 160);
        // Any value of 0 or more forces the night flag; the default -1 keeps the theme that
        // themed() returns.
        int night = intent.getIntExtra("night", -1); // -1 = vrai, 0/1 = imposé
        Context c = themed(app);
        if (night >= 0) {
            Configuration cfg = new Configuration(c.getResources().getConfiguration());
            // Only the night bits of uiMode are replaced; the other mode bits are kept.
            cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (night == 1 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            c = app.createConfigurationContext(cfg);
        }
        try {
            // A single kind is rendered here, not the per-size map used on API 31+.
            RemoteViews rv = build(c, new Data(c), kindFor(w, h), w, h);
            FrameLayout parent = new FrameLayout(c);
            // apply() inflates the RemoteViews into a real View, which can then be measured and
            // drawn like any view.
            View v = rv.apply(c, parent);
            float dp = c.getResources().getDisplayMetrics().density;
            // Converts dp to pixels; at density 2.75, 340×160 dp becomes 935×440 px.
            int pw = Math.round(w * dp), ph = Math.round(h * dp);
            v.measure(View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(ph, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, pw, ph);
            Bitmap bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bmp));
            // For example widget_340x160_night.png; night values of 0 and -1 both give the name
            // without the suffix.
            File out = new File(app.getExternalFilesDir(null),
                    "widget_" + w + "x" + h + (night == 1 ? "_night" : "") + ".png");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            Log.i("AchamelWidget", "aperçu : " + out);
        } catch (Exception e) {
            // Any failure while rendering or writing is only logged.
            Log.e("AchamelWidget", "aperçu impossible", e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // le rendu se fait hors du fil principal
        final BroadcastReceiver.PendingResult result = goAsync();
        final Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive until finish() is called in the finally block, so the
        // thread may outlive onUpdate's return; each id is built with its own Data.
        new Thread(() -> {
            try {
                for (int id : ids) {
                    // The options of each id supply the sizes that build() turns into layouts.
                    manager.updateAppWidget(id, build(app, manager.getAppWidgetOptions(id)));
                }
            } finally {
                // rendre la main au système même si le rendu lève
                result.finish();
            }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle o) {
        // The passed Bundle is not used directly; onUpdate reads the options again for this single
        // id and renders it on the same background path.
        onUpdate(context, manager, new int[]{id});
    }

    /**
     * Width 250 and above counts as wide. Examples: 200×120 SMALL, 200×200 RING, 200×300 LIST,
     * 300×100 BAND, 300×200 MEDIUM, 300×300 LARGE, 300×400 FULL.
     */
    static Kind kindFor(float wDp, float hDp) {
        boolean narrow = wDp < 250;
        if (narrow) return hDp < 130 ? Kind.SMALL : hDp < 260 ? Kind.RING : Kind.LIST;
        return hDp < 130 ? Kind.BAND : hDp < 240 ? Kind.MEDIUM : hDp < 350 ? Kind.LARGE : Kind.FULL;
    }

    /** Une vue par taille annoncée (API 31+), sinon une seule d'après les options du lanceur (dp). */
    private static RemoteViews build(Context app, Bundle options) {
        Context c = themed(app);
        // Data fixes the clock once, so every size in the map shows the same next prayer and
        // countdown.
        Data d = new Data(c); // calculé une fois pour toutes les tailles
        // On API 31+ the launcher may announce several sizes; one RemoteViews per size lets the
        // system pick the one that fits without a new update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && options != null) {
            java.util.ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty()) {
                // LinkedHashMap keeps the sizes in the order the launcher gave them.
                java.util.Map<SizeF, RemoteViews> views = new java.util.LinkedHashMap<>();
                for (SizeF s : sizes) {
                    views.put(s, build(c, d, kindFor(s.getWidth(), s.getHeight()), s.getWidth(), s.getHeight()));
                }
                return new RemoteViews(views);
            }
        }
        // Without a size list, the min width is paired with the max height; a missing or zero
        // value falls back to 320×160 dp, which kindFor maps to MEDIUM.
        int w = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        int h = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;
        if (w <= 0) w = 320;
        if (h <= 0) h = 160;
        return build(c, d, kindFor(w, h), w, h);
    }

    private static RemoteViews build(Context c, Data d, Kind kind, float wDp, float hDp) {
        // Each Kind has its own layout file, and the setters below touch only views that kind
        // uses.
        int layout = switch (kind) {
            case SMALL -> R.layout.widget_small;
            case RING -> R.layout.widget_ring;
            case LIST -> R.layout.widget_list;
            case BAND -> R.layout.widget_band;
            case MEDIUM -> R.layout.widget_medium;
            case LARGE -> R.layout.widget_large;
            case FULL -> R.layout.widget_full;
        };
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);
        // The SMALL, RING and BAND kinds skip sheetColors; BAND cells get fixed colors in cells()
        // instead.
        boolean jewel = kind == Kind.SMALL || kind == Kind.RING || kind == Kind.BAND;
        if (!jewel) sheetColors(v, d, kind);

        // When there is no next prayer, the next-prayer text, icon and countdown are left as the
        // layout defines them.
        if (d.next != null) {
            // les petits formats n'affichent que le nom ; les autres ajoutent l'heure, puis la ville
            boolean mono = kind == Kind.SMALL || kind == Kind.RING || kind == Kind.BAND;
            // SMALL, RING and BAND show only the name; LIST shows "name · time"; MEDIUM, LARGE and
            // FULL add the city name as a third part.
            v.setTextViewText(R.id.w_next, mono ? d.nextName()
                    : kind == Kind.LIST ? d.nextName() + " · " + d.nextTime()
                    : d.nextName() + " · " + d.nextTime() + " · " + Adan.cityName(c, d.city));
            if (kind == Kind.SMALL || kind == Kind.RING)
                v.setTextViewText(R.id.w_next_time, d.nextTime());
            // LIST and RING get no icon here; every other kind shows the next prayer's icon,
            // indexed by ordinal.
            if (kind != Kind.LIST && kind != Kind.RING)
                v.setImageViewResource(R.id.w_next_icon, AdanActivity.PRAYER_ICONS[d.next.prayer.ordinal()]);
            // compte à rebours jusqu'à la prochaine prière
            long base = SystemClock.elapsedRealtime()
                    + (d.next.time.toInstant().toEpochMilli() - d.now);
            // The base moves the next prayer's wall-clock time onto the elapsedRealtime clock: a
            // prayer 25 minutes away gives base = elapsedRealtime + 1,500,000 ms, and the
            // chronometer keeps counting down without further updates.
            v.setChronometerCountDown(R.id.w_countdown, true);
            // The compact kinds show the bare countdown; the others use the widget_in string as
            // the chronometer's format.
            v.setChronometer(R.id.w_countdown, base, mono ? null : c.getString(R.string.widget_in), true);
        }
        // SMALL and RING have no prayer cells.
        if (kind != Kind.SMALL && kind != Kind.RING) cells(v, d, kind);

        if (kind == Kind.BAND) {
            // bande étroite : on retire une case, le bloc « prochaine » et le séparateur ; basse : les noms
            if (wDp < 300) {
                // Below 300 dp of width, BAND drops the second cell, the next-prayer block and the
                // divider.
                for (int id : new int[]{R.id.w_p1, R.id.w_next_block, R.id.w_divider}) v.setViewVisibility(id, View.GONE);
            }
            // Below 90 dp of height, BAND keeps icons and times but hides every prayer name.
            if (hDp < 90) for (int id : CELL_NAME) v.setViewVisibility(id, View.GONE);
        }
        if (kind == Kind.RING || kind == Kind.MEDIUM) {
            String hijri = Adan.hijri(d.today);
            // RING strips a trailing number followed by the hijri suffix, so the year is dropped.
            if (kind == Kind.RING) hijri = hijri.replaceAll("\\s+\\d+\\s+هـ$", ""); // sans l'année
            v.setTextViewText(R.id.w_hijri, hijri);
            // MEDIUM under 200 dp of height hides the hijri date it has just filled in.
            if (kind == Kind.MEDIUM && hDp < 200) v.setViewVisibility(R.id.w_hijri, View.GONE);
        }
        if (kind == Kind.RING) {
            // The ring fits the shorter side minus 12 dp; a 200×220 dp widget gives a 188 dp ring.
            int size = Math.round(Math.min(wDp, hDp)) - 12;
            // progress() is the share already elapsed, so 1 − progress is the share left, drawn as
            // the arc.
            v.setImageViewBitmap(R.id.w_ring, ring(c, size, 1f - d.progress()));
        }

        if (kind == Kind.LARGE || kind == Kind.FULL) {
            // la frise ne marque la prochaine prière que si elle tombe aujourd'hui
            Prayer nextToday = d.next != null && d.next.time.toLocalDate().equals(d.today)
                    ? d.next.prayer : null;
            int tl = kind == Kind.LARGE ? TIMELINE_LARGE_DP : TIMELINE_FULL_DP;
            // Width is the widget minus both 8 dp paddings and a further 12 dp; 340 dp gives 312
            // dp. d.s.local gives the current time as a ZonedDateTime for the city.
            v.setImageViewBitmap(R.id.w_timeline, timeline(c, Math.round(wDp) - 2 * PADDING_DP - 12,
                    tl, d.todayTimes, d.s.local(d.city, d.now), nextToday));
            // Each PendingIntent has its own request code (19, 20, 21, 24, 25); the timeline and
            // the root both open AdanActivity but stay distinct because 25 ≠ 21.
            v.setOnClickPendingIntent(R.id.w_timeline_box, open(c, 25, new Intent(c, AdanActivity.class)));
        }
        if (kind == Kind.LARGE || kind == Kind.FULL) {
            int hh = kind == Kind.FULL ? HEADER_FULL_DP
                    : HEADER_LARGE_DP;
            // The header spans the widget minus both side paddings.
            v.setImageViewBitmap(R.id.w_header_img, header(c, Math.round(wDp) - 2 * PADDING_DP, hh, d.today));
            v.setOnClickPendingIntent(R.id.w_header, open(c, 19, new Intent(c, MainActivity.class)));
            // The refresh button broadcasts ACTION_REFRESH back to this provider.
            v.setOnClickPendingIntent(R.id.w_refresh, PendingIntent.getBroadcast(c, 24,
                    new Intent(c, AchamelWidget.class).setAction(ACTION_REFRESH),
                    PendingIntent.FLAG_IMMUTABLE));
        }

        if (kind == Kind.FULL) {
            SharedPreferences sp = c.getSharedPreferences("achamel", Context.MODE_PRIVATE);
            String title = sp.getString("widget.reading.title", null);
            // The page falls back to "quran.page", then to 1, when no reading was saved.
            int page = sp.getInt("widget.reading.page", sp.getInt("quran.page", 1));
            v.setTextViewText(R.id.w_reading_page, String.valueOf(page));
            v.setTextViewText(R.id.w_reading_title, title != null ? title : c.getString(R.string.home_quran));
            // When no place was saved, the text is built from the page_n string with the page
            // number.
            v.setTextViewText(R.id.w_reading_where,
                    sp.getString("widget.reading.where", c.getString(R.string.page_n, page)));
            v.setImageViewBitmap(R.id.w_reading_badge, badge(c));
            v.setOnClickPendingIntent(R.id.w_reading,
                    open(c, 20, new Intent(c, QuranActivity.class).putExtra(QuranActivity.EXTRA_PAGE, page)));
        }
        // Tapping anywhere else in the widget opens AdanActivity.
        v.setOnClickPendingIntent(R.id.w_root, open(c, 21, new Intent(c, AdanActivity.class)));
        return v;
    }

    /** Fonds et couleurs jour/nuit des gabarits sur feuille. */
    private static void sheetColors(RemoteViews v, Data d, Kind kind) {
        // The night flag from Data chooses between the day and night background drawables.
        v.setInt(R.id.w_root, "setBackgroundResource", d.night ? R.drawable.widget_bg_night : R.drawable.widget_bg_day);
        v.setInt(R.id.w_prayers, "setBackgroundResource", d.night ? R.drawable.widget_section_night : R.drawable.widget_section_day);
        v.setTextColor(R.id.w_next, d.accent);
        // The countdown uses d.label, which is gold_light at night and gold_dark by day.
        v.setTextColor(R.id.w_countdown, d.label);
        // LIST is the only sheet kind without a next-prayer icon, and MEDIUM the only one without
        // an ornament.
        if (kind != Kind.LIST) v.setInt(R.id.w_next_icon, "setColorFilter", d.gold);
        if (kind != Kind.MEDIUM) v.setInt(R.id.w_ornament, "setColorFilter", d.gold);
        if (kind == Kind.MEDIUM) v.setTextColor(R.id.w_hijri, d.muted);
        if (kind == Kind.LARGE || kind == Kind.FULL) {
            v.setInt(R.id.w_timeline_box, "setBackgroundResource",
                    d.night ? R.drawable.widget_section_night : R.drawable.widget_section_day);
        }
        if (kind == Kind.FULL) {
            v.setInt(R.id.w_reading, "setBackgroundResource",
                    d.night ? R.drawable.widget_section_night : R.drawable.widget_section_day);
            v.setInt(R.id.w_reading_chevron, "setColorFilter", d.gold);
            v.setTextColor(R.id.w_reading_page, d.accent);
            v.setTextColor(R.id.w_reading_title, d.accent);
            v.setTextColor(R.id.w_reading_where, d.muted);
        }
    }

    /**
     * Remplit les cases des prières : la prochaine sur pastille dorée, les prières passées
     * et le lever du soleil atténués.
     */
    private static void cells(RemoteViews v, Data d, Kind kind) {
        // la bande a des couleurs fixes, les autres gabarits celles du thème
        boolean jewel = kind == Kind.BAND;
        // BAND uses fixed ARGB values whatever the theme; the other kinds use Data's theme colors.
        int text = jewel ? 0xFFFBF6E6 : d.text, name = jewel ? 0xFFE6C778 : d.accent,
                muted = jewel ? 0xFF8FA89D : d.muted, icon = jewel ? 0xFFE6C778 : d.gold;
        for (Prayer p : Prayer.values()) {
            int i = p.ordinal();
            // At most one cell matches, because next holds a single prayer.
            boolean isNext = d.next != null && d.next.prayer == p;
            // passée seulement si la journée affichée est aujourd'hui
            boolean past = !isNext && d.times.utc(p) < d.now && d.day.equals(d.today);
            // Sunrise is always dimmed, yet only past prayers are faded by alpha below.
            boolean dim = past || p == Prayer.SUNRISE;

            v.setImageViewResource(CELL_ICON[i], AdanActivity.PRAYER_ICONS[i]);
            // The next prayer uses d.ink, drawn over the gold pill.
            v.setInt(CELL_ICON[i], "setColorFilter", isNext ? d.ink : dim ? muted : icon);
            v.setTextViewText(CELL_NAME[i], Adan.prayerName(d.c, p, d.day));
            v.setTextViewText(CELL_TIME[i], Adan.hm(d.times.get(p)));

            v.setTextColor(CELL_NAME[i], isNext ? d.ink : dim ? muted : name);
            v.setTextColor(CELL_TIME[i], isNext ? d.ink : dim ? muted : text);

            // Resource 0 clears the pill on cells that are not next.
            v.setInt(CELL[i], "setBackgroundResource", isNext ? R.drawable.pill_gold : 0);
            // Past cells are faded to 65% opacity; the others are fully opaque.
            v.setFloat(CELL[i], "setAlpha", past ? 0.65f : 1f);
        }
    }

    /** Contexte localisé, au mode jour/nuit imposé par l'utilisateur s'il y en a un. */
    static Context themed(Context c) {
        // The locale is applied first, and the night override is layered on that localized
        // context.
        Context l = AppLocale.wrap(c);
        int mode = new ma.achamel.data.Prefs(c).nightMode();
        // Modes other than forced yes or no keep the system's own night setting.
        if (mode != AppCompatDelegate.MODE_NIGHT_YES && mode != AppCompatDelegate.MODE_NIGHT_NO) return l;
        Configuration cfg = new Configuration(l.getResources().getConfiguration());
        // Only the night bits are swapped, as in preview().
        cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (mode == AppCompatDelegate.MODE_NIGHT_YES
                ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return l.createConfigurationContext(cfg);
    }

    static boolean isNight(Context c) {
        // Reads the night bits of the given context, so the result includes any override applied
        // by themed().
        return (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static int color(Context c, int res) {
        return androidx.core.content.ContextCompat.getColor(c, res);
    }

    /** Anneau du temps restant jusqu'à la prochaine prière, un point à la tête de l'arc. */
    private static Bitmap ring(Context c, int sizeDp, float remaining) {
        float dp = c.getResources().getDisplayMetrics().density;
        // At least one pixel, so createBitmap never gets a zero size.
        int size = Math.max(1, Math.round(sizeDp * dp));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // The radius leaves half the stroke plus 2 dp margin so the round caps stay inside; 188 dp
        // at density 2 gives size 376 px, stroke 18 px and radius 175 px.
        float stroke = 9 * dp, r = size / 2f - stroke / 2 - 2 * dp, cx = size / 2f, cy = size / 2f;
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        // piste de fond, en deux couches
        p.setColor(0x5A031F17);
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        // The full circle is drawn twice with two translucent colors to build the background
        // track.
        cv.drawArc(oval, 0, 360, false, p);
        p.setColor(0x2EF1D98F);
        cv.drawArc(oval, 0, 360, false, p);

        // Clamped to 0..1; at 0 no arc or head dot is drawn.
        float rem = Math.max(0f, Math.min(1f, remaining));
        if (rem > 0f) {
            p.setColor(Color.WHITE);
            p.setShader(new android.graphics.LinearGradient(cx - r, cy - r, cx + r, cy + r,
                    0xFFFFE08A, 0xFFD4A63A, android.graphics.Shader.TileMode.CLAMP));
            // Starts at −90°, the top, and sweeps clockwise; rem 0.25 sweeps 90° and ends at three
            // o'clock.
            cv.drawArc(oval, -90, 360 * rem, false, p);
            p.setShader(null);
            // The head dot sits at the arc's end angle; for rem 0.25 the angle is 0 rad, so the
            // dot lands at (cx + r, cy).
            double a = Math.toRadians(-90 + 360 * rem);
            float sx = cx + (float) Math.cos(a) * r, sy = cy + (float) Math.sin(a) * r;
            p.setStyle(android.graphics.Paint.Style.FILL);
            p.setColor(0xFFFFF6D6);
            cv.drawCircle(sx, sy, stroke * 0.5f, p);
        }
        // filet intérieur
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(dp);p.setColor(0x55E6C778);
        // The thin inner ring lies one stroke width inside the track's radius.
        cv.drawCircle(cx, cy, r - stroke, p);
        return bmp;
    }

    /** Pastille étoilée de la lecture en cours. */
    private static Bitmap badge(Context c) {
        float dp = c.getResources().getDisplayMetrics().density;
        // A 40 dp square; when the drawable is missing, the bitmap stays transparent.
        int size = Math.round(40 * dp);
        Bitmap
            bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Drawable d = androidx.core.content.ContextCompat.getDrawable(c, R.drawable.badge_star);
        if (d != null) {
            d.setBounds(0, 0, size, size);
            d.draw(new Canvas(bmp));
        }
        return bmp;
    }

    /** Bandeau : dégradé, motif, logo, nom de l'appli doré et dates hégirienne et grégorienne. */
    private static Bitmap header(Context c, int wDp, int hDp, LocalDate today) {
        float dp = c.getResources().getDisplayMetrics().density;
        // Sizes are clamped to at least one pixel, as in ring().
        int w = Math.max(1, Math.round(wDp * dp)), h = Math.max(1, Math.round(hDp * dp));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        // coins arrondis
        float r = 14 * dp;
        // The clip is set before any drawing so the gradient, pattern and gold line all follow the
        // rounded corners.
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        cv.clipPath(clip);

        android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new android.graphics.LinearGradient(0, 0, w, h,
                color(c, R.color.bar), color(c, R.color.bar_3), android.graphics.Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, fill);
        Drawable pattern = Ornaments.pattern(c, 48f, 0);
        pattern.setBounds(0, 0, w, h);
        pattern.draw(cv);
        // liseré doré en bas
        fill.setShader(null);
        fill.setColor(color(c, R.color.gold));
        // A gold band 1.5 dp high along the bottom edge.
        cv.drawRect(0, h - 1.5f * dp, w, h, fill);

        boolean rtl = c.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        // LARGE gives k = 58/74 ≈ 0.78, so the logo is about 41 dp and the name about 21 dp
        // instead of 52 and 27.
        float k = hDp / (float) HEADER_FULL_DP; // échelle par rapport à la hauteur de 74 dp
        int logoSize = Math.round(52 * k * dp), margin = Math.round(11 * dp);
        Drawable logo = androidx.core.content.ContextCompat.getDrawable(c, R.drawable.logo);
        // In RTL the logo sits at the right margin, otherwise at the left.
        int lx = rtl ? w - margin - logoSize : margin;
        int ly = (h - logoSize) / 2;
        if (logo != null) {
            logo.setBounds(lx, ly, lx + logoSize, ly + logoSize);
            logo.draw(cv);
        }

        android.graphics.Paint tp = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.SUBPIXEL_TEXT_FLAG);
        android.graphics.Typeface kufi = androidx.core.content.res.ResourcesCompat.getFont(c, R.font.reemkufi);
        tp.setTypeface(android.graphics.Typeface.create(kufi, android.graphics.Typeface.BOLD));
        float nameSize = 27 * k * dp;
        tp.setTextSize(nameSize);
        tp.setTextAlign(rtl ? android.graphics.Paint.Align.RIGHT : android.graphics.Paint.Align.LEFT);
        String name = c.getString(R.string.app_name);
        // With right alignment in RTL, tx is the right edge of the text, 10 dp before the logo; in
        // LTR it is the left edge, 10 dp after the logo.
        float tx = rtl ? lx - 10 * dp : lx + logoSize + 10 * dp;
        float tw = tp.measureText(name);
        // The gradient spans exactly the measured text, so the gold stops fall across the name
        // whichever side it starts from.
        float gx0 = rtl ? tx - tw : tx, gx1 = rtl ? tx : tx + tw;
        tp.setShader(new android.graphics.LinearGradient(gx0, 0, gx1, nameSize,
                Ornaments.GOLD_GRADIENT, new float[]{0f, 0.4f, 0.6f, 1f}, android.graphics.Shader.TileMode.CLAMP));
        // The name's baseline sits at half height, and the dates line is placed 17·k dp below it.
        cv.drawText(name, tx, h * 0.5f, tp);
        tp.setShader(null);

        tp.setTypeface(android.graphics.Typeface.DEFAULT);
        tp.setTextSize(11.5f * dp);
        tp.setColor(color(c, R.color.on_bar));
        java.util.Locale loc = c.getResources().getConfiguration().getLocales().get(0);
        String dates = Adan.hijri(today) + "  ·  "
                + today.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM", loc));
        // Width left for the dates, keeping 44 dp clear for the refresh button.
        float maxW = rtl ? tx - 44 * dp : w - tx - 44 * dp; // jusqu'à la pastille de rafraîchissement
        // Each pass drops two characters and adds one ellipsis, a net loss of one; it stops at 8
        // characters even if the text is still too wide.
        while (tp.measureText(dates) > maxW && dates.length() > 8) // tronquer avec une ellipse
            dates = dates.substring(0, dates.length() - 2) + "…";
        cv.drawText(dates, tx, h * 0.5f + 17 * k * dp, tp);
        return bmp;
    }

    /** Frise du jour, rendue en bitmap. */
    private static Bitmap timeline(Context c, int wDp, int hDp, PrayerService.Day day,
                                   java.time.ZonedDateTime now, Prayer next) {
        float dp = c.getResources().getDisplayMetrics().density;
        // The timeline view is built offscreen, measured to exactly these pixels, laid out, then
        // drawn into the bitmap.
        int w = Math.max(1, Math.round(wDp * dp)), h = Math.max(1, Math.round(hDp * dp));
        DayTimelineView view = new DayTimelineView(c);
        // The direction follows Adan.arabic rather than the context's layout direction.
        view.setLayoutDirection(Adan.arabic(c) ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        view.set(day, now, next);
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    private static PendingIntent open(Context c, int code, Intent i) {
        // NEW_TASK is needed to start an activity from outside one; CLEAR_TOP brings back an
        // existing instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code,
        // such as the Quran page.
        return PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Contexte et état d'un rendu, calculés une fois et partagés par toutes les tailles. */
    private static final class Data {
        final Context c;
        final boolean night;
        final City city;
        final PrayerService s;
        final long now;
        final LocalDate today;
        final PrayerService.Next next;
        final LocalDate day;
        final PrayerService.Day times;
        final PrayerService.Day todayTimes;
        final int gold;
        final int goldLight;
        final int muted;
        final int text;
        final int accent;
        final int ink;
        final int label;

        Data(Context c) {
            this.c = c;
            night = AchamelWidget.isNight(c);
            city = new AdanPrefs(c).city();
            s = Adan.service();
            // A single timestamp is used for today, next, past-cell tests and progress, so they
            // agree.
            now = System.currentTimeMillis();
            today = s.today(city, now);
            // next may be null; the name, time and progress methods then return empty values.
            next = s.next(city, now);
            // le jour affiché est celui de la prochaine prière
            day = next != null ? next.time.toLocalDate() : today;
            times = s.day(city, day);
            // Reuses the displayed day's times when it is today, and loads today's times otherwise
            // for the timeline and progress.
            todayTimes = day.equals(today) ? times : s.day(city, today);
            gold = AchamelWidget.color(c, R.color.gold);
            goldLight = AchamelWidget.color(c, R.color.gold_light);
            muted = AchamelWidget.color(c, R.color.muted);
            text = AchamelWidget.color(c, R.color.text);
            accent = AchamelWidget.color(c, R.color.accent);
            ink = AchamelWidget.color(c, R.color.gold_ink);
            // The countdown label color depends on night mode.
            label = night ? goldLight : AchamelWidget.color(c, R.color.gold_dark);
        }

        String nextName() { return next != null ? Adan.prayerName(c, next.prayer, day) : ""; }
        String nextTime() { return next != null ? Adan.hm(next.time) : ""; }

        /** Part du chemin parcouru depuis la dernière prière — fondement de la jauge. */
        float progress() {
            // Start is the latest adhan time today at or before now; before the first one,
            // yesterday's Isha. With last 12:30, next 15:45 and now 14:00: 90/195 ≈ 0.46.
            if (next == null) return 0f;
            long end = next.time.toInstant().toEpochMilli();
            long start = -1;
            for (Prayer p : Prayer.WITH_ADHAN) {
                long t = todayTimes.utc(p);
                if (t <= now && t > start) start = t;
            }
            if (start < 0) start = s.day(city, today.minusDays(1)).utc(Prayer.ISHA);
            // An end not after the start yields 0 instead of dividing by zero or going negative.
            if (end <= start) return 0f;
            return Math.max(0f, Math.min(1f, (float) (now - start) / (end - start)));
        }
    }

    /**
     * kindFor picks among these; SMALL, RING and LIST are the narrow kinds, and BAND through FULL
     * the wide ones by height.
     */
    enum Kind { SMALL, RING, LIST, BAND, MEDIUM, LARGE, FULL }
}

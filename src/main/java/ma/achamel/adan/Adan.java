package ma.achamel.adan;

import android.content.Context;
import android.content.res.Configuration;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Locale;

import ma.achamel.R;
import ma.achamel.ui.Labels;

/**
 * Façade des horaires : le service partagé (heure légale du Maroc, calendrier hégirien
 * Umm al-Qura décalé de {@link CalculationSettings#hijriAdjustmentDays}), la date hégirienne
 * et les noms affichés des prières.
 */
public final class Adan {

    private static final String[] HIJRI_MONTHS = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر",
            "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
    /** Locale.ROOT keeps the digits ASCII whatever the UI language. */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    /** Built once when the class loads, so every thread gets the same ready instance. */
    private static final PrayerService SERVICE = create();

    private Adan() {}

    private static PrayerService create() {
        CalculationSettings s = CalculationSettings.habous();
        // Heure légale : UTC+1, ramenée à UTC+0 pendant la période de ramadan.
        s.standardOffsetHours = 1;
        s.ramadanOffsetHours = 0;
        int adjust = s.hijriAdjustmentDays;
        return new PrayerService(s, new PrayerService.HijriCalendar() {
            @Override public long firstDayUtc(int hijriYear, int month) {
                // With adjust = -1 each month starts one day after Umm al-Qura's.
                return LocalDate.from(HijrahDate.of(hijriYear, month, 1)).minusDays(adjust)
                        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            }

            @Override public int yearOf(long utcMillis) {
                LocalDate d = Instant.ofEpochMilli(utcMillis).atZone(ZoneOffset.UTC).toLocalDate();
                return HijrahDate.from(d.plusDays(adjust)).get(ChronoField.YEAR);
            }
        });
    }

    public static PrayerService service() {
        return SERVICE;
    }

    /** « 12 رمضان 1446 هـ » : jour, mois, année en chiffres ASCII, puis هـ. */
    public static String hijri(LocalDate date) {
        HijrahDate h = HijrahDate.from(date.plusDays(SERVICE.settings().hijriAdjustmentDays));
        return h.get(ChronoField.DAY_OF_MONTH) + " " + HIJRI_MONTHS[h.get(ChronoField.MONTH_OF_YEAR) - 1]
                + " " + h.get(ChronoField.YEAR) + " هـ";
    }

    public static boolean arabic(Context c) {
        return Labels.isArabic(c);
    }

    public static String cityName(Context c, City city) {
        return arabic(c) ? city.nameAr : city.name;
    }

    /** Nom de la prière ; le vendredi, DHUHR devient la prière du vendredi. */
    public static String prayerName(Context c, Prayer p, LocalDate date) {
        return Jumua.is(p, date) ? c.getString(R.string.jumua) : prayerName(c, p);
    }

    public static String prayerName(Context c, Prayer p) {
        return c.getResources().getStringArray(R.array.prayer_names)[p.ordinal()];
    }

    /** Le même nom dans l'autre écriture : latine sous une interface arabe, arabe sinon. */
    public static String prayerAlt(Context c, Prayer p, LocalDate date) {
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.setLocale(Locale.forLanguageTag(arabic(c) ? "fr" : "ar"));
        return prayerName(c.createConfigurationContext(cfg), p, date);
    }

    public static String hm(ZonedDateTime t) {
        return t.format(HM);
    }
}

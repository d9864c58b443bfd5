package ma.achamel.adan;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Set;

/**
 * Point d'entrée du calcul des horaires : fuseau effectif (décalage standard du Maroc,
 * ou décalage « Ramadan » autour du mois de ramadan), conversion UTC → heure de la ville,
 * et prochaine prière sur aujourd'hui et demain.
 *
 * Le calendrier hégirien est injecté ({@link HijriCalendar}).
 */
public final class PrayerService {
    /** Fournit la 1re date grégorienne (UTC) de n'importe quel début de mois hégirien. */
    public interface HijriCalendar {
        /**
         * Months are numbered in hijri order, so 9 is ramadan and 10 is chawwal. The result is
         * read as UTC epoch milliseconds.
         */
        long firstDayUtc(int hijriYear, int month);
        /** Année hégirienne contenant l'instant UTC donné. */
        int yearOf(long utcMillis);
    }

    private final CalculationSettings settings;
    private final HijriCalendar hijri;

    public PrayerService(CalculationSettings settings, HijriCalendar hijri) {
        this.settings = settings;
        this.hijri = hijri;
    }

    public CalculationSettings settings() {
        return settings;
    }

    /** Décalage horaire effectif du Maroc pour un instant UTC. */
    public ZoneOffset moroccoOffset(long utcMillis) {
        // Offsets are rounded to whole seconds, so 1.0 h gives 3600 s. ZoneOffset rejects values
        // beyond ±18 h.
        ZoneOffset standard = ZoneOffset.ofTotalSeconds(
                (int) Math.round(settings.standardOffsetHours * 3600));
        ZoneOffset ramadan = ZoneOffset.ofTotalSeconds(
                (int) Math.round(settings.ramadanOffsetHours * 3600));
        // With equal offsets there is no Ramadan period to look for. Without a calendar the
        // standard offset always applies.
        if (standard.equals(ramadan) || hijri == null) return standard;
        int year = hijri.yearOf(utcMillis);
        // The neighbouring years are checked as well, so an instant near a hijri year boundary
        // still meets its period. Each period is half-open [start, end).
        for (int y = year - 1; y <= year + 1; y++) {
            long[] range = ramadanPeriodUtc(y, standard, ramadan);
            if (utcMillis >= range[0] && utcMillis < range[1]) return ramadan;
        }
        return standard;
    }

    /**
     * Période (UTC, début/fin) où le décalage « Ramadan » s'applique pour l'année {@code hijriYear} :
     * du dimanche précédant le 1er ramadan (3 h, heure standard) au dimanche suivant le
     * 1er chawwal (2 h, heure de ramadan).
     */
    long[] ramadanPeriodUtc(int hijriYear, ZoneOffset standard, ZoneOffset ramadan) {
        LocalDate firstRamadan = Instant.ofEpochMilli(hijri.firstDayUtc(hijriYear, 9))
                .atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate firstShawwal = Instant.ofEpochMilli(hijri.firstDayUtc(hijriYear, 10))
                .atZone(ZoneOffset.UTC).toLocalDate();
        // getValue() runs from Monday = 1 to Sunday = 7, and % 7 moves Sunday to 0.
        int dowR = firstRamadan.getDayOfWeek().getValue() % 7; // 0 = dimanche … 6 = samedi
        int dowS = firstShawwal.getDayOfWeek().getValue() % 7;
        // Goes back 1 to 7 days, always strictly before the 1st and always to a Sunday. Monday → 1
        // day, Sunday → 7 days.
        LocalDate startDay = firstRamadan.minusDays((dowR + 6) % 7 + 1);
        // Goes forward 1 to 7 days to the next Sunday. A chawwal starting on Sunday moves a full
        // week.
        LocalDate endDay = firstShawwal.plusDays(7 - dowS);
        // Each bound is read in the offset in force just before it: the start in standard time,
        // the end in Ramadan time.
        long start = startDay.atTime(3, 0).toInstant(standard).toEpochMilli();
        long end = endDay.atTime(2, 0).toInstant(ramadan).toEpochMilli();
        return new long[]{start, end};
    }

    /** Fuseau de la ville : son fuseau IANA s'il existe, sinon le décalage du Maroc. */
    public ZoneId zone(City city, long utcMillis) {
        if (city.timeZone != null) {
            try {
                // ZoneId.of throws a DateTimeException (a RuntimeException) on an unknown or
                // malformed id.
                return ZoneId.of(city.timeZone);
            } catch (RuntimeException ignored) {
                // fuseau inconnu de la plateforme → repli sur le Maroc
            }
        }
        return moroccoOffset(utcMillis);
    }

    /** Convertit un instant UTC en ZonedDateTime dans le fuseau de la ville. */
    public ZonedDateTime local(City city, long utcMillis) {
        // The offset is taken at the instant itself, so two times on the same day can show
        // different offsets on a changeover Sunday.
        return Instant.ofEpochMilli(utcMillis).atZone(zone(city, utcMillis));
    }

    /** Date locale « aujourd'hui » à la ville pour l'instant {@code nowMillis}. */
    public LocalDate today(City city, long nowMillis) {
        return local(city, nowMillis).toLocalDate();
    }

    public Day day(City city, LocalDate date) {
        // The solar day is chosen by the city's local date, not the UTC date.
        long[] utc = PrayerTimeCalculator.calculateUtc(
                date, city.latitude, city.longitude, city.elevation, settings);
        ZonedDateTime[] local = new ZonedDateTime[utc.length];
        for (int i = 0; i < utc.length; i++) {
            local[i] = local(city, utc[i]);
        }
        return new Day(date, utc, local);
    }

    /** Prochaine prière à {@code nowMillis} (aujourd'hui, sinon demain). */
    public Next next(City city, long nowMillis) {
        return next(city, nowMillis, null);
    }

    /**
     * Prochaine prière parmi {@code only} (null = toutes). Parcourt tous les horaires du
     * jour puis ceux du lendemain ; null si aucune ne convient.
     */
    public Next next(City city, long nowMillis, Set<Prayer> only) {
        LocalDate today = today(city, nowMillis);
        // Only today and tomorrow are searched. With a restrictive or empty {@code only}, the
        // result is null.
        for (int d = 0; d <= 1; d++) {
            Day day = day(city, today.plusDays(d));
            // The first match in WITH_ADHAN order wins, so that order must be chronological for
            // the result to be the nearest.
            for (Prayer p : Prayer.WITH_ADHAN) {
                if (only != null && !only.contains(p)) continue;
                // Strictly later: a prayer falling exactly at nowMillis counts as past.
                if (day.utc(p) > nowMillis) {
                    return new Next(p, day.get(p));
                }
            }
        }
        return null;
    }

    /** Les horaires d'un jour calendaire, exprimés dans le fuseau de la ville. */
    public static final class Day {
        /** Date de la grille. */
        public final LocalDate date;
        /**
         * Indexed by Prayer.ordinal(), so the Prayer constants must follow the calculator's order:
         * fajr, sunrise, dhuhr, asr, sunset, isha.
         */
        public final long[] utc;
        public final ZonedDateTime[] local;

        Day(LocalDate date, long[] utc, ZonedDateTime[] local) {
            this.date = date;
            this.utc = utc;
            this.local = local;
        }

        public ZonedDateTime get(Prayer prayer) {
            return local[prayer.ordinal()];
        }

        public long utc(Prayer prayer) {
            return utc[prayer.ordinal()];
        }
    }

    public static final class Next {
        public final Prayer prayer;
        public final ZonedDateTime time;

        Next(Prayer prayer, ZonedDateTime time) {
            this.prayer = prayer;
            this.time = time;
        }
    }
}

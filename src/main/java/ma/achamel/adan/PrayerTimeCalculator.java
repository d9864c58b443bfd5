package ma.achamel.adan;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Calcul astronomique des horaires de prière (algorithme PrayTimes).
 *
 * Levier principal d'ajustement : {@link CalculationSettings#offsets} et la
 * méthode/l'angle. Les calculs se font en UTC (type double, degrés/heures) ; la
 * conversion en fuseau de la ville se fait dans {@link PrayerService}.
 */
public final class PrayerTimeCalculator {

    /**
     * Each pass recomputes the sun position at the previous pass's estimate, which refines every
     * time.
     */
    private static final int ITERATIONS = 2;

    private PrayerTimeCalculator() {
    }

    /**
     * Calcule les six horaires UTC (millisecondes) pour la date grégorienne donnée
     * (qui identifie le jour solaire) et le réglage {@code s}.
     */
    public static long[] calculateUtc(LocalDate date, double latitude, double longitude,
                                      double elevation, CalculationSettings s) {
        // Shifts the Julian date by the longitude as a fraction of a day. Longitude -7.6 gives
        // +0.0211 day, about 30 min.
        double jDate = julianDate(date) - longitude / (15.0 * 24.0);

        // Starting guesses in hours. The loop divides them by 24 to get a fraction of the day.
        double fajr = 5, sunrise = 6, dhuhr = 12, asr = 13, sunset = 18, isha = 18;

        // Lever/coucher : soleil à 0,833° sous l'horizon (réfraction, demi-disque), plus
        // 0,0347·√altitude pour l'altitude de l'observateur.
        double riseSetAngle = 0.833 + 0.0347 * Math.sqrt(Math.max(0, elevation));

        for (int i = 0; i < ITERATIONS; i++) {
            // Fajr and ʿisha are not clamped, so they become NaN when the sun never reaches the
            // angle. Sunrise and sunset are always clamped.
            fajr = sunAngleTime(jDate, s.fajrAngle, fajr / 24, latitude, true, false);
            sunrise = sunAngleTime(jDate, riseSetAngle, sunrise / 24, latitude, true, true);
            dhuhr = midDay(jDate, dhuhr / 24);
            asr = asrTime(jDate, s.asrShadowFactor, asr / 24, latitude);
            sunset = sunAngleTime(jDate, riseSetAngle, sunset / 24, latitude, false, true);
            isha = sunAngleTime(jDate, s.ishaAngle, isha / 24, latitude, false, false);
        }

        // Repli « une part de nuit » quand fajr/ʿisha n'ont pas de solution astronomique
        // ou s'écartent trop du lever/coucher : fraction (angle / 60) de la nuit.
        double night = fixHour(sunrise - sunset);          // coucher → lever
        // Example: an 18° angle with a 10 h night gives 0.3 × 10 = 3 h.
        double fajrPortion = (s.fajrAngle / 60.0) * night;
        double ishaPortion = (s.ishaAngle / 60.0) * night;
        // The NaN test must come first, because a comparison involving NaN is false. fixHour
        // handles times that wrap past midnight.
        if (Double.isNaN(fajr) || fixHour(sunrise - fajr) > fajrPortion) {
            fajr = sunrise - fajrPortion;
        }
        if (Double.isNaN(isha) || fixHour(isha - sunset) > ishaPortion) {
            isha = sunset + ishaPortion;
        }

        long dayStartUtc = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        // Example: longitude -7.6 gives -0.507 h, so UTC = solar time + 0.507 h.
        double offsetHours = longitude / 15.0;        // longitude exprimée en heures
        double[] times = {fajr, sunrise, dhuhr, asr, sunset, isha};
        long[] out = new long[times.length];
        for (int i = 0; i < times.length; i++) {
            // offsets are minutes, one per time in the order of {@code times}, so at least six
            // entries are needed.
            double utcHours = times[i] - offsetHours + s.offsets[i] / 60.0;
            // Arrondi à la minute la plus proche.
            out[i] = dayStartUtc + roundAwayFromZero(utcHours * 60.0) * 60000L;
        }
        return out;
    }

    /** Arrondi à l'entier le plus proche, mi-valeur s'éloignant de zéro. */
    private static long roundAwayFromZero(double v) {
        // Unlike Math.round, which gives -2 for -2.5, this gives -3. A value of 2.5 still gives 3.
        return (long) (Math.signum(v) * Math.floor(Math.abs(v) + 0.5));
    }

    // ---------------------------------------------------------------------
    // Sous-calculs (algorithme PrayTimes)
    // ---------------------------------------------------------------------

    /** Déclinaison (degrés) et équation du temps (heures) pour un jour julien. */
    private static double[] sunPosition(double jDate) {
        // Days since the J2000.0 epoch (Julian day 2451545.0).
        double d = jDate - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double l = fixAngle(q + 1.915 * dSin(g) + 0.020 * dSin(2 * g));
        double e = 23.439 - 0.00000036 * d;
        double ra = dArcTan2(dCos(e) * dSin(l), dCos(l)) / 15.0;
        // Equation of time in hours: mean longitude in hours minus right ascension in hours.
        double eqt = q / 15.0 - fixHour(ra);
        double decl = dArcSin(dSin(e) * dSin(l));
        return new double[]{decl, eqt};
    }

    private static double midDay(double jDate, double time) {
        double eqt = sunPosition(jDate + time)[1];
        return fixHour(12 - eqt);
    }

    /**
     * Heure pour laquelle le soleil atteint {@code angle} sous l'horizon. {@code ccw} = matin (avant midi).
     * {@code clamp} force un horaire (pas de NaN) sous les hautes latitudes.
     */
    private static double sunAngleTime(double jDate, double angle, double time, double latitude,
                                       boolean ccw, boolean clamp) {
        // A NaN from the previous pass restarts from 0.2 or 0.8 of the day, that is 4.8 h or 19.2
        // h.
        if (Double.isNaN(time)) time = ccw ? 0.2 : 0.8;
        double decl = sunPosition(jDate + time)[0];
        double noon = midDay(jDate, time);
        // Cosine of the hour angle. |cosH| > 1 means the sun never reaches the angle that day at
        // this latitude.
        double cosH = (-dSin(angle) - dSin(decl) * dSin(latitude))
                / (dCos(decl) * dCos(latitude));
        if (!clamp && Math.abs(cosH) > 1) return Double.NaN;
        // Clamping keeps acos defined. The sun is then taken at its closest approach to the angle.
        double t = dArcCos(Math.max(-1, Math.min(1, cosH))) / 15.0;
        return noon + (ccw ? -t : t);
    }

    /** Facteur d'ombre (1 Shafii, 2 Hanafi) → horaire de ʿasr. */
    private static double asrTime(double jDate, int factor, double time, double latitude) {
        double decl = sunPosition(jDate + time)[0];
        // Negative because sunAngleTime takes depression below the horizon, while ʿasr is an
        // altitude above it. The shadow length is factor + tan(|lat − decl|).
        double angle = -dArcCot(factor + dTan(Math.abs(latitude - decl)));
        return sunAngleTime(jDate, angle, time, latitude, false, true);
    }

    /** Jour julien (calendrier grégorien) à minuit UTC. */
    private static double julianDate(LocalDate date) {
        int year = date.getYear();
        int month = date.getMonthValue();
        int day = date.getDayOfMonth();
        // January and February count as months 13 and 14 of the previous year for the day-count
        // formula.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        // The fractional .5 places the result at 0 h UTC, since Julian days start at noon.
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    // ---------------------------------------------------------------------
    // Trigonométrie en degrés et outils de réduction
    // ---------------------------------------------------------------------

    private static double dSin(double d) { return Math.sin(Math.toRadians(d)); }

    private static double dCos(double d) { return Math.cos(Math.toRadians(d)); }

    private static double dTan(double d) { return Math.tan(Math.toRadians(d)); }

    private static double dArcSin(double x) { return Math.toDegrees(Math.asin(x)); }

    private static double dArcCos(double x) { return Math.toDegrees(Math.acos(x)); }

    private static double dArcTan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }

    private static double dArcCot(double x) { return Math.toDegrees(Math.atan(1.0 / x)); }

    private static double fixAngle(double a) { return fix(a, 360); }

    private static double fixHour(double h) { return fix(h, 24); }

    /**
     * Result is always in [0, b). Example: fix(-30, 360) = 330.
     */
    private static double fix(double a, double b) {
        a = a - b * Math.floor(a / b);
        return a < 0 ? a + b : a;
    }
}

/*
 * Checks the prayer rules as plain values, with no Android screen involved. Each calculator
 * setting moves only the time it governs. The Qibla bearing and distance match fixed figures.
 * Jumua applies to Friday's Dhuhr alone. The city list keeps its order and its lookup fallbacks.
 * The helper times computes one city's UTC times for one date, starting from the habous settings
 * changed by one lambda, so each check compares a changed run against an untouched base run.
 */
package ma.achamel.adan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.LocalDate;
import java.util.function.Consumer;


/** The rules under the prayer screen: the calculator's settings, the Qibla, Jumua, the city list. */
public class PrayerRulesTest {

    /**
     * Builds fresh habous settings on every call, so a change made for one run never carries into
     * the next; the returned array is indexed by Prayer ordinal, which is what onlyMoves relies
     * on.
     */
    private static long[] times(City c, LocalDate d, Consumer<CalculationSettings> change) {
        CalculationSettings s = CalculationSettings.habous();
        change.accept(s);
        return PrayerTimeCalculator.calculateUtc(d, c.latitude, c.longitude, c.elevation, s);
    }

    /** Only time {@code i} differs from {@code base}, later by {@code minutes} (or just later when 0). */
    private static void onlyMoves(long[] base, long[] got, int i, int minutes) {
        // Every other time must stay exactly equal, so a setting that leaks into a neighbouring
        // prayer fails here, even by one millisecond.
        for (int j = 0; j < 6; j++) if (j != i) assertEquals("time " + j, base[j], got[j]);
        // The angle and shadow changes pass minutes 0 because their shift has no fixed size; only
        // the direction is checked for them, while offsets are checked to the exact millisecond.
        if (minutes == 0) assertTrue("time " + i, got[i] > base[i]);
        else assertEquals(minutes * 60_000L, got[i] - base[i]);
    }

    @Test public void eachSettingMovesOnlyTheTimeItGoverns() {
        // Casablanca in March; Helsinki at midsummer, where Fajr and Isha take the night-portion rule.
        for (String id : new String[] {"casablanca", "helsinki"}) {
            City c = MoroccanCities.find(id);
            LocalDate d = LocalDate.of(2025, id.equals("helsinki") ? 6 : 3, id.equals("helsinki") ? 21 : 14);
            // A no-op lambda leaves the habous defaults untouched, giving the reference times that
            // every changed run is compared against.
            long[] base = times(c, d, s -> {});
            onlyMoves(base, times(c, d, s -> s.fajrAngle = 17), Prayer.FAJR.ordinal(), 0);
            onlyMoves(base, times(c, d, s -> s.ishaAngle = 19), Prayer.ISHA.ordinal(), 0);
            onlyMoves(base, times(c, d, s -> s.asrShadowFactor = 2), Prayer.ASR.ordinal(), 0);
            // Runs over all six times; k is an effectively final copy of i because the lambda
            // captures it, and adding 7 to offsets[k] must move only time k, by exactly 7 × 60000
            // ms.
            for (int i = 0; i < 6; i++) {
                int k = i;
                onlyMoves(base, times(c, d, s -> s.offsets[k] += 7), i, 7);
            }
        }
    }

    @Test public void qiblaBearingAndDistance() {
        City casa = MoroccanCities.find("casablanca");
        // Bearing is in degrees with a 0.01 tolerance and distance in kilometres within 0.5, so
        // rounding the displayed values cannot hide a formula change.
        assertEquals(93.68, Qibla.bearing(casa), 0.01);
        assertEquals(4823.6, Qibla.distanceKm(casa), 0.5);
        assertEquals(295.15, Qibla.bearing(-6.2088, 106.8456), 0.01);    // Jakarta: west of north
        assertEquals(7920.1, Qibla.distanceKm(-6.2088, 106.8456), 0.5);
        // The Kaaba's own coordinates are the zero-distance boundary case.
        assertEquals(0, Qibla.distanceKm(Qibla.KAABA_LAT, Qibla.KAABA_LNG), 1e-9);
    }

    @Test public void jumuaIsFridayDhuhrOnly() {
        LocalDate friday = LocalDate.of(2025, 3, 14);
        assertTrue(Jumua.is(Prayer.DHUHR, friday));
        assertFalse(Jumua.is(Prayer.DHUHR, friday.plusDays(1)));
        assertFalse(Jumua.is(Prayer.ASR, friday));
        // A null date gives false rather than throwing.
        assertFalse(Jumua.is(Prayer.DHUHR, null));
    }

    @Test public void citiesInOrderMoroccoFirstHelsinkiLast() {
        int n = MoroccanCities.ALL.size();
        // Helsinki must be the last entry and the only one outside Morocco; the loop also requires
        // strictly increasing ids before it, so a duplicate id fails the compareTo check.
        assertEquals("helsinki", MoroccanCities.ALL.get(n - 1).id);
        assertFalse(MoroccanCities.ALL.get(n - 1).isMorocco());
        for (int i = 0; i < n - 1; i++) {
            assertTrue(MoroccanCities.ALL.get(i).isMorocco());
            if (i > 0) assertTrue(MoroccanCities.ALL.get(i - 1).id.compareTo(MoroccanCities.ALL.get(i).id) < 0);
        }
        // Lookup ignores case, since a capitalised name finds the lowercase id; an unknown id
        // gives null from find, while findOrDefault falls back to casablanca.
        assertEquals("casablanca", MoroccanCities.find("Casablanca").id);
        assertNull(MoroccanCities.find("paris"));
        assertEquals("casablanca", MoroccanCities.findOrDefault("paris").id);
    }
}

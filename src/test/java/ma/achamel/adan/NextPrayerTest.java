package ma.achamel.adan;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import ma.achamel.R;

/** The rules the home countdown rests on: the next prayer across midnight, Morocco's legal time, the names. */
@RunWith(RobolectricTestRunner.class)
public class NextPrayerTest {

    private static long at(String utc) {
        return Instant.parse(utc).toEpochMilli();
    }

    @Test
    public void nextCrossesMidnightAndFollowsTheRamadanOffset() {
        PrayerService s = Adan.service();
        // Ramadan 1446 (1 Ramadan = 2 March 2025 in Morocco): UTC+0 from Sunday 23 Feb 03:00 to Sunday 6 Apr 02:00
        assertEquals(ZoneOffset.ofHours(1), s.moroccoOffset(at("2025-02-23T01:59:59Z")));
        assertEquals(ZoneOffset.UTC, s.moroccoOffset(at("2025-02-23T02:00:00Z")));
        assertEquals(ZoneOffset.UTC, s.moroccoOffset(at("2025-04-06T01:59:59Z")));
        assertEquals(ZoneOffset.ofHours(1), s.moroccoOffset(at("2025-04-06T02:00:00Z")));

        City casa = MoroccanCities.findOrDefault("casablanca");
        long isha = s.day(casa, LocalDate.of(2025, 2, 22)).utc(Prayer.ISHA);
        assertEquals(Prayer.ISHA, s.next(casa, isha - 1).prayer);
        // at Isha, and at 00:30 local after it: Fajr of the 23rd, given in the Ramadan offset
        for (long now : new long[]{isha, at("2025-02-22T23:30:00Z")}) {
            PrayerService.Next n = s.next(casa, now);
            assertEquals(Prayer.FAJR, n.prayer);
            assertEquals(LocalDate.of(2025, 2, 23), n.time.toLocalDate());
            assertEquals(ZoneOffset.UTC, n.time.getOffset());
        }
    }

    @Test
    public void hijriDateAndFridayName() {
        assertEquals("12 رمضان 1446 هـ", Adan.hijri(LocalDate.of(2025, 3, 13)));
        Context c = RuntimeEnvironment.getApplication();
        LocalDate friday = LocalDate.of(2025, 3, 14);
        assertEquals(c.getString(R.string.jumua), Adan.prayerName(c, Prayer.DHUHR, friday));
        assertEquals(c.getResources().getStringArray(R.array.prayer_names)[Prayer.DHUHR.ordinal()],
                Adan.prayerName(c, Prayer.DHUHR, friday.minusDays(1)));
        assertEquals("الظهر", Adan.prayerAlt(c, Prayer.DHUHR, friday.minusDays(1)));
    }
}

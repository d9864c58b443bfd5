/*
 * Checks the dhikr reminder from start to finish under Robolectric, along with the rules of the
 * helpers it uses. Scheduling sets an RTC_WAKEUP alarm between Fajr plus 15 minutes and Isha.
 * Firing that alarm posts notification 1003 with a dhikr from RandomDhikr's pool, speaks the same
 * text through TextToSpeech and arms the next alarm. The other tests check how AdhkarBook splits
 * categories and slices Quran ranges into word pieces, which short texts the random pool keeps,
 * and how nextTime holds reminders inside waking hours. Every test shares the Robolectric
 * application and the preferences and system-service shadows behind it.
 */
package ma.achamel.adkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.core.QuranCorpus;
import ma.achamel.ui.AdkarActivity;

/** The reminder chain, and the rules of AdhkarBook, RandomDhikr and DhikrReminder. */
@RunWith(RobolectricTestRunner.class)
public class AdkarRulesTest {
    /**
     * The Robolectric application that supplies preferences, assets and the alarm, notification
     * and speech services to DhikrReminder.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One minute in milliseconds, used to write the expected times as offsets from prayer times.
     */
    private static final long MIN = 60_000L;

    /**
     * Parses inline JSON through the same AdhkarBook.load stream path that the bundled asset uses.
     */
    private static AdhkarBook book(String json) {
        return AdhkarBook.load(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void reminderFiresNotifiesSpeaksAndReArms() throws Exception {
        // Reminder and voice are switched on before scheduling, and Arabic is made available to
        // the speech shadow, so the fired alarm takes the speaking branch.
        DhikrReminder.setOn(app, true);
        DhikrReminder.setVoice(app, true);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        DhikrReminder.schedule(app);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        City city = new AdanPrefs(app).city();
        PrayerService s = Adan.service();
        // The window is taken from the day the trigger falls on in the city's local date, so the
        // bounds are that day's Fajr and Isha.
        PrayerService.Day day = s.day(city, s.today(city, alarm.getTriggerAtMs()));
        assertTrue(alarm.getTriggerAtMs() >= day.utc(Prayer.FAJR) + 15 * MIN);
        assertTrue(alarm.getTriggerAtMs() <= day.utc(Prayer.ISHA));

        // Cancels the alarm first and then sends its PendingIntent by hand to act as the alarm
        // firing; after the cancel, the later peek can only see an alarm that the reminder set
        // again.
        am.cancel(alarm.operation);
        alarm.operation.send();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Polls for up to 100 rounds of idling the main looper and sleeping 50 ms (about 5 s),
        // because the notification can appear after work that is not finished when send returns.
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Notification n = shadowOf(nm).getNotification(1003);
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        RandomDhikr.Pick pick = null;
        // Searches the pool built from the bundled adhkar asset for the entry whose text matches
        // the notification, so the posted text must come from that pool.
        for (RandomDhikr.Pick p : RandomDhikr.pool(AdhkarBook.load(app.getAssets().open("adkar/adhkar.json")))) {
            if (p.dhikr.text.equals(text)) pick = p;
        }
        assertNotNull(pick);
        // The expanded text ends with a newline, a dash and the reference when the dhikr has one,
        // and otherwise ends with the text itself.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith(pick.dhikr.ref == null ? text : "\n— " + pick.dhikr.ref));
        assertEquals(AdkarActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        for (int i = 0; i < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not initialise by itself, so onInit(SUCCESS) is called by hand;
        // only after that does the spoken text become visible.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(text, shadowOf(tts).getLastSpokenText());
        // Waits in the same polling way for the next alarm to be armed after the reminder has
        // fired.
        for (int i = 0; i < 100 && shadowOf(am).peekNextScheduledAlarm() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void quranRangesSliceWords() throws Exception {
        // The hizb and thumn streams are passed as null because only the verse text and words are
        // needed here.
        QuranCorpus corpus = QuranCorpus.load(app.getAssets().open("quran/warsh_kfgqpc_v2-1.json"), null, null);
        AdhkarBook.QuranRange r = new AdhkarBook.QuranRange();
        // With from set to 6 and no end, the range runs to the end of surah 1, giving two pieces
        // (verses 6 and 7); only the last piece is marked end.
        r.s = 1;
        r.from = 6;
        List<AdhkarBook.Piece> whole = AdhkarBook.pieces(corpus, r);
        assertEquals(2, whole.size());
        assertEquals(corpus.getVerse(1, 7).text, whole.get(1).text);
        assertTrue(whole.get(1).end);

        r.from = 4;
        r.to = 4;
        String[] w = corpus.getVerse(1, 4).displayWords;
        // w1 0 and w2 1 take the first two words of verse 4 joined by a space; end is false
        // because the verse goes on past them.
        r.w1 = 0;
        r.w2 = 1;
        AdhkarBook.Piece head = AdhkarBook.pieces(corpus, r).get(0);
        assertEquals(w[0] + " " + w[1], head.text);
        assertTrue(!head.end);
        // A null w2 runs to the verse's last word, so the piece is words 1 to the end and is
        // marked end.
        r.w1 = 1;
        r.w2 = null;
        assertEquals(String.join(" ", Arrays.copyOfRange(w, 1, w.length)), AdhkarBook.pieces(corpus, r).get(0).text);
        assertTrue(AdhkarBook.pieces(corpus, r).get(0).end);
        // The test expects a start of 9 with w2 0 to yield a single piece holding only the verse's
        // last word.
        r.w1 = 9;
        r.w2 = 0;
        assertEquals(w[w.length - 1], AdhkarBook.pieces(corpus, r).get(0).text);
        // A surah number with no surah gives an empty list rather than an exception.
        r.s = 200;
        assertTrue(AdhkarBook.pieces(corpus, r).isEmpty());
    }

    @Test
    public void mainAndOthersSplitTheCategories() {
        // Categories with main true go to main() and the others go to others(), each list keeping
        // the file order.
        AdhkarBook b = book("{\"categories\":[{\"id\":\"a\",\"main\":true},{\"id\":\"b\"},{\"id\":\"c\",\"main\":true}]}");
        List<String> main = new ArrayList<>(), others = new ArrayList<>();
        for (AdhkarBook.Category c : b.main()) main.add(c.id);
        for (AdhkarBook.Category c : b.others()) others.add(c.id);
        assertEquals(Arrays.asList("a", "c"), main);
        assertEquals(Arrays.asList("b"), others);
        // find ignores case, so "C" finds "c", and an unknown id gives null.
        assertEquals("c", b.find("C").id);
        assertNull(b.find("d"));
        // Both an empty document and a null categories array must raise IllegalStateException;
        // fail(bad) names the input that loaded without an error.
        for (String bad : new String[]{"", "{\"categories\":null}"}) {
            try {
                book(bad);
                fail(bad);
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void randomPoolKeepsAllowedShortTexts() {
        // t10 is 10 characters and t260 is 260; t260 plus "x" is 261, just past the longest text
        // kept.
        String t10 = "abcdefghij", t260 = t10.repeat(26);
        AdhkarBook b = book("{\"categories\":[{\"id\":\"zzz\",\"items\":[{\"text\":\"" + t10 + "\"}]},"
                + "{\"id\":\"d130\",\"items\":[{\"text\":\"" + t10 + "\"}]},"
                + "{\"id\":\"sabah\",\"items\":[{\"text\":\"" + t10 + "\",\"quran\":[{\"s\":1}]},{\"text\":\"abcdefghi\"},"
                + "{\"text\":\"" + t10 + "\"},{\"text\":\"" + t260 + "\"},{\"text\":\"" + t260 + "x\"},{}]}]}");
        List<String> got = new ArrayList<>();
        for (RandomDhikr.Pick p : RandomDhikr.pool(b)) got.add(p.category.id + p.index);
        // Keys are the category id followed by the item index. zzz is left out entirely. In sabah,
        // item 0 (it has a quran range), item 1 (9 characters), item 4 (261 characters) and item 5
        // (no text) are dropped. The expected order puts sabah ahead of d130, which is not the
        // file order.
        assertEquals(Arrays.asList("sabah2", "sabah3", "d1300"), got);
        // Lowering the limit to 259 also drops the 260-character item, leaving two entries.
        assertEquals(2, RandomDhikr.pool(b, 259).size());
        // When the pool is empty, pick returns null instead of choosing.
        assertNull(RandomDhikr.pick(book("{\"categories\":[{\"id\":\"zzz\",\"items\":[{\"text\":\"" + t10 + "\"}]}]}"), new Random()));
    }

    @Test
    public void reminderStaysInsideWakingHours() {
        City city = new AdanPrefs(app).city();
        PrayerService s = Adan.service();
        // A fixed date keeps the expected Fajr and Isha independent of the test clock.
        LocalDate date = LocalDate.of(2025, 6, 15);
        long fajr = s.day(city, date).utc(Prayer.FAJR), isha = s.day(city, date).utc(Prayer.ISHA);
        long nextFajr = s.day(city, date.plusDays(1)).utc(Prayer.FAJR);
        DhikrReminder.setInterval(app, 120);
        // Inside the day, the next time is the asked time plus 120 minutes: Fajr + 60 + 120 = Fajr
        // + 180.
        assertEquals(fajr + 180 * MIN, DhikrReminder.nextTime(app, fajr + 60 * MIN));
        // Fajr − 110 + 120 lands at Fajr + 10, before the window opens, so the result is moved
        // forward to Fajr + 15.
        assertEquals(fajr + 15 * MIN, DhikrReminder.nextTime(app, fajr - 110 * MIN));
        // Isha − 120 + 120 lands exactly on Isha, which is still allowed, so the upper bound is
        // inclusive.
        assertEquals(isha, DhikrReminder.nextTime(app, isha - 120 * MIN));
        // One minute later, Isha − 119 + 120 is Isha + 1, past the window, so the reminder moves
        // to the next day's Fajr + 15.
        assertEquals(nextFajr + 15 * MIN, DhikrReminder.nextTime(app, isha - 119 * MIN));
        assertEquals(nextFajr + 15 * MIN, DhikrReminder.nextTime(app, isha + 60 * MIN));
    }
}

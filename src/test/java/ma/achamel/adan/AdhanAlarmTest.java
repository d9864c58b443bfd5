/*
 * Robolectric tests of the adhan alarm chain, where AdhanScheduler arms an alarm on the shadowed
 * AlarmManager, AdhanReceiver either starts AdhanService or skips, then rearms, and BootReceiver
 * rearms both the adhan and the dhikr chains. All tests share the application's AdanPrefs and the
 * shadow alarm manager. Expected times are computed with Adan.service() for prefs.city(), the same
 * source the scheduler uses, rather than written as fixed instants. The first test depends on its
 * order: schedule, fire the receiver, then play and stop each case on one service controller.
 */
package ma.achamel.adan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import ma.achamel.R;
import ma.achamel.adkar.DhikrReminderReceiver;

/** The alarm chain: scheduler → receiver → service, the boot re-arm, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdhanAlarmTest {
    /**
     * A Wednesday and the Friday two days later in the same week, so Friday Dhuhr is the Jumua
     * case and Wednesday the ordinary one.
     */
    private static final LocalDate WED = LocalDate.of(2025, 3, 12), FRI = LocalDate.of(2025, 3, 14);
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdanPrefs prefs = new AdanPrefs(app);
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * UTC epoch milliseconds of prayer p on day d for the configured city.
     */
    private long at(LocalDate d, Prayer p) { return Adan.service().day(prefs.city(), d).utc(p); }

    /**
     * Exactly one alarm must be armed, so a rearm replaces the pending one instead of adding
     * another; returns the intent saved in its PendingIntent.
     */
    private Intent armed() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    /**
     * Builds the intent the receiver would get from an alarm; "time" is the scheduled instant,
     * which the receiver weighs against the current time.
     */
    private Intent alarm(String action, Prayer p, long time) {
        return new Intent(app, AdhanReceiver.class).setAction(action)
                .putExtra("prayer", p.key()).putExtra("time", time);
    }

    @Test public void alarmStartsAdhanServiceThatPlaysTheChosenSoundAndStops() throws Exception {
        prefs.setOn(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AdhanScheduler.Event next = AdhanScheduler.schedule(app);
        assertEquals(next.at, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The alarm is set as an alarm clock, so it carries AlarmClockInfo.
        assertNotNull(alarms.peekNextScheduledAlarm().getAlarmClockInfo());
        Intent fired = armed();
        assertEquals("ma.achamel.action.ADHAN", fired.getAction());
        assertEquals(next.prayer.key(), fired.getStringExtra("prayer"));

        new AdhanReceiver().onReceive(app, fired);
        Intent play = shadowApp.getNextStartedService();
        assertEquals(AdhanService.class.getName(), play.getComponent().getClassName());
        assertEquals(next.at, play.getLongExtra("time", 0));
        // After firing, one alarm is still armed: the receiver has armed the next event.
        armed();

        // Fajr's, Jumua's (Friday Dhuhr) and the main sound, each a personal recording.
        File perso = new File(app.getFilesDir(), "adan/perso");
        perso.mkdirs();
        for (String n : new String[]{"main", "fajr", "jumua"}) new File(perso, n).createNewFile();
        prefs.setSound("perso:main");
        prefs.setFajrSound("perso:fajr");
        prefs.setJumuaSound("perso:jumua");
        // Every data source reports a 1000 ms duration so the shadow player accepts it; the create
        // listener collects players so the last one belongs to the service just started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        List<String> states = new ArrayList<>();
        AdhanService.addListener((on, label) -> states.add(on + ":" + label));

        // Fajr on a Wednesday takes the fajr sound, Dhuhr on a Friday the jumua sound, and Asr on
        // the same Friday falls back to main, so the jumua sound is tied to Dhuhr only.
        Object[][] cases = {{Prayer.FAJR, WED, "fajr"}, {Prayer.DHUHR, FRI, "jumua"}, {Prayer.ASR, FRI, "main"}};
        for (Object[] c : cases) {
            Prayer p = (Prayer) c[0];
            ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class,
                    AdhanService.play(app, p, at((LocalDate) c[1], p))).create().startCommand(0, 1);
            assertEquals(DataSource.toDataSource(new File(perso, (String) c[2]).getPath()),
                    players.get(players.size() - 1).getDataSource());
            Notification n = shadowOf(sc.get()).getLastForegroundNotification();
            String title = sc.get().getString(R.string.adhan_now, Adan.prayerName(sc.get(), p, (LocalDate) c[1]));
            assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
            assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(sc.get().getString(R.string.adhan_stop), n.actions[0].title.toString());
            assertEquals("true:" + title, states.get(states.size() - 1));

            // The stop intent goes to the same running instance with start id 2; the listener then
            // reports off with an empty label.
            sc.withIntent(AdhanService.stop(app)).startCommand(0, 2);
            assertEquals("false:", states.get(states.size() - 1));
            assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        }
    }

    @Test public void receiverSkipsWhatShouldNotPlayButAlwaysRearms() {
        long now = System.currentTimeMillis();
        // Adhan off.
        new AdhanReceiver().onReceive(app, alarm("ma.achamel.action.ADHAN", Prayer.ASR, now));
        prefs.setOn(true);
        prefs.setPrayers(EnumSet.of(Prayer.FAJR));
        // Asr not enabled.
        new AdhanReceiver().onReceive(app, alarm("ma.achamel.action.ADHAN", Prayer.ASR, now));
        // Fajr three minutes late.
        new AdhanReceiver().onReceive(app, alarm("ma.achamel.action.ADHAN", Prayer.FAJR, now - 180_000));
        // None of the three alarms above started the service, yet the receiver still left one
        // adhan alarm armed.
        assertNull(shadowApp.getNextStartedService());
        assertEquals("ma.achamel.action.ADHAN", armed().getAction());

        // The Jumua reminder shows its notification.
        prefs.setJumuaReminder(30);
        new AdhanReceiver().onReceive(app, alarm("ma.achamel.action.JUMUA_REMINDER", Prayer.DHUHR, now));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1002);
        // The day is taken from the city's local time rather than the UTC date, since the two
        // differ near midnight.
        LocalDate day = Adan.service().local(prefs.city(), now).toLocalDate();
        assertEquals(app.getString(R.string.jumua_reminder_title,
                        Adan.hm(Adan.service().day(prefs.city(), day).get(Prayer.DHUHR))),
                n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void bootRearmsBothChains() {
        prefs.setOn(true);
        // Turns on the dhikr reminder by writing its flag straight into the shared preferences
        // file.
        app.getSharedPreferences("achamel", Context.MODE_PRIVATE).edit().putBoolean("adkar.rappel", true).apply();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            targets.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(targets.toString(), targets.contains(AdhanReceiver.class.getName()));
        assertTrue(targets.toString(), targets.contains(DhikrReminderReceiver.class.getName()));
    }

    @Test public void nextEventIsTodayThenTomorrowWithAnEarlierFridayReminderFirst() {
        prefs.setOn(true);
        // One millisecond past Fajr excludes Fajr itself, so with the default prayer set the next
        // event is Dhuhr, an adhan and not a reminder.
        AdhanScheduler.Event e = AdhanScheduler.next(app, at(WED, Prayer.FAJR) + 1, true);
        assertEquals(at(WED, Prayer.DHUHR), e.at);
        assertFalse(e.reminder);
        prefs.setPrayers(EnumSet.of(Prayer.FAJR, Prayer.ASR, Prayer.MAGHRIB, Prayer.ISHA));
        assertEquals(Prayer.ASR, AdhanScheduler.next(app, at(WED, Prayer.FAJR) + 1, true).prayer);
        // Past Isha the search rolls over to the next day's Fajr.
        assertEquals(at(WED.plusDays(1), Prayer.FAJR), AdhanScheduler.next(app, at(WED, Prayer.ISHA) + 1, true).at);
        // Only the Friday adhan on, seen from a Wednesday.
        prefs.setPrayers(EnumSet.noneOf(Prayer.class));
        // With no prayers enabled Friday Dhuhr still plays, so from Wednesday the next adhan is
        // two days ahead.
        assertEquals(at(FRI, Prayer.DHUHR), AdhanScheduler.next(app, at(WED, Prayer.FAJR) + 1, false).at);

        prefs.setJumuaReminder(30);
        // The 30-minute reminder falls 1,800,000 ms before Friday Dhuhr, so it comes first when
        // reminders are asked for.
        e = AdhanScheduler.next(app, at(FRI, Prayer.FAJR) + 1, true);
        assertTrue(e.reminder);
        assertEquals(at(FRI, Prayer.DHUHR) - 30 * 60_000L, e.at);
        // Only adhans when reminders are not asked for: Friday Dhuhr plays under the Jumua switch.
        assertEquals(at(FRI, Prayer.DHUHR), AdhanScheduler.next(app, at(FRI, Prayer.FAJR) + 1, false).at);
        // Adhan off: the reminder is sought a week ahead.
        prefs.setOn(false);
        // With the adhan off and starting from Saturday, only the reminder is left, on the
        // following Friday; without reminders nothing is found.
        e = AdhanScheduler.next(app, at(FRI.plusDays(1), Prayer.FAJR), true);
        assertEquals(at(FRI.plusDays(7), Prayer.DHUHR) - 30 * 60_000L, e.at);
        assertNull(AdhanScheduler.next(app, at(FRI.plusDays(1), Prayer.FAJR), false));
    }

    @Test public void fridayDhuhrPlaysUnderTheJumuaSwitch() {
        prefs.setPrayers(EnumSet.of(Prayer.FAJR));
        // Only Fajr is enabled, yet Friday Dhuhr plays while Wednesday Dhuhr and Friday Asr do
        // not.
        assertTrue(prefs.plays(Prayer.DHUHR, FRI));
        assertFalse(prefs.plays(Prayer.DHUHR, WED));
        assertFalse(prefs.plays(Prayer.ASR, FRI));
        // With the Jumua switch off, Friday Dhuhr stays silent even with Dhuhr enabled, while
        // Wednesday Dhuhr plays: Friday Dhuhr follows only that switch.
        prefs.setJumuaAdhan(false);
        prefs.setPrayers(EnumSet.of(Prayer.DHUHR));
        assertFalse(prefs.plays(Prayer.DHUHR, FRI));
        assertTrue(prefs.plays(Prayer.DHUHR, WED));
    }
}

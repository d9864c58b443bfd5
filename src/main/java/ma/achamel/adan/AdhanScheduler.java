package ma.achamel.adan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import ma.achamel.ui.AdanActivity;

/**
 * Plans and schedules the alarms from the prayer times ({@link PrayerService}).
 *
 * <p>Two kinds of alarm: the adhan at each prayer's time, and on Friday a
 * <em>reminder</em> ahead of Dhuhr. One alarm is held at a time — the next one.
 * Every fire schedules the next.
 */
public final class AdhanScheduler {

    static final String ACTION_ADHAN = "ma.achamel.action.ADHAN";
    static final String ACTION_JUMUA_REMINDER = "ma.achamel.action.JUMUA_REMINDER";
    static final String EXTRA_PRAYER = "prayer";
    static final String EXTRA_TIME = "time";

    private AdhanScheduler() {
    }

    /** What will happen next. */
    public static final class Event {
        public final Prayer prayer;
        public final ZonedDateTime time;
        public final long at;
        /** Reminder for Jumua rather than the prayer's own adhan. */
        public final boolean reminder;

        Event(Prayer p, ZonedDateTime t, long at, boolean reminder) {
            this.prayer = p;
            this.time = t;
            this.at = at;
            this.reminder = reminder;
        }
    }

    /** The next adhan if one is enabled, otherwise null. */
    public static Event nextAdhan(Context ctx) {
        // Looking one second ahead keeps an alarm firing right now from being picked again as the
        // next one.
        return next(ctx, System.currentTimeMillis() + 1000, false);
    }

    /**
     * The next thing to happen: a prayer whose adhan is enabled (today or tomorrow), or,
     * when asked for, the Friday reminder if that comes earlier.
     */
    static Event next(Context ctx, long after, boolean includeReminders) {
        AdanPrefs prefs = new AdanPrefs(ctx);
        City city = prefs.city();
        PrayerService svc = Adan.service();
        LocalDate first = svc.today(city, after);
        Event next = null;
        int reminder = prefs.jumuaReminder();
        // Reminders, and adhans when on (Friday's may be the only one), look a week ahead so that a
        // Friday is always reached.
        int window = prefs.on() || (includeReminders && reminder > 0) ? 8 : 2;
        for (int k = 0; k < window; k++) {
            LocalDate day = first.plusDays(k);
            PrayerService.Day times = svc.day(city, day);

            if (prefs.on()) {
                // The first enabled adhan still ahead on this day.
                for (Prayer p : Prayer.WITH_ADHAN) {
                    long t = times.utc(p);
                    if (t > after && prefs.plays(p, day)) {
                        if (next == null || t < next.at)
                            next = new Event(p, times.get(p), t, false);
                        // The search stops at the first match in WITH_ADHAN order.
                        break;
                    }
                }
            }

            if (includeReminders && reminder > 0 && Jumua.isFriday(day)) {
                // For example, Dhuhr at 13:30 with a 15-minute reminder gives 13:15. The long
                // literal keeps the product from overflowing int.
                long t = times.utc(Prayer.DHUHR) - reminder * 60_000L;
                if (t > after && (next == null || t < next.at)) {
                    next = new Event(Prayer.DHUHR, times.get(Prayer.DHUHR), t, true);
                }
            }

            // Days are visited in order, so once an event is found no later day can come sooner.
            // Days 0 and 1 are always both examined.
            if (next != null && k >= 1) break;
        }
        return next;
    }

    /**
     * Cancels what is pending and arms the next occasion: the Friday reminder or the
     * adhan. Returns the next regular adhan.
     */
    public static Event schedule(Context ctx) {
        // The PendingIntents are built from a context that outlives the caller.
        ctx = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Extras take no part in PendingIntent matching, so an intent with the same action and
        // request code but no extras cancels the pending alarm.
        am.cancel(alarmIntent(ctx, ACTION_ADHAN, null, 0L));
        am.cancel(alarmIntent(ctx, ACTION_JUMUA_REMINDER, null, 0L));

        Event next = next(ctx, System.currentTimeMillis() + 1000, true);
        if (next != null) {
            String action = next.reminder ? ACTION_JUMUA_REMINDER : ACTION_ADHAN;
            PendingIntent op = alarmIntent(ctx, action, next.prayer, next.at);
            if (canScheduleExact(ctx)) {
                // Alarm clock: fires under Doze, and the alarm icon shows in the status bar.
                PendingIntent show = PendingIntent.getActivity(ctx, 1,
                        new Intent(ctx, AdanActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(next.at, show), op);
            } else {
                // Without the exact-alarm permission the alarm may arrive late. The receiver drops
                // it if it is two minutes late or more.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, op);
            }
        }
        // The next *regular* adhan, not the reminder.
        return nextAdhan(ctx);
    }

    /** Whether exact alarms are allowed. Always true before API 31. */
    public static boolean canScheduleExact(Context ctx) {
        // The exact-alarm permission only exists from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    private static PendingIntent alarmIntent(Context ctx, String action, Prayer p, long at) {
        Intent i = new Intent(ctx, AdhanReceiver.class).setAction(action);
        if (p != null) i.putExtra(EXTRA_PRAYER, p.key()).putExtra(EXTRA_TIME, at);
        // Separate request codes keep the adhan and reminder alarms distinct. FLAG_UPDATE_CURRENT
        // then replaces the extras of an alarm of the same kind.
        int code = ACTION_ADHAN.equals(action) ? 0 : 1;
        return PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

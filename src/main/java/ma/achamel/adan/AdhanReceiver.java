/*
 * Handles each alarm that AdhanScheduler arms, where the intent's action picks between starting
 * AdhanService for the adhan and posting the Jumua reminder notification. Both paths check the
 * adhan prefs and how late the alarm fired, using the scheduled time carried in the intent extras.
 * Whatever was done or skipped, onReceive then has AdhanScheduler arm the next alarm and refreshes
 * the widgets, so a skipped occasion does not end the chain.
 */
package ma.achamel.adan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import ma.achamel.R;
import ma.achamel.ui.AdanActivity;
import ma.achamel.widget.AchamelWidget;

/**
 * Alarm fired: start the adhan service or show the Jumua reminder, then schedule the
 * next alarm. Scheduling after every fire keeps the chain alive.
 */
public class AdhanReceiver extends BroadcastReceiver {

    /**
     * Fixed notification id, so a new reminder replaces an earlier one still showing.
     */
    private static final int REMINDER_ID = 1002;
    private static final String REMINDER_CHANNEL = "jumua";
    /** How late an alarm may fire and still count. */
    private static final long MAX_LATE_MS = 2 * 60_000;

    @Override public void onReceive(Context ctx, Intent in) {
        String action = in.getAction();
        Prayer p = Prayer.fromKey(in.getStringExtra(AdhanScheduler.EXTRA_PRAYER));
        long at = in.getLongExtra(AdhanScheduler.EXTRA_TIME, 0);
        // A missing time extra reads as 0, which is always far more than two minutes past, so such
        // an alarm never counts; an alarm for 12:30:00 firing at 12:31:30 is 90 000 ms late and
        // still counts.
        boolean onTime = System.currentTimeMillis() - at < MAX_LATE_MS;

        AdanPrefs prefs = new AdanPrefs(ctx);
        // The alarm's day, in the city's time.
        LocalDate day = Adan.service().local(prefs.city(), at).toLocalDate();
        if (AdhanScheduler.ACTION_ADHAN.equals(action)) {
            // All four checks must hold; a disabled prayer or a late fire is skipped silently but
            // still falls through to rescheduling.
            if (prefs.on() && p != null && prefs.plays(p, day) && onTime)
                ContextCompat.startForegroundService(ctx, AdhanService.play(ctx, p, at));
        } else if (AdhanScheduler.ACTION_JUMUA_REMINDER.equals(action)
                && prefs.jumuaReminder() > 0 && onTime) {
            remindJumua(ctx, prefs, day);
        }
        // Runs on every path, after the work above, because only this call arms the next alarm.
        AdhanScheduler.schedule(ctx);
        AchamelWidget.updateAll(ctx);
    }

    /** Shows the Jumua reminder notification. */
    private static void remindJumua(Context ctx, AdanPrefs prefs, LocalDate day) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating it here on first use means the reminder needs
        // no earlier setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(REMINDER_CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL,
                    ctx.getString(R.string.jumua_reminder_channel), NotificationManager.IMPORTANCE_HIGH));

        ZonedDateTime adhan = Adan.service().day(prefs.city(), day).get(Prayer.DHUHR);
        // Request code 2 keeps this tap target apart from the activity PendingIntents using codes
        // 1 and 0 in the scheduler and the service.
        PendingIntent open = PendingIntent.getActivity(ctx, 2,
                new Intent(ctx, AdanActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(ctx, REMINDER_CHANNEL)
                .setSmallIcon(R.drawable.ic_notif_adhan)
                .setContentTitle(ctx.getString(R.string.jumua_reminder_title, Adan.hm(adhan)))
                .setContentText(ctx.getString(R.string.jumua_reminder_text,
                        prefs.jumuaReminder(), Adan.cityName(ctx, prefs.city())))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        nm.notify(REMINDER_ID, n);
    }
}

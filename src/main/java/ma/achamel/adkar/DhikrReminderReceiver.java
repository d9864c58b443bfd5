/*
 * On each broadcast, a background thread loads the adhkar asset, picks a random entry, posts it as
 * a silent notification and, when voice is enabled, reads it aloud. The reminder is rescheduled on
 * every run, whatever the outcome. The goAsync result is finished by the worker thread when
 * nothing is spoken. Otherwise speakThenFinish finishes it after speech ends or after its timeout.
 */
package ma.achamel.adkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.util.Random;

import ma.achamel.R;
import ma.achamel.data.AppLocale;
import ma.achamel.ui.AdkarActivity;

/**
 * Liest ein zufälliges Dhikr, zeigt es als Benachrichtigung und liest es
 * optional vor. Danach wird der Wecker neu gestellt.
 */
public class DhikrReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL = "dhikr";
    private static final int NOTIF_ID = 1003;

    @Override public void onReceive(Context context, Intent intent) {
        // Arbeit off-thread; goAsync hält den Receiver bis zum finish() am Leben.
        final PendingResult result = goAsync();
        final Context c = AppLocale.wrap(context.getApplicationContext());
        new Thread(() -> {
            // Tells the finally block whether the speech path now owns the call to
            // result.finish(), so the receiver is not released while still speaking.
            boolean speaking = false;
            try {
                if (!DhikrReminder.on(c)) return;
                AdhkarBook book;
                try (InputStream in = c.getAssets().open("adkar/adhkar.json")) {
                    book = AdhkarBook.load(in);
                }
                RandomDhikr.Pick p = RandomDhikr.pick(book, new Random());
                if (p == null) return;
                notify(c, p);
                if (DhikrReminder.voice(c)) {
                    speaking = true;
                    speakThenFinish(c, p.dhikr.text, result);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs in finally, so the next alarm is set even when reminders are off, the pool
                // is empty or loading throws.
                DhikrReminder.schedule(c);
                if (!speaking) result.finish();
            }
        }).start();
    }

    /** Vorlesen fertig (onDone) — oder Sicherheits-Timeout, damit der Receiver nie hängt. */
    private static void speakThenFinish(Context c, String text, PendingResult result) {
        Handler main = new Handler(Looper.getMainLooper());
        // The one-element array is both the lock and the flag shared by the two finish paths.
        // Whichever of the speech callback and the timeout runs first finishes the result, and the
        // later one returns.
        final boolean[] done = {false};
        Runnable finish = () -> {
            synchronized (done) { if (done[0]) return; done[0] = true; }
            result.finish();
        };
        // The Speaker is created on the main looper, and its completion callback is posted back
        // there too.
        main.post(() -> new Speaker().speak(c, text, ok -> main.post(finish)));
        // If speech never reports completion, this finishes the receiver after 50 seconds.
        main.postDelayed(finish, 50_000);
    }

    static void notify(Context c, RandomDhikr.Pick p) {
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is missing, so an existing channel keeps its
            // settings.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, c.getString(R.string.dhikr_channel),
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setSound(null, null); // lautlos
                nm.createNotificationChannel(ch);
            }
        }
        PendingIntent open = PendingIntent.getActivity(c, 3,
                new Intent(c, AdkarActivity.class), PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);

        // The reference is shown only in the expanded text. For example, ref "X" appends a new
        // line with "— X", and a null or empty ref appends nothing.
        String ref = p.dhikr.ref == null || p.dhikr.ref.isEmpty() ? "" : "\n— " + p.dhikr.ref;
        // The repeat count is added to the title only when count() is above 1.
        String times = p.dhikr.count() > 1
                ? " (" + c.getString(R.string.adkar_times, p.dhikr.count()) + ")" : "";
        Notification n = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif_adhan)
                .setContentTitle(c.getString(R.string.dhikr_title) + times)
                .setContentText(p.dhikr.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(p.dhikr.text + ref))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
        // The fixed ID makes each reminder replace the previous one instead of stacking.
        nm.notify(NOTIF_ID, n);
    }
}

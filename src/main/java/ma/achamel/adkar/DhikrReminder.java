package ma.achamel.adkar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;

/**
 * Rappels d'adhkar (désactivés par défaut). Le prochain rappel est calculé à partir des
 * horaires de prière de la ville courante.
 */
public final class DhikrReminder {

    private DhikrReminder() {
    }

    /** Intervalles proposés (minutes). */
    public static final int[] INTERVALS = {30, 60, 120, 180, 240};

    /** Hauteurs de voix proposées pour les rappels (1 = hauteur normale). */
    public static final float[] PITCHES = {1.0f, 0.78f, 1.18f};

    private static SharedPreferences sp(Context c) {
        // Shared settings file; every reminder key starts with "adkar.rappel".
        return c.getApplicationContext().getSharedPreferences("achamel", Context.MODE_PRIVATE);
    }

    public static boolean on(Context c) {
        return sp(c).getBoolean("adkar.rappel", false);
    }

    public static void setOn(Context c, boolean on) {
        sp(c).edit().putBoolean("adkar.rappel", on).apply();
    }

    /** Intervalle en minutes (120 par défaut). */
    public static int interval(Context c) {
        return sp(c).getInt("adkar.rappel.minutes", 120);
    }

    public static void setInterval(Context c, int m) {
        sp(c).edit().putInt("adkar.rappel.minutes", m).apply();
    }

    /** Lecture vocale des rappels (désactivée par défaut). */
    public static boolean voice(Context c) {
        return sp(c).getBoolean("adkar.rappel.voix", false);
    }

    public static void setVoice(Context c, boolean on) {
        sp(c).edit().putBoolean("adkar.rappel.voix", on).apply();
    }

    /** Nom de la voix choisie pour les rappels (null si aucune). */
    public static String voiceName(Context c) {
        return sp(c).getString("adkar.rappel.voixnom", null);
    }

    public static void setVoiceName(Context c, String name) {
        sp(c).edit().putString("adkar.rappel.voixnom", name).apply();
    }

    /** Hauteur de la voix pour les rappels (1 par défaut). */
    public static float pitch(Context c) {
        return sp(c).getFloat("adkar.rappel.nbre", 1.0f);
    }

    public static void setPitch(Context c, float pitch) {
        sp(c).edit().putFloat("adkar.rappel.nbre", pitch).apply();
    }

    /**
     * Prochain déclenchement pour maintenant + intervalle, DANS la fenêtre fajr-iʿsha
     * (à partir de 15 min après fajr). Hors fenêtre → ce fajr-là (ou celui du lendemain).
     */
    static long nextTime(Context c, long now) {
        City city = new AdanPrefs(c).city();
        PrayerService s = Adan.service();
        // Example: a 120 min interval with now at 10:00 gives 12:00.
        long t = interval(c) * 60_000L + now;
        for (int d = 0; d <= 1; d++) {
            PrayerService.Day day = s.day(city, s.today(city, now).plusDays(d));
            // The window opens 15 min after fajr.
            long fajr = day.utc(Prayer.FAJR) + 15 * 60_000L;
            long isha = day.utc(Prayer.ISHA);
            // Before the window, the reminder goes to the window's opening rather than to t.
            if (t < fajr) return fajr;
            // The ʿisha time itself is still inside the window.
            if (t <= isha) return t;
        }
        // Reached only when t falls after tomorrow's ʿisha. It then waits for the following day's
        // window.
        PrayerService.Day day = s.day(city, s.today(city, now).plusDays(2));
        return day.utc(Prayer.FAJR) + 15 * 60_000L;
    }

    /** Programme la prochaine alarme (ou l'annule si OFF). */
    public static void schedule(Context context) {
        Context c = context.getApplicationContext();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Same request code and same intent, so every call yields the same PendingIntent. That
        // lets cancel() find the earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(c, 10,
                new Intent(c, DhikrReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first makes turning the setting off clear any pending reminder.
        am.cancel(pi);
        if (!on(c)) return;
        // One-shot and inexact, but allowed during Doze. A further reminder happens only if
        // schedule() runs again.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime(c, System.currentTimeMillis()), pi);
    }
}

/*
 * Runs adhan playback as a foreground service driven by the intents that play, test and stop
 * build. A play intent posts an ongoing notification, publishes the playing state to listeners,
 * then prepares a MediaPlayer asynchronously under transient audio focus. Completion, a player
 * error, a failed source, the notification's stop action or its dismissal all lead to finish,
 * which releases player and focus, publishes the stopped state and removes the service. The static
 * playing flag and label mirror the last published state, so a listener added later is told it at
 * once.
 */
package ma.achamel.adan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ma.achamel.R;
import ma.achamel.data.AppLocale;
import ma.achamel.ui.AdanActivity;

/**
 * Plays the adhan as a foreground service. Started by {@link AdhanReceiver} (alarm)
 * or for a test of a sound.
 *
 * <p>Plays with USAGE_ALARM. Stoppable from the notification.
 */
public class AdhanService extends Service {

    private static final String CHANNEL = "adhan";
    private static final int NOTIF_ID = 1001;
    private static final String ACTION_PLAY = "play";
    private static final String ACTION_STOP = "stop";
    private static final String EXTRA_SOUND = "sound";
    private static final String EXTRA_TEST = "test";

    /**
     * Held between startPlayer and releasePlayer; a new play intent while one is running releases
     * the old player and focus first.
     */
    private MediaPlayer player;
    private AudioManager audio;
    private AudioFocusRequest focus;

    // Playback state for listeners, kept in this process.
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static boolean playing;
    private static String label = "";

    public interface Listener { void onAdhanState(boolean playing, String label); }

    /**
     * Wraps the base context with AppLocale, so the getString calls below for notification text go
     * through the wrapped context.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLocale.wrap(base));
    }

    /**
     * Alarm intent: carries the prayer and its scheduled time but no sound, so onStartCommand
     * picks the recording from the prefs.
     */
    public static Intent play(Context ctx, Prayer p, long time) {
        return new Intent(ctx, AdhanService.class).setAction(ACTION_PLAY)
                .putExtra(AdhanScheduler.EXTRA_PRAYER, p.key())
                .putExtra(AdhanScheduler.EXTRA_TIME, time);
    }

    /**
     * Test intent: names the sound and carries no prayer or time, so the testing title shows and
     * the time defaults to now.
     */
    public static Intent test(Context ctx, String soundId) {
        return new Intent(ctx, AdhanService.class).setAction(ACTION_PLAY)
                .putExtra(EXTRA_TEST, true).putExtra(EXTRA_SOUND, soundId);
    }

    public static Intent stop(Context ctx) {
        return new Intent(ctx, AdhanService.class).setAction(ACTION_STOP);
    }

    /**
     * Calls the listener at once with the current state, so a screen opened mid-adhan shows it as
     * playing.
     */
    public static void addListener(Listener l) {
        LISTENERS.add(l);
        l.onAdhanState(playing, label);
    }

    public static void removeListener(Listener l) { LISTENERS.remove(l); }

    private static void notifyState(boolean p, String text) {
        playing = p;
        label = text;
        // Iterates over a copy so a listener may remove itself from inside the callback without a
        // ConcurrentModificationException.
        for (Listener l : new ArrayList<>(LISTENERS)) l.onAdhanState(p, text);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like stop, so the service never runs without a prayer or sound
        // to play.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            finish();
            return START_NOT_STICKY;
        }

        AdanPrefs prefs = new AdanPrefs(this);
        boolean test = intent.getBooleanExtra(EXTRA_TEST, false);
        Prayer p = Prayer.fromKey(intent.getStringExtra(AdhanScheduler.EXTRA_PRAYER));
        long time = intent.getLongExtra(AdhanScheduler.EXTRA_TIME, System.currentTimeMillis());
        // A test names its sound in the intent.
        String soundId = intent.getStringExtra(EXTRA_SOUND);

        City city = prefs.city();
        LocalDate day = Adan.service().local(city, time).toLocalDate();
        String title, text;
        if (test || p == null) {
            title = getString(R.string.adhan_testing);
            text = getString(R.string.adhan_title);
        } else {
            title = getString(R.string.adhan_now, Adan.prayerName(this, p, day));
            text = Adan.hm(Adan.service().local(city, time)) + " · " + Adan.cityName(this, city);
        }
        // The foreground notification is posted before playback starts, since a service started
        // with startForegroundService must promptly call startForeground.
        startInForeground(title, text);
        notifyState(true, title);

        // A test plays the sound it names; otherwise Fajr and Jumua have their own recordings.
        String source = soundId != null ? soundId
                : p == Prayer.FAJR ? prefs.fajrSound()
                : Jumua.is(p, day) ? prefs.jumuaSound()
                : prefs.sound();
        // For example, an alarm intent for Fajr has no sound extra, so fajrSound() is used, which
        // reads a stored adan-fajr as the regular adan; Asr on any day uses sound().
        startPlayer(source, prefs.volume());
        return START_NOT_STICKY;
    }

    private void startInForeground(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    getString(R.string.adhan_channel), NotificationManager.IMPORTANCE_HIGH);
            // No channel sound, so the notification itself never plays over the adhan recording.
            ch.setSound(null, null);
            ch.setDescription(getString(R.string.adhan_channel_desc));
            nm.createNotificationChannel(ch);
        }

        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, AdanActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Serves both as the Stop action and as the delete intent, so dismissing the notification
        // also stops playback.
        PendingIntent stopIt = PendingIntent.getService(this, 1, stop(this),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif_adhan)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setDeleteIntent(stopIt)
                .addAction(0, getString(R.string.adhan_stop), stopIt)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setWhen(Instant.now().toEpochMilli())
                .build();

        // The media playback type is passed from API 29; below that the type argument is 0.
        ServiceCompat.startForeground(this, NOTIF_ID, n,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
    }

    private void startPlayer(String soundId, int volumePct) {
        releasePlayer();
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Transient audio focus while the adhan plays.
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // From API 26 the request object is kept in focus so releasePlayer abandons that same
        // request; older releases use the stream form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs).build();
            audio.requestAudioFocus(focus);
        } else {
            audio.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        player = new MediaPlayer();
        player.setAudioAttributes(attrs);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // Percent to the player's 0..1 gain: the default 90 becomes 0.9 on both channels.
        float v = volumePct / 100f;
        player.setVolume(v, v);
        player.setOnCompletionListener(mp -> finish());
        player.setOnErrorListener((mp, what, extra) -> { finish(); return true; });
        // Playback starts only once asynchronous preparation completes, so onStartCommand returns
        // without waiting for the audio.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            AdhanSounds.setSource(this, player, soundId);
            player.prepareAsync();
        } catch (Exception e) {
            // No audio, but the foreground notification must not stay up.
            finish();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // stop() throws IllegalStateException when the player was never prepared or is in
            // error; it is ignored so release still runs.
            try { player.stop(); } catch (IllegalStateException ignored) {}
            player.release();
            player = null;
        }
        if (audio != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null) audio.abandonAudioFocusRequest(focus);
            else audio.abandonAudioFocus(null);
        }
    }

    /**
     * Single teardown path in this order: player and focus first, then listeners learn playing is
     * false, then the notification goes and the service stops.
     */
    private void finish() {
        releasePlayer();
        notifyState(false, "");
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Listeners learn that playback ended however the service stops.
        releasePlayer();
        // playing is already false when finish ran first, so listeners are not told twice.
        if (playing) notifyState(false, "");
        super.onDestroy();
    }
}

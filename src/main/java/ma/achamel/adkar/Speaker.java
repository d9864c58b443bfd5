package ma.achamel.adkar;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Liest ein Dhikr per Geräte-TTS vor; bevorzugt die in den Einstellungen
 * gewählte arabische Stimme. Meldet das Ende einmalig über {@link Done}.
 */
public final class Speaker {

    public interface Done { void onDone(boolean ok); }

    private TextToSpeech tts;
    /**
     * Ensures done is reported at most once for this instance.
     */
    private boolean finished;

    /** Liest mit der gespeicherten Stimme + Tonhöhe (für den Wecker). */
    public void speak(Context context, String text, Done done) {
        speak(context, text, DhikrReminder.voiceName(context), DhikrReminder.pitch(context), done);
    }

    /**
     * Liest {@code text} mit der angegebenen Stimme + Tonhöhe vor; ruft am Ende
     * einmalig {@code done(ok)} auf.
     */
    public void speak(Context context, String text, String voiceName, float pitch, Done done) {
        // Initialisation is asynchronous. All configuration and speaking happen inside this
        // callback, after the engine is ready.
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status != TextToSpeech.SUCCESS) { end(done, false); return; }
            // Only missing data or an unsupported language aborts. Other results, such as a
            // country-variant match, go on to speak.
            int r = tts.setLanguage(new Locale("ar"));
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                end(done, false); return;
            }
            // An empty or unknown voice name leaves the engine's default voice in place.
            Voice v = find(tts, voiceName);
            if (v != null) tts.setVoice(v);
            // Als Alarm ausgeben.
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // Slightly slower than the normal rate of 1.0.
            tts.setSpeechRate(0.9f);
            tts.setPitch(pitch);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) { end(done, true); }
                @Override public void onError(String id) { end(done, false); }
            });
            // QUEUE_FLUSH drops anything still queued. The utterance id is needed for the progress
            // listener to fire onDone or onError.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "dhikr");
        });
    }

    /**
     * Liest die arabischen Stimmen des Geräts auf (für den Auswahl-Dialog).
     */
    public static void listVoices(Context context, Voices done) {
        // The holder lets the init callback reach the engine that is still being constructed.
        final TextToSpeech[] holder = new TextToSpeech[1];
        holder[0] = new TextToSpeech(context.getApplicationContext(), status -> {
            List<Voice> out = new ArrayList<>();
            if (status == TextToSpeech.SUCCESS) {
                out = arabicVoices(holder[0]);
            }
            // The engine is shut down on every status, so a failed init delivers an empty list. A
            // failed init may call back from the constructor, before the holder is set.
            if (holder[0] != null) holder[0].shutdown();
            done.onVoices(out);
        });
    }

    /** Arabische Stimmen — lokale zuerst, dann nach Name. */
    static List<Voice> arabicVoices(TextToSpeech tts) {
        List<Voice> out = new ArrayList<>();
        try {
            // A RuntimeException from the engine keeps whatever voices were collected up to that
            // point.
            for (Voice v : tts.getVoices()) {
                if (v.getLocale() == null) continue;
                if ("ar".equals(v.getLocale().getLanguage())) out.add(v);
            }
        } catch (RuntimeException ignored) {}
        // false sorts before true, so offline voices come first. Ties are ordered by name.
        out.sort(Comparator
                .comparing(Voice::isNetworkConnectionRequired)
                .thenComparing(Voice::getName));
        return out;
    }

    public interface Voices { void onVoices(List<Voice> voices); }

    private static Voice find(TextToSpeech tts, String name) {
        if (name == null || name.isEmpty()) return null;
        for (Voice v : arabicVoices(tts)) {
            if (v.getName().equals(name)) return v;
        }
        return null; // Name unbekannt → Gerätestandard bleibt
    }

    public void stop() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * synchronized with the finished flag, so concurrent or repeated callbacks deliver one result.
     * The engine is released before done runs.
     */
    private synchronized void end(Done done, boolean ok) {
        if (finished) return; // doppelte Callbacks (onDone + onError) ignorieren
        finished = true;
        stop();
        if (done != null) done.onDone(ok);
    }
}

/*
 * Runs continuous Arabic dictation as a chain of short recognition sessions. start marks the
 * engine active and calls run, which destroys any previous recognizer, increments the session
 * number, creates a fresh recognizer and starts listening. Each final result or non-terminal error
 * then posts the next run to a main-looper Handler after a short delay. Partial and final
 * transcripts, status changes and errors go to the Listener, tagged with the session number.
 * networkErrors counts consecutive network or server failures and turns the fourth into a terminal
 * stop, and stop clears the active flag, pending restarts and the recognizer.
 */
package ma.achamel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.ArrayList;

import ma.achamel.R;

/** Continuous free Arabic dictation built directly on the device's own {@link SpeechRecognizer}:
 *  each finished utterance is reported as final, and listening resumes on its own.
 *  Needs {@code RECORD_AUDIO} granted. */
public final class SpeechEngine {

    /**
     * One session number covers all partials and the final result of a single recognizer instance,
     * so a receiver can group them.
     */
    public interface Listener {
        /** The on-screen status line (a string resource) changed. */
        void onState(@StringRes int messageRes);

        /** Partial or final transcript of session {@code session}. */
        void onResult(int session, @NonNull String transcript, boolean isFinal);

        /** A problem worth showing. {@code terminal} = the engine has stopped and won't retry. */
        void onError(@NonNull String message, boolean terminal);
    }

    private static final String LANGUAGE = "ar-SA";
    /**
     * Consecutive network or server errors tolerated: errors one to three each retry, and the
     * fourth stops the engine.
     */
    private static final int MAX_NETWORK_RETRIES = 3;

    private final Context context;
    private final Listener listener;
    /**
     * Delayed restarts are queued here on the main looper; removeCallbacksAndMessages(null) clears
     * all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Checked by run and onError, so a queued restart or a late callback after stop or after a
     * terminal error does nothing.
     */
    private boolean active;
    /**
     * Starts at -1 so the first run reports session 0.
     */
    private int session = -1;
    private int networkErrors;
    private SpeechRecognizer recognizer;

    public SpeechEngine(@NonNull Context context, @NonNull Listener listener) {
        // Keeps only the application context, which the recognizer and string lookups use for the
        // engine's whole life.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static boolean available(@NonNull Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public boolean active() {
        return active;
    }

    public void start() {
        // Calling start while already running does nothing; a real start also forgets earlier
        // network failures.
        if (active) return;
        active = true;
        networkErrors = 0;
        run();
    }

    public void stop() {
        active = false;
        // Drops queued restarts first so none can recreate a recognizer after stopping.
        handler.removeCallbacksAndMessages(null);
        release();
    }

    private void release() {
        if (recognizer != null) {
            // cancel then destroy; a RuntimeException from either is ignored, and the field is
            // still cleared.
            try {
                recognizer.cancel();
                recognizer.destroy();
            } catch (RuntimeException ignored) {
                // already torn down
            }
            recognizer = null;
        }
    }

    private void run() {
        if (!active) return;
        // Only one recognizer exists at a time: the previous one is destroyed before its
        // replacement is created.
        release();
        session++;
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                listener.onState(R.string.rec_listening);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                if (!active) {
                    return;
                }
                switch (error) {
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    case SpeechRecognizer.ERROR_NETWORK:
                    case SpeechRecognizer.ERROR_SERVER:
                        // Pre-increment: with networkErrors at 3 this becomes 4, exceeds the limit
                        // and stops; at 0, 1 or 2 it retries after 1.5 s.
                        if (++networkErrors > MAX_NETWORK_RETRIES) {
                            active = false;
                            listener.onError(context.getString(R.string.rec_network), true);
                        } else {
                            // A backed-off retry, not a dead end.
                            listener.onError(context.getString(R.string.rec_network), false);
                            restart(1500);
                        }
                        break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        // Busy is retried after 600 ms without counting toward the network limit.
                        restart(600);
                        break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        active = false;
                        listener.onError(context.getString(R.string.rec_mic_denied), true);
                        break;
                    default:
                        // Anything else: a brief back-off, then listen again.
                        restart(250);
                        break;
                }
            }

            @Override
            public void onResults(Bundle results) {
                // Final text is reported even when empty, unlike partials, which skip empty
                // strings.
                String text = first(results);
                if (text != null) {
                    listener.onResult(session, text, true);
                }
                // Any result resets the count, so only unbroken runs of network errors reach the
                // limit.
                networkErrors = 0;
                restart(150);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                String text = first(partialResults);
                if (text != null && !text.isEmpty()) {
                    listener.onResult(session, text, false);
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });

        // Free-form model in ar-SA with partial results on and a single alternative requested,
        // which matches first() reading only index 0.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGUAGE)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, LANGUAGE)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName())
                // Silence and minimum-length windows for each utterance.
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2_500L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2_500L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10_000L);

        try {
            recognizer.startListening(intent);
        } catch (RuntimeException e) {
            active = false;
            // A failure to start is terminal; String.valueOf turns a null exception message into
            // the text "null".
            listener.onError(String.valueOf(e.getMessage()), true);
        }
    }

    private void restart(long delayMs) {
        // Clearing first keeps at most one restart pending, so a result and an error arriving
        // close together schedule a single run.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::run, delayMs);
    }

    @Nullable
    private static String first(Bundle results) {
        if (results == null) {
            return null;
        }
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A null bundle, a missing list or an empty list all yield null; otherwise the top
        // alternative is returned.
        return texts == null || texts.isEmpty() ? null : texts.get(0);
    }
}

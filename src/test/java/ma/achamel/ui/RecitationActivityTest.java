/*
 * Drives RecitationActivity through Robolectric to check how a recitation passage is chosen,
 * clamped and remembered, how speech results mark each word as it is recited, and how hints,
 * peeking, restarting, stopping, errors and text size behave. Each test opens the activity with
 * open(), which waits until the passage's WordSpans exist, then acts through clicks, menu items or
 * dialog buttons. Speech is faked by registering a recognition service with the package manager
 * and feeding transcripts to the latest shadow SpeechRecognizer through hear(). Assertions read
 * the toolbar subtitle, the spans of the passage text, the progress bar and the summary views.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;

import ma.achamel.R;
import ma.achamel.core.TasmeeAligner.State;
import ma.achamel.data.QuranRepository;

@RunWith(RobolectricTestRunner.class)
public class RecitationActivityTest {
    /**
     * The application context, used for intents, shared preferences and the display metrics behind
     * sp().
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void opensThePassageClampedAndMasked() throws Exception {
        // With no "to" extra, a seven-verse surah opens from the start verse to its last verse,
        // and every one of its 25 words starts unjudged and hidden.
        RecitationActivity a = open(RecitationActivity.intent(c, 1, 1));
        assertEquals(passage(a, 1, 1, 7), a.getSupportActionBar().getSubtitle()); // rest of a short surah
        assertEquals(25, spans(a).length);
        for (WordSpan s : spans(a)) assertTrue(s.state == null && !s.peek);
        // Start 30 and end 99 in a surah of 17 verses are both pulled down to 17, which leaves a
        // one-verse passage.
        a = open(RecitationActivity.intent(c, 2, 30).putExtra("to", 99));
        assertEquals(passage(a, 2, 17, 17), a.getSupportActionBar().getSubtitle());
        a = open(RecitationActivity.intent(c, 3, 1));
        assertEquals(passage(a, 3, 1, 10), a.getSupportActionBar().getSubtitle()); // ten of a long surah
        a = open(RecitationActivity.intent(c, 3, 1).putExtra("to", 65));
        assertEquals(passage(a, 3, 1, 60), a.getSupportActionBar().getSubtitle()); // at most 60
        // Opening 2:3–5 and then an intent with no surah shows that the last chosen passage is
        // kept and reopened.
        open(RecitationActivity.intent(c, 2, 3).putExtra("to", 5));
        a = open(new Intent(c, RecitationActivity.class)); // the last passage
        assertEquals(passage(a, 2, 3, 5), a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void pickDialogChoosesSurahAndRange() throws Exception {
        RecitationActivity a = open(RecitationActivity.intent(c, 1, 3));
        Dialog d = pick(a);
        TextView note = d.findViewById(R.id.rp_note);
        // The note reports the 60-verse cap next to the current surah's verse count, here 7 for
        // surah 1.
        assertEquals(a.getString(R.string.rec_max_verses, 60, 7), note.getText().toString());
        MaterialAutoCompleteTextView sel = d.findViewById(R.id.rp_surah);
        // Position 111 is treated as the 112th surah, and the note switches to its four verses.
        sel.getOnItemClickListener().onItemClick(null, null, 111, 111);
        assertEquals(a.getString(R.string.rec_max_verses, 60, 4), note.getText().toString());
        // An empty start and a non-numeric end fall back to the whole surah, 112:1–4.
        show(d, "", "x");
        assertEquals(passage(a, 112, 1, 4), a.getSupportActionBar().getSubtitle());
        // Start 9 and end 99 are both clamped to the surah's last verse, which gives 112:4–4.
        show(pick(a), "9", "99");
        assertEquals(passage(a, 112, 4, 4), a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void recitedWordsAreMarkedLive() throws Exception {
        // Starting with the microphone permission denied makes the activity ask for it, and the
        // test answers that request with a denial.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        recognitionService();
        RecitationActivity a = open(RecitationActivity.intent(c, 1, 1));
        a.findViewById(R.id.rc_start).performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.rec_mic_denied), text(a, R.id.rc_state));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.rc_start).performClick();
        assertEquals(a.getString(R.string.rec_listening), text(a, R.id.rc_state));
        // Only "الحمد" counts after this partial result, so progress is 1; "لله" is the partial's
        // last word and is held until more speech or a final result.
        hear("الحمد لله", false); // a partial's last word waits
        LinearProgressIndicator progress = a.findViewById(R.id.rc_progress);
        assertEquals(1, progress.getProgress());
        // Trace: the first two heard words match words 0 and 1, word 2 is skipped and marked
        // MISSED, "العالمين" matches word 3, and "كتاب" is WRONG at word 4. The cursor moves to
        // word 5, progress is 5 of 25, and the counts are 3 OK, 1 wrong and 1 missed.
        hear("الحمد لله العالمين كتاب", true);
        WordSpan[] s = spans(a);
        assertEquals(State.OK, s[1].state);
        assertEquals(State.MISSED, s[2].state);
        assertEquals(State.OK, s[3].state);
        assertEquals(State.WRONG, s[4].state);
        assertTrue(s[5].current && !s[4].current);
        assertEquals("الحمد لله العالمين كتاب", text(a, R.id.rc_heard));
        assertEquals(5, progress.getProgress());
        assertEquals(25, progress.getMax());
        ViewGroup counts = a.findViewById(R.id.rc_counts);
        assertEquals("3 " + a.getString(R.string.rec_ok), text(counts.getChildAt(0)));
        assertEquals("1 " + a.getString(R.string.rec_wrong), text(counts.getChildAt(1)));
        assertEquals("1 " + a.getString(R.string.rec_missed), text(counts.getChildAt(2)));
    }

    @Test
    public void hintPeekAndRestart() throws Exception {
        RecitationActivity a = open(RecitationActivity.intent(c, 1, 1));
        // A hint shows the current word as HINT and moves the cursor to the next word; peek
        // toggles every span's visibility, and restart clears states and progress.
        a.findViewById(R.id.rc_hint).performClick();
        assertEquals(State.HINT, spans(a)[0].state);
        assertTrue(spans(a)[1].current);
        a.findViewById(R.id.rc_peek).performClick();
        for (WordSpan s : spans(a)) assertTrue(s.peek);
        a.findViewById(R.id.rc_peek).performClick();
        for (WordSpan s : spans(a)) assertTrue(!s.peek);
        a.findViewById(R.id.rc_restart).performClick();
        assertEquals(null, spans(a)[0].state);
        assertTrue(spans(a)[0].current);
        assertEquals(0, ((LinearProgressIndicator) a.findViewById(R.id.rc_progress)).getProgress());
    }

    @Test
    public void stopAndEndShowTheSummary() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recognitionService();
        RecitationActivity a = open(RecitationActivity.intent(c, 1, 1));
        a.findViewById(R.id.rc_start).performClick();
        // One OK word and one wrong word, followed by a second tap on the start button to stop,
        // give a 50% score and a single mistake row that names the wrong word.
        hear("الحمد كتاب", true);
        a.findViewById(R.id.rc_start).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rc_summary).getVisibility());
        assertEquals("50%", score(a));
        ViewGroup mistakes = a.findViewById(R.id.rc_mistakes);
        assertEquals(1, mistakes.getChildCount());
        assertTrue(text(mistakes.getChildAt(0)).endsWith(" : كتاب"));
        // Tapping a mistake opens the reader at the verse that holds the mistake, here 1:1.
        mistakes.getChildAt(0).performClick();
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuranActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("surah", 0));
        assertEquals(1, reader.getIntExtra("verse", 0));

        a = open(RecitationActivity.intent(c, 112, 1));
        a.findViewById(R.id.rc_start).performClick();
        // Four copies of the three-word phrase cover the whole four-verse passage 112:1–4; the
        // session ends without a stop tap, with 100% and the no-mistakes view shown.
        hear(String.join(" ", Collections.nCopies(4, "نص تجريبي للعرض")), true);
        assertEquals(a.getString(R.string.rec_done), text(a, R.id.rc_state));
        assertEquals("100%", score(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rc_no_mistakes).getVisibility());
    }

    @Test
    public void startAfterStopChecksTheNextWords() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recognitionService();
        RecitationActivity a = open(RecitationActivity.intent(c, 1, 1));
        a.findViewById(R.id.rc_start).performClick();
        // The second session after stop and start must carry on from word 4, the word after the
        // first four that were matched, rather than begin again at word 0; progress is then 6.
        hear("الحمد لله رب العالمين", true);
        a.findViewById(R.id.rc_start).performClick();
        a.findViewById(R.id.rc_start).performClick();
        hear("الرحمن الرحيم", true);
        assertEquals(State.OK, spans(a)[4].state);
        assertEquals(State.OK, spans(a)[5].state);
        assertEquals(6, ((LinearProgressIndicator) a.findViewById(R.id.rc_progress)).getProgress());
    }

    @Test
    public void fatalSpeechErrorStaysShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recognitionService();
        RecitationActivity a = open(RecitationActivity.intent(c, 1, 1));
        a.findViewById(R.id.rc_start).performClick();
        // This speech error must leave the denied message on screen and turn the button back into
        // Start, not restart listening.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals(a.getString(R.string.rec_mic_denied), text(a, R.id.rc_state));
        assertEquals(a.getString(R.string.rec_start), text(a, R.id.rc_start));
    }

    @Test
    public void textSizeAndListen() throws Exception {
        // The saved size of 40 is the top: "bigger" keeps 40, "smaller" goes down by 2 and stores
        // 38 under the same key.
        c.getSharedPreferences("achamel", Context.MODE_PRIVATE).edit().putInt("rec.size", 40).commit();
        RecitationActivity a = open(RecitationActivity.intent(c, 2, 3));
        TextView t = a.findViewById(R.id.rc_text);
        shadowOf(a).clickMenuItem(R.id.action_bigger);
        assertEquals(sp(40), t.getTextSize(), 0.01f);
        shadowOf(a).clickMenuItem(R.id.action_smaller);
        assertEquals(sp(38), t.getTextSize(), 0.01f);
        assertEquals(38, c.getSharedPreferences("achamel", Context.MODE_PRIVATE).getInt("rec.size", 0));
        // The listen menu item opens the reader at the passage's surah and start verse.
        shadowOf(a).clickMenuItem(R.id.action_listen);
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuranActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("surah", 0));
        assertEquals(3, reader.getIntExtra("verse", 0));
    }

    /**
     * Loading is asynchronous, so the main looper is idled for up to 200 × 25 ms (about 5 s) until
     * the text carries WordSpans. The activity is returned even if none appear, and the assertions
     * then fail.
     */
    private static RecitationActivity open(Intent i) throws InterruptedException {
        RecitationActivity a = Robolectric.buildActivity(RecitationActivity.class, i).setup().get();
        for (int n = 0; n < 200 && spans(a).length == 0; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return a;
    }

    /**
     * Before the passage loads, the text is not Spanned, and an empty array is returned so that
     * callers can test the length.
     */
    private static WordSpan[] spans(RecitationActivity a) {
        CharSequence t = ((TextView) a.findViewById(R.id.rc_text)).getText();
        return t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), WordSpan.class) : new WordSpan[0];
    }

    /**
     * Builds the expected subtitle from the same string resource and surah label that the activity
     * uses; QuranRepository.peek() must already hold the corpus, which open() ensures.
     */
    private static String passage(RecitationActivity a, int surah, int from, int to) {
        return a.getString(R.string.rec_passage,
                Labels.surahName(a, QuranRepository.peek().corpus.getSurah(surah)), from, to);
    }

    /**
     * Opens the passage picker from the menu and returns the dialog it shows.
     */
    private static Dialog pick(RecitationActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_pick);
        return ShadowDialog.getLatestDialog();
    }

    private static void show(Dialog d, String from, String to) {
        ((EditText) d.findViewById(R.id.rp_from)).setText(from);
        ((EditText) d.findViewById(R.id.rp_to)).setText(to);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the positive button, such as reloading the passage, finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a service that answers the RecognitionService interface intent, so a lookup for
     * speech recognition finds one and starting a session does not fail as unavailable.
     */
    private static void recognitionService() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "stand.in";
        ri.serviceInfo.name = "stand.in.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    /**
     * Delivers the transcript as the only candidate under RESULTS_RECOGNITION, as a final or a
     * partial result, then idles the looper so the activity's handling runs.
     */
    private static void hear(String transcript, boolean isFinal) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Collections.singletonList(transcript)));
        ShadowSpeechRecognizer r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        if (isFinal) r.triggerOnResults(b); else r.triggerOnPartialResults(b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String score(RecitationActivity a) {
        // The score is the text of the first child of the first tile in rc_tiles.
        return text(((ViewGroup) ((ViewGroup) a.findViewById(R.id.rc_tiles)).getChildAt(0)).getChildAt(0));
    }

    private static String text(RecitationActivity a, int id) { return text(a.findViewById(id)); }

    /** The text of a view, or of the TextViews inside it, joined. */
    private static String text(View v) {
        // Text from nested TextViews is joined with no separator, and a view that is neither a
        // TextView nor a ViewGroup adds nothing; for example, a count tile gives "3 " followed by
        // the OK label.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Converts a size in sp to pixels with the current display metrics, which is the unit
     * TextView.getTextSize() reports.
     */
    private float sp(int v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, c.getResources().getDisplayMetrics());
    }
}

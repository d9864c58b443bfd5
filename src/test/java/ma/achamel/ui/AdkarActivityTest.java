/*
 * Exercises AdkarActivity under an Arabic (Morocco) configuration: the home tiles and other
 * categories, the text filter, the time-based suggestion, the random dhikr with text-to-speech,
 * and the reminder settings kept by DhikrReminder. Stored AdkarProgress is written before starting
 * or during a test to change what the tiles show. The expected suggestion is worked out from the
 * same prayer service and saved city the app uses. Dialog choices and text-to-speech
 * initialisation are driven by hand through Robolectric shadows.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;
import ma.achamel.adkar.AdhkarBook;
import ma.achamel.adkar.AdkarProgress;
import ma.achamel.adkar.DhikrReminder;

/** Adkar home: tiles, others and filter, suggestion, source, random dhikr, reminder settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar-rMA")
public class AdkarActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Kept so a test can pause and resume the activity to make it refresh.
     */
    private ActivityController<AdkarActivity> controller;

    /**
     * The home content fills in asynchronously, so this polls up to 100 times, 50 ms apart, until
     * ak_main has children; it returns even if that never happens, leaving the later asserts to
     * fail.
     */
    private AdkarActivity start() throws Exception {
        controller = Robolectric.buildActivity(AdkarActivity.class).setup();
        AdkarActivity a = controller.get();
        for (int i = 0; i < 100 && ((ViewGroup) a.findViewById(R.id.ak_main)).getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the click opened AdkarCategoryActivity and returns the category id it was given.
     */
    private String opened(View v) {
        v.performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AdkarCategoryActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra(AdkarCategoryActivity.EXTRA_ID);
    }

    /**
     * Builds the row view from the adapter and passes it along, so item listeners that read the
     * clicked view get a real one.
     */
    private static void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /**
     * The activity's engine is only ready after onInit, so the captured listener is called with
     * SUCCESS and the looper idled before the instance is returned.
     */
    private static TextToSpeech ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    @Test
    public void homeShowsCategoriesSuggestionAndSource() throws Exception {
        // Saved progress for the morning category makes its tile show a position out of a total,
        // while the evening tile shows its plain count.
        new AdkarProgress(app, "sabah").set(0, 0);
        AdkarActivity a = start();
        ViewGroup main = a.findViewById(R.id.ak_main);
        assertEquals(2, main.getChildCount());
        assertEquals("أذكار الصباح", text(main.getChildAt(0), R.id.at_title));
        assertEquals("Adhkar du matin", text(main.getChildAt(0), R.id.at_alt));
        assertEquals("1/5", text(main.getChildAt(0), R.id.at_count));
        assertEquals(a.getString(R.string.adkar_count, 2), text(main.getChildAt(1), R.id.at_count));
        assertEquals("masaa", opened(main.getChildAt(1)));
        new AdkarProgress(app, "masaa").set(1, 0);
        // Pausing and resuming refreshes tile counts from stored progress, so the evening tile
        // then reads 1/2.
        controller.pause().resume();
        assertEquals("1/2", text(main.getChildAt(1), R.id.at_count));

        ViewGroup others = a.findViewById(R.id.ak_others);
        assertEquals(2, others.getChildCount());
        assertEquals("أذكار بعد الصلاة", text(others.getChildAt(0), R.id.ao_title));
        EditText filter = a.findViewById(R.id.ak_filter);
        // The filter is applied on each text change: this uppercase Latin query hides the first
        // other category but still matches the second, while a query matching nothing hides it
        // too.
        filter.setText("DIVERSES");
        assertEquals(View.GONE, others.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, others.getChildAt(1).getVisibility());
        assertEquals("d34", opened(others.getChildAt(1)));
        filter.setText("zzz");
        assertEquals(View.GONE, others.getChildAt(1).getVisibility());

        PrayerService s = Adan.service();
        long now = System.currentTimeMillis();
        PrayerService.Day day = s.day(new AdanPrefs(app).city(), s.today(new AdanPrefs(app).city(), now));
        // Morning is expected from today's Fajr up to, but not including, Asr for the saved city,
        // and evening at every other time.
        String want = now >= day.utc(Prayer.FAJR) && now < day.utc(Prayer.ASR) ? "sabah" : "masaa";
        assertEquals(want, opened(a.findViewById(R.id.ak_suggest)));
        assertEquals(want.equals("sabah") ? "أذكار الصباح" : "أذكار المساء", text(a.findViewById(R.id.ak_suggest), R.id.ak_suggest_title));
        assertTrue(text(a.getWindow().getDecorView(), R.id.ak_source).contains("عينة من الأذكار"));
    }

    @Test
    public void randomDhikrChangesSpeaksAndOpens() throws Exception {
        AdkarActivity a = start();
        TextView shown = a.findViewById(R.id.ak_random_text);
        String first = shown.getText().toString();
        // Random picks may repeat, so next is clicked up to 50 times until the text changes.
        for (int i = 0; i < 50 && first.equals(shown.getText().toString()); i++) {
            a.findViewById(R.id.ak_random_next).performClick();
        }
        assertNotEquals(first, shown.getText().toString());

        // Clicking the text opens its category at the dhikr's index; the book is reloaded from
        // assets to check that the shown text and reference match that entry.
        shown.performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        AdhkarBook book = AdhkarBook.load(app.getAssets().open("adkar/adhkar.json"));
        AdhkarBook.Dhikr d = book.find(i.getStringExtra(AdkarCategoryActivity.EXTRA_ID))
                .items.get(i.getIntExtra(AdkarCategoryActivity.EXTRA_INDEX, -1));
        assertEquals(d.text, shown.getText().toString());
        assertEquals(Objects.toString(d.ref, ""), text(a.getWindow().getDecorView(), R.id.ak_random_ref));

        // With no Arabic language available, listening shows the no-voice toast; once Arabic is
        // added, the same button speaks the dhikr text.
        a.findViewById(R.id.ak_random_listen).performClick();
        ttsReady();
        assertEquals(a.getString(R.string.dhikr_no_voice), ShadowToast.getTextOfLatestToast());

        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        a.findViewById(R.id.ak_random_listen).performClick();
        assertEquals(d.text, shadowOf(ttsReady()).getLastSpokenText());
    }

    @Test
    public void reminderSettingsAreSavedAndScheduled() throws Exception {
        AdkarActivity a = start();
        TextView state = a.findViewById(R.id.ak_reminder_state);
        assertEquals(a.getString(R.string.dhikr_reminder_off), state.getText().toString());

        // Turning reminders on requests the notification permission, schedules an alarm, and
        // reports the default interval of every 2 hours.
        a.findViewById(R.id.ak_reminder_on).performClick();
        assertTrue(DhikrReminder.on(app));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(a.getString(R.string.dhikr_reminder_on, a.getString(R.string.dhikr_every_h, 2)),
                state.getText().toString());

        a.findViewById(R.id.ak_reminder_interval).performClick();
        // Row 0 of the interval dialog stores 30 minutes.
        choose(0);
        assertEquals(30, DhikrReminder.interval(app));
        assertEquals(a.getString(R.string.dhikr_reminder_on, a.getString(R.string.dhikr_every_min, 30)),
                state.getText().toString());

        a.findViewById(R.id.ak_reminder_voice).performClick();
        assertTrue(DhikrReminder.voice(app));

        // The voice picker fills only after the engine initialises; choosing row 1 stores the
        // registered voice's name.
        ShadowTextToSpeech.addVoice(new Voice("ar-x-one", new Locale("ar"), 400, 200, false, Collections.emptySet()));
        a.findViewById(R.id.ak_voice_pick).performClick();
        ttsReady();
        choose(1);
        assertEquals("ar-x-one", DhikrReminder.voiceName(app));

        a.findViewById(R.id.ak_voice_pitch).performClick();
        // Row 1 stores exactly PITCHES[1], and the pitch button's label then includes the
        // male-pitch string.
        choose(1);
        assertEquals(DhikrReminder.PITCHES[1], DhikrReminder.pitch(app), 0f);
        assertTrue(text(a.getWindow().getDecorView(), R.id.ak_voice_pitch).contains(a.getString(R.string.dhikr_pitch_male)));

        // A second click turns reminders off and leaves no scheduled alarm.
        a.findViewById(R.id.ak_reminder_on).performClick();
        assertEquals(a.getString(R.string.dhikr_reminder_off), state.getText().toString());
        assertEquals(null, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }
}

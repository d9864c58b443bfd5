/*
 * Drives the prayer screen of AdanActivity under Robolectric: it clicks picker buttons, chooses
 * rows from the AlertDialog lists they open, and checks what AdanPrefs saved, which files appeared
 * under the app's adan folder, and which toasts, services and alarms followed. Sound downloads
 * come from a local HTTP server that one test starts itself, passing its address through the
 * achamel.remote system property and clearing it afterwards. Background work is awaited by
 * polling: waitFor runs the main looper's pending tasks and sleeps until a condition holds or
 * about ten seconds pass.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.AdhanService;
import ma.achamel.adan.AdhanSounds;
import ma.achamel.adan.Jumua;
import ma.achamel.adan.Prayer;
import stubs.StubServer;

/** The prayer screen's sound pickers, test, import/delete and the Jumua reminder minutes. */
@RunWith(RobolectricTestRunner.class)
public class AdanSoundsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application the activity uses, so these prefs read back what the screen's
     * pickers stored.
     */
    private final AdanPrefs prefs = new AdanPrefs(app);
    private AdanActivity act;

    /**
     * Each test gets a fresh activity brought through create, start and resume before it runs.
     */
    @Before public void open() {
        act = Robolectric.buildActivity(AdanActivity.class).setup().get();
    }

    /**
     * Polls at most 200 times, 50 ms apart, about ten seconds in all, idling the main looper each
     * round so callbacks posted by background work can run; the final assert turns a timeout into
     * a test failure instead of a hang.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Assumes the click shows its AlertDialog at once, so the latest dialog is the one this button
     * opened.
     */
    private ListView open(int id) {
        act.findViewById(id).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * The position doubles as the row id; idling afterwards lets work the click handler posted to
     * the main looper finish before the caller asserts.
     */
    private void pick(int id, int item) {
        open(id).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Maps a sound id to its row, which works because the dialog lists exactly as many rows as
     * AdhanSounds.all returns; an unknown id fails the test with the id as the message.
     */
    private static int index(List<AdhanSounds.Sound> all, String id) {
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(id)) return i;
        throw new AssertionError(id);
    }

    private String text(int id) { return ((TextView) act.findViewById(id)).getText().toString(); }

    @Test public void pickedSoundsAreSavedAndDownloadedAndTestPlaysThem() throws Exception {
        HttpServer s = StubServer.start(0);
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address to build the URL.
        System.setProperty("achamel.remote", "http://127.0.0.1:" + s.getAddress().getPort());
        try {
            List<AdhanSounds.Sound> all = AdhanSounds.all(app);
            ListView list = open(R.id.ad_sound);
            assertEquals(all.size(), list.getCount());
            // A sound not yet on disk is labelled with a trailing ⤓ mark in the list.
            assertTrue(list.getItemAtPosition(index(all, "qazabri")).toString().endsWith("⤓"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

            pick(R.id.ad_sound, index(all, "qazabri"));
            File f = new File(app.getFilesDir(), "adan/qazabri.mp3");
            // Both conditions are awaited because the button label only loses the mark once the
            // download has finished.
            waitFor(() -> f.isFile() && !text(R.id.ad_sound).endsWith("⤓"));
            assertEquals("qazabri", prefs.sound());
            // The downloaded file must have exactly the size of the file the local server serves
            // for this sound.
            assertEquals(Files.size(new File("stubs/data/assabile/adhan_3435370/f77bff859f61.mp3").toPath()), f.length());

            // The Friday picker saves to its own preference, separate from the everyday sound.
            pick(R.id.ad_jumua_sound, index(all, "marrouch"));
            waitFor(() -> new File(app.getFilesDir(), "adan/marrouch.mp3").isFile());
            assertEquals("marrouch", prefs.jumuaSound());

            // The stand-in lacks this one: the download fails and leaves no file.
            pick(R.id.ad_fajr_sound, index(all, "madinah"));
            // The expected toast formats the download-error string with the HTTP status text.
            String error = act.getString(R.string.adhan_download_error, "HTTP 404");
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The choice is kept even though its download failed, and neither the final file nor
            // its .tmp partial is left behind.
            assertEquals("madinah", prefs.fajrSound());
            assertFalse(new File(app.getFilesDir(), "adan/madinah.mp3").exists());
            assertFalse(new File(app.getFilesDir(), "adan/madinah.mp3.tmp").exists());

            // Each test button starts AdhanService with a "sound" extra; started services are
            // consumed in order, so the Friday one is read first.
            act.findViewById(R.id.ad_jumua_test).performClick();
            assertEquals("marrouch", shadowOf(app).getNextStartedService().getStringExtra("sound"));
            act.findViewById(R.id.ad_test).performClick();
            Intent test = shadowOf(app).getNextStartedService();
            assertEquals("qazabri", test.getStringExtra("sound"));
            // Every data source gets a 1000 ms duration with no preparation delay so the shadow
            // player accepts it, and the create listener captures the shadow of the player the
            // service makes.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
            ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
            // Running the service with the captured intent must make it play the file that was
            // downloaded earlier.
            Robolectric.buildService(AdhanService.class, test).create().startCommand(0, 1);
            assertEquals(DataSource.toDataSource(f.getPath()), player[0].getDataSource());
        } finally {
            // Stopping the server and clearing the property keeps later tests from pointing at a
            // dead address.
            s.stop(0);
            System.clearProperty("achamel.remote");
        }
    }

    @Test public void importSelectsAPersonalSoundThatDeleteRemoves() throws Exception {
        // Four known bytes let the copy's size prove the content was copied.
        File src = File.createTempFile("import", ".mp3");
        Files.write(src.toPath(), new byte[]{1, 2, 3, 4});
        act.findViewById(R.id.ad_import).performClick();
        // The import button must ask for a document with ACTION_OPEN_DOCUMENT; the result is then
        // fed back with a file URI.
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        waitFor(() -> prefs.sound().startsWith("perso:"));
        // An imported sound's id is "perso:" followed by a file name, and the six-character prefix
        // is stripped to find that file under adan/perso.
        File copy = new File(app.getFilesDir(), "adan/perso/" + prefs.sound().substring(6));
        assertEquals(4, copy.length());
        assertEquals(act.getString(R.string.adhan_imported), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, act.findViewById(R.id.ad_delete).getVisibility());

        // Deleting asks for confirmation; after the positive button, the selection falls back to
        // "adan" and the delete button is hidden.
        act.findViewById(R.id.ad_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy.exists());
        assertEquals("adan", prefs.sound());
        assertEquals(View.GONE, act.findViewById(R.id.ad_delete).getVisibility());

        // Importing a file that does not exist shows the import error toast and leaves the
        // selection unchanged.
        act.findViewById(R.id.ad_import).performClick();
        req = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(req, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(src.getParent(), "missing.mp3"))));
        String error = act.getString(R.string.adhan_import_error);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("adan", prefs.sound());
    }

    @Test public void jumuaReminderMinutesAreSavedAndArmed() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Row 2 of the reminder dialog stands for 30 minutes, as the following assertions require.
        pick(R.id.ad_jumua_reminder, 2);
        assertEquals(30, prefs.jumuaReminder());
        assertTrue(text(R.id.ad_jumua_reminder).endsWith(act.getString(R.string.jumua_reminder_min, 30)));
        // Walks forward a day at a time from today for the saved city, and on each Friday takes
        // Dhuhr minus 30 minutes, stopping at the first result later than now; non-Friday days
        // leave the result at 0, so the loop keeps going.
        long now = System.currentTimeMillis(), at = 0;
        for (LocalDate d = Adan.service().today(prefs.city(), now); at <= now; d = d.plusDays(1))
            if (Jumua.isFriday(d)) at = Adan.service().day(prefs.city(), d).utc(Prayer.DHUHR) - 30 * 60_000L;
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(at, a.triggerAtTime);
        // The alarm's pending intent must carry the Friday reminder action.
        assertEquals("ma.achamel.action.JUMUA_REMINDER", shadowOf(a.operation).getSavedIntent().getAction());

        // Row 0 turns the reminder off, which must also cancel every scheduled alarm.
        pick(R.id.ad_jumua_reminder, 0);
        assertEquals(0, prefs.jumuaReminder());
        assertTrue(text(R.id.ad_jumua_reminder).endsWith(act.getString(R.string.jumua_reminder_off)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}

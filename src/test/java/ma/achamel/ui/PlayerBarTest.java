/*
 * Exercises the reader's player bar in Robolectric against a local stub HTTP server and a
 * PlaybackService bound in-process. setUp starts the server, points the "achamel.remote" system
 * property at it and registers the service's binder so the activity's media controller connects to
 * it; tearDown undoes all three. Each test opens QuranActivity through open, which records every
 * later change of the status line into statuses. Tests then click bar buttons or menu items and
 * poll the service's player or the status text with waitFor. The download test fakes
 * DownloadManager's completion with finish.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;
import androidx.viewpager2.widget.ViewPager2;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import ma.achamel.R;
import ma.achamel.audio.PlaybackService;
import ma.achamel.audio.TimingRepository;
import ma.achamel.data.Prefs;

@RunWith(RobolectricTestRunner.class)
public class PlayerBarTest {

    private HttpServer server;
    private String base;
    private ServiceController<PlaybackService> service;
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        VerseActivityTest.forget(TimingRepository.class);
        // Port 0 lets the system choose a free port, so base is built from the port actually bound
        // and the URL assertions compare against it.
        server = stubs.StubServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every remote audio URL the tests expect starts with this base, so the property must be
        // set before any activity is built.
        System.setProperty("achamel.remote", base);
        // The host binds the controller to the service the manifest names.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlaybackService.class).create();
        // Handing the session binder to the shadow application means any bindService for this
        // component name reaches this one service instance, which player() then reads.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    @After
    public void tearDown() {
        // The service is destroyed, the stub stopped with zero delay and the property cleared, so
        // no test inherits a session, a port or a remote base.
        service.destroy();
        server.stop(0);
        System.clearProperty("achamel.remote");
    }

    private Player player() {
        // The tests read playlist, speed and play state straight from the session's player rather
        // than through the activity's controls.
        return service.get().onGetSession(null).getPlayer();
    }

    /** Runs the main looper and the clock in 50 ms steps until done. */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        // At most 200 rounds: 200 × 50 ms = 10 s of looper time and 200 × 20 ms = 4 s of real
        // time. The real sleep lets threads off the main looper, such as the stub server and
        // downloads, post their results.
        for (int i = 0; i < 200 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop so that one never met fails with
        // "timed out".
        assertTrue("timed out", done.get());
    }

    private QuranActivity open(int surah) throws InterruptedException {
        QuranActivity a = Robolectric.buildActivity(QuranActivity.class,
                new Intent().putExtra("surah", surah)).setup().get();
        TextView status = a.findViewById(R.id.pl_status);
        // The watcher is added after setup(), so statuses holds only changes made from here on,
        // including short-lived texts the status line no longer shows.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        // Each test starts from the state where the status line shows the pl_hint string.
        waitFor(() -> status.getText().toString().equals(a.getString(R.string.pl_hint)));
        return a;
    }

    private String status(QuranActivity a) {
        return ((TextView) a.findViewById(R.id.pl_status)).getText().toString();
    }

    @Test
    public void playsChosenReciterFromServerWithControlsAndFollowsTimings() throws Exception {
        QuranActivity a = open(1);
        // Item 1 of the reciter dialog is stored as "koshi" in Prefs.
        a.findViewById(R.id.pl_reciter).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 1, 1);
        assertEquals("koshi", new Prefs(a).reciter());
        a.findViewById(R.id.pl_repeat).performClick();
        assertEquals(a.getString(R.string.pl_repeat_on), status(a));

        a.findViewById(R.id.pl_play).performClick();
        // 114 items, one per surah; each URL is base, reciter, then the three-digit surah number,
        // so surah 1 gives 001.mp3 and surah 114 gives 114.mp3. The verse timings for surah 1 are
        // also saved under minutages/koshi in the files dir.
        waitFor(() -> player().getMediaItemCount() == 114 && player().isPlaying());
        assertEquals(base + "/koshi/001.mp3", player().getMediaItemAt(0).localConfiguration.uri.toString());
        assertEquals(base + "/koshi/114.mp3", player().getMediaItemAt(113).localConfiguration.uri.toString());
        assertTrue(new File(a.getFilesDir(), "minutages/koshi/001.json").isFile());

        a.findViewById(R.id.pl_next).performClick();
        waitFor(() -> status(a).equals("Al-Fatihah 1:2 · Laayoun El Kouchi"));
        // Twenty more 50 ms steps, one second of looper time, must leave the status on 1:2 while
        // repeat is on.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("Al-Fatihah 1:2 · Laayoun El Kouchi", status(a));          // repeat holds it
        a.findViewById(R.id.pl_prev).performClick();
        waitFor(() -> status(a).equals("Al-Fatihah 1:1 · Laayoun El Kouchi"));

        a.findViewById(R.id.pl_speed).performClick();
        // One press of the speed button gives 1.25 on the player and the same value in Prefs.
        waitFor(() -> player().getPlaybackParameters().speed == 1.25f);
        assertEquals(1.25f, new Prefs(a).speed(), 0);

        // A second press of play pauses, and the button's content description goes back to
        // pl_play.
        a.findViewById(R.id.pl_play).performClick();
        waitFor(() -> !player().isPlaying());
        assertEquals(a.getString(R.string.pl_play), a.findViewById(R.id.pl_play).getContentDescription());

        // With repeat off, playback runs past 1:7, the last verse of surah 1, into surah 2, and
        // the pager moves to index 1, page 2; statuses proves 1:7 was shown on the way.
        a.findViewById(R.id.pl_repeat).performClick();
        a.findViewById(R.id.pl_play).performClick();
        ViewPager2 pager = a.findViewById(R.id.pager);
        waitFor(() -> pager.getCurrentItem() == 1);                            // page 2
        assertTrue(statuses.contains("Al-Fatihah 1:7 · Laayoun El Kouchi"));
        assertTrue(status(a).startsWith("Al-Baqarah 2:"));
    }

    @Test
    public void missingTimingsAndAudioShowNoTimingThenUnavailable() throws Exception {
        QuranActivity a = open(112);
        a.findViewById(R.id.pl_play).performClick();
        // Starting at surah 112 queues 112, 113 and 114, three items; the no-timing status must
        // appear before the "Audio unavailable: " error.
        waitFor(() -> status(a).startsWith("Audio unavailable: "));
        assertEquals(3, player().getMediaItemCount());                          // 112 to 114
        assertTrue(statuses.contains(a.getString(R.string.pl_no_timing)));
    }

    @Test
    public void downloadsGoToDownloadManagerAndReceiverFinishesThem() throws Exception {
        QuranActivity a = open(1);
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        // Downloads land in the app's external Music folder; the request fetches
        // base/omar_warsh/001.mp3 into qazabri/001.mp3.part there.
        File music = a.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        shadowOf(a).clickMenuItem(R.id.action_download);
        assertEquals(a.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        DownloadManager.Request one = dm.getRequest(0);                             // ids count from 0
        assertEquals(Uri.parse(base + "/omar_warsh/001.mp3"), shadowOf(one).getUri());
        assertEquals(Uri.fromFile(new File(music, "qazabri/001.mp3.part")), shadowOf(one).getDestination());

        // On a successful status the receiver renames the .part file to its final name, so a
        // second download of the same surah only shows download_exists.
        finish(a, one, 0, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(new File(music, "qazabri/001.mp3").isFile());
        assertFalse(new File(music, "qazabri/001.mp3.part").exists());
        shadowOf(a).clickMenuItem(R.id.action_download);
        assertEquals(a.getString(R.string.download_exists), ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.action_download_all);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Download-all after the confirm button queues the 113 surahs not yet on disk, 114
        // requests in all counting the first.
        assertEquals(1 + 113, dm.getRequestCount());                           // 001 is there
        DownloadManager.Request two = dm.getRequest(1);
        assertEquals(Uri.fromFile(new File(music, "qazabri/002.mp3.part")), shadowOf(two).getDestination());
        // A failed status removes the .part file and leaves no final file.
        finish(a, two, 1, DownloadManager.STATUS_FAILED);
        assertFalse(new File(music, "qazabri/002.mp3.part").exists());
        assertFalse(new File(music, "qazabri/002.mp3").exists());

        // With 001.mp3 on disk the queue still has 114 items, but item 0 is the local file URI
        // instead of a remote URL.
        a.findViewById(R.id.pl_play).performClick();                           // offline now
        waitFor(() -> player().getMediaItemCount() == 114);
        assertEquals(Uri.fromFile(new File(music, "qazabri/001.mp3")), player().getMediaItemAt(0).localConfiguration.uri);
    }

    /** What the host's DownloadManager does at the end: the file, the status, the broadcast. */
    private static void finish(QuranActivity a, DownloadManager.Request r, long id, int status) throws Exception {
        // The shadow DownloadManager writes no file, so one byte is written to the destination
        // path, the status set and ACTION_DOWNLOAD_COMPLETE broadcast with the id. The looper is
        // idled so the app's receiver handles it before the caller asserts.
        File part = new File(shadowOf(r).getDestination().getPath());
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), new byte[] {1});
        shadowOf(r).setStatus(status);
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

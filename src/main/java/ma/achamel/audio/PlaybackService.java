package ma.achamel.audio;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Hintergrund-Wiedergabe der Rezitation: ein ExoPlayer hinter einer MediaSession, an die sich
 * der MediaController des Lesers bindet. Die Quelle jedes Eintrags wird aus seiner Medien-ID
 * ("koshi:2") neu bestimmt, lokale Datei vor Stream.
 */
public class PlaybackService extends MediaSessionService {

    private MediaSession session;

    @Override public void onCreate() {
        super.onCreate();
        // Handles audio focus and pauses when headphones are unplugged.
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        session = new MediaSession.Builder(this, player)
                .setCallback(new MediaSession.Callback() {
                    @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
                            MediaSession s, MediaSession.ControllerInfo controller,
                            List<MediaItem> items) {
                        List<MediaItem> out = new ArrayList<>(items.size());
                        for (MediaItem item : items) {
                            // An id that does not parse keeps the item as sent.
                            Object[] id = Reciter.parseMediaId(item.mediaId);
                            out.add(id == null ? item : item.buildUpon().setUri(AudioFiles.uri(
                                    PlaybackService.this, (Reciter) id[0], (Integer) id[1])).build());
                        }
                        return Futures.immediateFuture(out);
                    }
                })
                .build();
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override public void onDestroy() {
        session.getPlayer().release();
        session.release();
        super.onDestroy();
    }
}

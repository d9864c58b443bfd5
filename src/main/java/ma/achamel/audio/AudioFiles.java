package ma.achamel.audio;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Lokale Surah-Aufnahmen. Dateien landen unter <code>Music/</code> der App:
 * <code>&lt;Rezitator-id&gt;/&lt;nnn&gt;.mp3</code>.
 *
 * Downloads enden auf <code>.part</code> und werden erst nach
 * erfolgreichem Abschluss (siehe {@link DownloadReceiver}) umbenannt; so ist
 * eine Teil-Datei nie als fertig zu erkennen.
 */
public final class AudioFiles {

    private static final String PART = ".part";

    private AudioFiles() {}

    /** Relativer Pfad unter Music/, z. B. "qazabri/001.mp3". */
    private static String relative(Reciter r, int surah) {
        // Zero-padded: reciter "koshi", surah 2 → "koshi/002.mp3".
        return r.id + "/" + String.format(Locale.ROOT, "%03d", surah) + ".mp3";
    }

    /** Absoluter Pfad der lokalen Datei (existiert eventuell noch nicht). */
    public static File file(Context context, Reciter r, int surah) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                relative(r, surah));
    }

    public static boolean isDownloaded(Context context, Reciter r, int surah) {
        // True only under the final name. A ".part" file never counts as downloaded.
        return file(context, r, surah).isFile();
    }

    /** Quelle für Lesen/Spielen: lokale Datei wenn vorhanden, sonst das Netz-Stream. */
    public static Uri uri(Context context, Reciter r, int surah) {
        File f = file(context, r, surah);
        // Without a local file, the recitation streams from the reciter's URL.
        return f.isFile() ? Uri.fromFile(f) : Uri.parse(r.audioFor(surah));
    }

    /**
     * Startet den Hintergrund-Download (DownloadManager).
     *
     * @return false wenn bereits lokal vorhanden (kein Download nötig)
     */
    public static boolean download(Context context, Reciter r, int surah, String title) {
        // Returns false without enqueuing anything.
        if (isDownloaded(context, r, surah)) return false;
        File part = new File(file(context, r, surah).getPath() + PART);
        // Clears a leftover partial so it does not occupy the destination name.
        if (part.exists()) part.delete(); // unvollständigen Versuch verwerfen
        DownloadManager dm = (DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(r.audioFor(surah)))
                .setTitle(title)
                .setDescription(r.name)
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(
                        context, Environment.DIRECTORY_MUSIC, relative(r, surah) + PART);
        dm.enqueue(req);
        return true;
    }

    /** Benennt eine fertige .part-Datei auf ihren endgültigen Namen um. */
    static void completePart(File part) {
        // Does nothing for null or for names without the suffix, so a finished file is never
        // renamed.
        if (part == null || !part.getName().endsWith(PART)) return;
        String path = part.getPath();
        // Strips the suffix: ".../koshi/002.mp3.part" → ".../koshi/002.mp3".
        File target = new File(path.substring(0, path.length() - PART.length()));
        //noinspection ResultOfMethodCallIgnored
        part.renameTo(target);
    }
}

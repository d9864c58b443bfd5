/*
 * Downloads per-surah tafsir JSON for one of the listed sources when it is first needed, keeps it
 * gzip-compressed under the app's files directory, and returns parsed ayah-to-text maps. surah()
 * looks in a static in-memory cache first, then in the disk file, and calls download() only when
 * the file is absent; TafsirParser then turns the file into a map. If parsing fails, the file is
 * deleted so that the next call downloads it again. The memory cache is shared by all instances,
 * and every access to it is synchronized on the map itself.
 */
package ma.achamel.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ma.achamel.core.TafsirParser;

/**
 * Tafsir offline. Chaque tafsir (un fichier JSON par sourate) se télécharge à la
 * demande et se garde compressé (.json.gz) dans filesDir/tafsir/&lt;source&gt;/.
 * Une petite cache mémoire évite le re-parsing.
 */
public final class TafsirRepository {

    /**
     * Describes one tafsir source: id names the local subdirectory and forms the cache key, and
     * slug is substituted into the download path.
     */
    public static final class Source {
        public final String id, slug, nameAr, shortAr, nameLatin, author;
        Source(String id, String slug, String nameAr, String shortAr, String nameLatin, String author) {
            this.id = id; this.slug = slug; this.nameAr = nameAr; this.shortAr = shortAr;
            this.nameLatin = nameLatin; this.author = author;
        }
    }

    /**
     * Order matters, because find() falls back to the first entry.
     */
    public static final List<Source> SOURCES = Arrays.asList(
            new Source("tabari", "ar-tafsir-al-tabari", "جامع البيان عن تأويل آي القرآن",
                    "تفسير الطبري", "Tafsir at-Tabari", "الإمام أبو جعفر محمد بن جرير الطبري (ت 310 هـ)"),
            new Source("ibnkathir", "ar-tafsir-ibn-kathir", "تفسير القرآن العظيم",
                    "تفسير ابن كثير", "Tafsir Ibn Kathir", "الإمام أبو الفداء إسماعيل بن كثير (ت 774 هـ)"));

    /**
     * The %s receives the source slug and the %d receives the surah number; it is formatted with
     * Locale.ROOT so the digits stay ASCII.
     */
    private static final String BASE_URL =
            "https://raw.githubusercontent.com/spa5k/tafsir_api/v1.2.1/tafsir/%s/%d.json";

    private static final int MEMORY_SURAHS = 6;
    /**
     * The map is created with access order (third argument true), so get() moves an entry to the
     * end, and removeEldestEntry drops the least recently used surah as soon as a seventh one is
     * inserted. LinkedHashMap is not thread-safe, which is why every use of it is synchronized.
     */
    private static final Map<String, Map<Integer, String>> MEMORY =
            new LinkedHashMap<String, Map<Integer, String>>(8, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Map<Integer, String>> e) {
                    return size() > MEMORY_SURAHS;
                }
            };

    private final File dir;

    public TafsirRepository(Context context) {
        dir = new File(context.getApplicationContext().getFilesDir(), "tafsir");
    }

    /**
     * A null or unknown id matches nothing, so the first source is returned instead of null.
     */
    public static Source find(String id) {
        for (Source s : SOURCES) if (s.id.equals(id)) return s;
        return SOURCES.get(0);
    }

    private File file(Source s, int surah) {
        // The surah number is zero-padded to three digits: surah 2 gives "002.json.gz" and surah
        // 114 gives "114.json.gz".
        return new File(new File(dir, s.id), String.format(Locale.ROOT, "%03d.json.gz", surah));
    }

    /** Sourates déjà présentes sur le téléphone (hors-ligne). */
    public boolean isCached(Source s, int surah) {
        return file(s, surah).isFile();
    }

    /**
     * Tafsir d'une sourate (ayah → texte), téléchargé au besoin. BLOQUANT :
     * à appeler hors du thread UI.
     */
    public Map<Integer, String> surah(Source s, int surah) throws IOException {
        // For example, the key for Ibn Kathir on surah 2 is "ibnkathir:2".
        String key = s.id + ":" + surah;
        // The lock is held only for this lookup, so disk and network work below run without
        // blocking other callers.
        synchronized (MEMORY) {
            Map<Integer, String> m = MEMORY.get(key);
            if (m != null) return m;
        }
        File f = file(s, surah);
        // Only presence is checked; a half-written file cannot sit at this path, because
        // download() writes to a .tmp file and renames it.
        if (!f.isFile()) {
            download(s, surah, f);
        }
        Map<Integer, String> result;
        try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
            result = TafsirParser.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            f.delete(); // fichier corrompu : on le refera
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Only a successfully parsed map reaches the cache.
        synchronized (MEMORY) { MEMORY.put(key, result); }
        return result;
    }

    private static void download(Source s, int surah, File target) throws IOException {
        File parent = target.getParentFile();
        // The source directory is created on the first download; a failure to create it becomes an
        // IOException.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(
                ma.achamel.core.Streams.remote(String.format(Locale.ROOT, BASE_URL, s.slug, surah))).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        File tmp = new File(target.getPath() + ".tmp");
        try {
            // Any status other than 200 aborts before anything is written.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream();
                 OutputStream out = new GZIPOutputStream(new FileOutputStream(tmp))) {
                // Raw response bytes are compressed as they are copied, so the file on disk is
                // always gzip.
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // The target appears only after the stream is fully written and closed.
            if (!tmp.renameTo(target)) throw new IOException("rename " + tmp);
        } finally {
            c.disconnect();
            // This removes the partial .tmp file after any failure; after a successful rename it
            // no longer exists.
            if (tmp.exists()) tmp.delete();
        }
    }
}

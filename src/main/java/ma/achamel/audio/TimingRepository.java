package ma.achamel.audio;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Liefert die Versgrenzen (Minutage) einer Aufnahme — aus der mp3quran-API, mit
 * Cache im internen Speicher. So funktioniert die Vers-Hervorhebung offline nach
 * dem ersten Abruf.
 */
public final class TimingRepository {

    private static final String API =
            "https://mp3quran.net/api/v3/ayat_timing?surah=%d&read=%d";

    private static final Gson GSON = new Gson();
    /** Pro-Prozess-Cache, key = mediaId (eine Sura eines Rezitators ist eindeutig). */
    private static final Map<String, List<AyahTiming>> MEMORY = new ConcurrentHashMap<>();

    private final File cacheDir;

    public TimingRepository(Context context) {
        // Cache layout: files/minutages/<reciter id>/<nnn>.json.
        this.cacheDir = new File(context.getApplicationContext().getFilesDir(), "minutages");
    }

    private File cacheFile(Reciter r, int surah) {
        return new File(new File(cacheDir, r.id),
                String.format(Locale.ROOT, "%03d.json", surah));
    }

    /**
     * Sofort verfügbare Versgrenzen aus dem Speicher-Cache, ohne je zu blockieren —
     * oder {@code null}, wenn noch nicht geladen. Für den UI-Thread, der dann nie
     * Netz oder Datei anrührt.
     */
    public List<AyahTiming> peek(Reciter r, int surah) {
        // Reads only the map, so it never blocks. It stays null until get() has succeeded once for
        // this key.
        return MEMORY.get(r.mediaId(surah));
    }

    /**
     * Liefert die Versgrenzen; vom Netz + auf Platte gecached. <b>Blockiert</b>
     * (immer im Hintergrund-Thread aufrufen) — trifft Netz, wenn nicht gecached.
     * Wirft, falls nicht gecached UND Netz nicht erreichbar ist.
     */
    public List<AyahTiming> get(Reciter r, int surah) throws IOException {
        String key = r.mediaId(surah);
        List<AyahTiming> inMemory = MEMORY.get(key);
        if (inMemory != null) return inMemory;

        File file = cacheFile(r, surah);
        List<AyahTiming> timings = null;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                timings = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<List<AyahTiming>>() {}.getType());
            } catch (RuntimeException e) {
                timings = null; // beschädigter Cache → neu laden
            }
        }

        if (timings == null) {
            timings = download(r, surah);
            File dir = file.getParentFile();
            // If the directory cannot be created, the timings are returned and cached in memory
            // but not written to disk.
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                try (Writer w = new OutputStreamWriter(
                        new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    GSON.toJson(timings, w);
                }
            }
        }
        // Filled only after a successful read or download. A failure leaves the key absent, so the
        // next call retries.
        MEMORY.put(key, timings);
        return timings;
    }

    private static List<AyahTiming> download(Reciter r, int surah) throws IOException {
        URL url = new URL(ma.achamel.core.Streams.remote(String.format(Locale.ROOT, API, surah, r.readId)));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // 15 s to connect, 20 s between reads.
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            List<int[]> raw = new ArrayList<>(); // {ayah, start, end|-1}
            try (JsonReader j = new JsonReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                j.beginArray();
                while (j.hasNext()) {
                    // Sentinels: ayah 0 and start -1 mean "missing". Entries without a positive
                    // ayah or a non-negative start are dropped.
                    int ayah = 0, start = -1, end = -1;
                    j.beginObject();
                    while (j.hasNext()) {
                        String n = j.nextName();
                        // JSON null values are consumed and treated as absent fields.
                        if (j.peek() == JsonToken.NULL) { j.nextNull(); continue; }
                        switch (n) {
                            case "ayah":       ayah  = j.nextInt(); break;
                            case "start_time": start = j.nextInt(); break;
                            case "end_time":   end   = j.nextInt(); break;
                            // Unknown fields are skipped so extra API fields do not break parsing.
                            default:           j.skipValue();
                        }
                    }
                    j.endObject();
                    if (ayah > 0 && start >= 0) raw.add(new int[] {ayah, start, end});
                }
                j.endArray();
            }
            // Sorting by verse makes the next element's start usable as a missing end and keeps
            // the last verse last for AyahTiming.at.
            raw.sort(Comparator.comparingInt(a -> a[0]));
            List<AyahTiming> out = new ArrayList<>(raw.size());
            for (int i = 0; i < raw.size(); i++) {
                int[] t = raw.get(i);
                // Fehlendes Ende: Beginn des nächsten Verses, sonst der eigene Beginn.
                int end = t[2] >= 0 ? t[2]
                        : (i + 1 < raw.size() ? raw.get(i + 1)[1] : t[1]);
                // Ayah 3 starts at 12000 with no end and ayah 4 starts at 15500, so ayah 3 ends at
                // 15500. A final verse with no end gets a zero-length window.
                out.add(new AyahTiming(t[0], t[1], end));
            }
            // An empty result is thrown as an error, so an empty list is never cached to memory or
            // disk.
            if (out.isEmpty()) throw new IOException("minutage vide");
            return out;
        } finally {
            c.disconnect();
        }
    }
}

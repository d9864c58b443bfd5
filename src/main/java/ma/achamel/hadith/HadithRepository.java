/*
 * Loads the bundled Bukhari and Muslim collections once on a single background thread and hands
 * the resulting HadithLibrary to callers on the main thread. Callers arriving while a load is
 * running are queued and notified together. On failure, every queued error callback receives the
 * exception, and the next load() call starts over. peek() returns the library, or null, without
 * starting a load.
 */
package ma.achamel.hadith;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Chargement (asynchrone, sur thread de fond) et fourniture de la bibliothèque. */
public final class HadithRepository {

    /**
     * Declared volatile so the fast path in load() and peek() can read the published library
     * without locking.
     */
    private static volatile HadithLibrary library;
    /**
     * Read and written only while holding the waiting lock.
     */
    private static boolean loading;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Consumer<HadithLibrary>> waiting = new ArrayList<>();
    private static final List<Consumer<Exception>> failing = new ArrayList<>();

    private HadithRepository() {}

    public static HadithLibrary peek() { return library; }

    /** Charge les collections bundlées puis rappelle sur le thread principal. */
    public static void load(Context context, Consumer<HadithLibrary> onReady, Consumer<Exception> onError) {
        // Once the library is loaded, onReady runs at once on the caller's thread rather than
        // being posted.
        if (library != null) { onReady.accept(library); return; }
        synchronized (waiting) {
            waiting.add(onReady);
            failing.add(onError);
            // Only the first caller starts a load; later callers just enqueue their callbacks.
            if (loading) return;
            loading = true;
        }
        AssetManager assets = context.getApplicationContext().getAssets();
        EXECUTOR.execute(() -> {
            HadithLibrary lib = null;
            Exception err = null;
            try {
                List<HadithLibrary.Collection> cols = Arrays.asList(
                        open(assets, "bukhari"), open(assets, "muslim"));
                lib = new HadithLibrary(cols);
            } catch (Exception e) {
                err = e;
            }
            HadithLibrary loaded = lib;
            Exception error = err;
            MAIN.post(() -> {
                List<Consumer<HadithLibrary>> ok;
                List<Consumer<Exception>> ko;
                synchronized (waiting) {
                    // library stays null after a failure and loading is cleared, so a later call
                    // retries.
                    library = loaded;
                    loading = false;
                    // Copies are taken so the callbacks run outside the lock, and a callback that
                    // calls load() again does not change the list being iterated.
                    ok = new ArrayList<>(waiting);
                    ko = new ArrayList<>(failing);
                    waiting.clear();
                    failing.clear();
                }
                if (loaded != null) for (Consumer<HadithLibrary> c : ok) c.accept(loaded);
                else for (Consumer<Exception> c : ko) c.accept(error);
            });
        });
    }

    /**
     * Tries the plain .json asset first and then the .json.gz one; if both are missing, the second
     * IOException propagates.
     */
    private static HadithLibrary.Collection open(AssetManager assets, String id) throws IOException {
        InputStream in;
        try {
            in = assets.open("hadith/" + id + ".json");
        } catch (IOException e) {
            // Variante gzip
            in = assets.open("hadith/" + id + ".json.gz");
        }
        // try-with-resources closes whichever stream was opened, even when parsing throws.
        try (InputStream s = in) {
            return HadithLibrary.load(s);
        }
    }
}

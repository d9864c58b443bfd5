package ma.achamel.adkar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Charge assets/adkar/adhkar.json une fois (mémoïsé) et livre le modèle au thread principal.
 */
public final class AdkarRepository {

    /**
     * volatile makes the worker thread's write visible to later callers on other threads.
     */
    private static volatile AdhkarBook book;

    private AdkarRepository() {
    }

    public static void load(Context context, Consumer<AdhkarBook> onReady,
                            Consumer<Exception> onError) {
        // A cached book is delivered synchronously on the caller's thread. Calls made before
        // loading finishes each read the asset again.
        if (book != null) {
            onReady.accept(book);
            return;
        }
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try (InputStream in = app.getAssets().open("adkar/adhkar.json")) {
                AdhkarBook b = AdhkarBook.load(in);
                book = b;
                main.post(() -> onReady.accept(b));
            } catch (Exception e) {
                main.post(() -> onError.accept(e));
            }
        });
        // The read still runs; the thread then ends instead of idling for the process lifetime.
        io.shutdown();
    }
}

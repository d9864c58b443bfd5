package ma.achamel.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ma.achamel.core.MushafLayout;
import ma.achamel.core.QuranCorpus;

/**
 * Données de l'écran Coran : le corpus Warsh et la mise en page mushaf en lignes. Le chargement des
 * assets a lieu hors du fil UI et le résultat est partagé entre les demandeurs.
 */
public final class QuranRepository {

  public interface Callback {
    void onReady(QuranData data);

    void onError(Exception e);
  }

  /** Corpus et mise en page nécessaires à l'écran Coran. */
  public static final class QuranData {
    public final QuranCorpus corpus;
    public final MushafLayout layout;

    QuranData(QuranCorpus corpus, MushafLayout layout) {
      this.corpus = corpus;
      this.layout = layout;
    }
  }

  /**
   * Single thread, so asset reads run one at a time off the UI thread.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final List<Callback> waiting = new ArrayList<>();

  /**
   * Volatile so the unlocked check in load sees the value published from the main thread.
   */
  private static volatile QuranData data;
  /**
   * loading and error are read and written only under the waiting lock.
   */
  private static boolean loading;
  private static Exception error;

  private QuranRepository() {}

  /** Données si déjà chargées (synchrone), sinon null. */
  public static QuranData peek() {
    return data;
  }

  public static void load(Context context, Callback cb) {
    // Fast path: once loaded, the callback runs synchronously on the caller's thread before load
    // returns.
    if (data != null) {
      if (cb != null) cb.onReady(data);
      return;
    }
    synchronized (waiting) {
      if (cb != null) waiting.add(cb);
      // Only the first caller starts a read; later callers are queued and notified by that same
      // read.
      if (loading) return; // la lecture en cours notifiera les demandeurs
      loading = true;
      // After a failure data stays null, so the next load starts a new read.
      error = null;
    }
    AssetManager assets = context.getApplicationContext().getAssets();
    EXECUTOR.execute(
        () -> {
          QuranData d = null;
          Exception err = null;
          // Try-with-resources closes every opened stream even when parsing fails. Any exception,
          // from a missing asset to malformed JSON, is captured in err.
          try (InputStream warsh = assets.open("quran/warsh_kfgqpc_v2-1.json");
              InputStream hizb = assets.open("quran/warsh_hizb.json");
              InputStream thumn = assets.open("quran/warsh_thumn.json")) {
            QuranCorpus corpus = QuranCorpus.load(warsh, hizb, thumn);
            // The mushaf layout needs the parsed corpus, so it is read after it.
            try (InputStream lines = assets.open("quran/warsh_lines.json")) {
              d = new QuranData(corpus, MushafLayout.load(lines, corpus));
            }
          } catch (Exception e) {
            err = e;
          }
          QuranData ready = d;
          Exception failure = err;
          MAIN.post(
              () -> {
                List<Callback> snapshot;
                // State is published and the waiting list is copied under the lock. Callbacks run
                // outside it, so a callback that calls load again adds to a fresh list.
                synchronized (waiting) {
                  data = ready;
                  error = failure;
                  loading = false;
                  snapshot = new ArrayList<>(waiting);
                  waiting.clear();
                }
                for (Callback c : snapshot) {
                  // When ready is null, failure is the caught exception.
                  if (ready != null) c.onReady(ready);
                  else c.onError(failure);
                }
              });
        });
  }

  /** Démarre le chargement sans demandeur à notifier. */
  public static void preload(Context context) {
    // A null callback only starts the read; later load calls share its result.
    load(context, null);
  }
}

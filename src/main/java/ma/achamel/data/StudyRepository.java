/*
 * Loads the study data (glossary, verse map and three editions) once on a background thread and
 * shares the result. The first load call queues its callback, marks loading and submits one task
 * that reads five assets. The task posts to the main looper, which stores the result, resets
 * loading, then drains the queue into onReady or onError. Later calls get the stored Study at
 * once, and peek gives it synchronously. A failed load leaves study null, so the next load
 * retries.
 */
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

import ma.achamel.core.QuranGlossary;
import ma.achamel.core.QuranTranslations;
import ma.achamel.core.VerseMap;

/**
 * Données d'étude : le glossaire gharib Warsh, la correspondance Warsh→Hafs et les trois éditions de
 * traduction. Chargées hors du fil UI à la première demande et partagées ensuite.
 */
public final class StudyRepository {

  public interface Callback {
    void onReady(Study study);

    void onError(Exception e);
  }

  /** Tout ce qu'il faut pour une lecture enrichie. */
  public static final class Study {
    public final QuranGlossary glossary;
    public final VerseMap map;
    public final QuranTranslations.Edition french;
    public final QuranTranslations.Edition english;
    public final QuranTranslations.Edition translit;

    Study(
        QuranGlossary glossary,
        VerseMap map,
        QuranTranslations.Edition french,
        QuranTranslations.Edition english,
        QuranTranslations.Edition translit) {
      this.glossary = glossary;
      this.map = map;
      this.french = french;
      this.english = english;
      this.translit = translit;
    }

    /**
     * true picks the English edition, false the French one; the transliteration is reached only
     * through its field.
     */
    public QuranTranslations.Edition translation(boolean english) {
      return english ? this.english : french;
    }
  }

  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final List<Callback> waiting = new ArrayList<>();

  /**
   * Volatile because load and peek read it outside the lock while the main thread writes it.
   */
  private static volatile Study study;
  private static boolean loading;

  private StudyRepository() {}

  /** Données si déjà chargées (synchrone), sinon null. */
  public static Study peek() {
    return study;
  }

  /**
   * cb may be null to start loading without being notified; when data is cached, cb runs at once
   * on the caller's thread, otherwise later on the main thread.
   */
  public static void load(Context context, Callback cb) {
    if (study != null) {
      if (cb != null) cb.onReady(study);
      return;
    }
    synchronized (waiting) {
      if (cb != null) waiting.add(cb);
      // A load is already running; its posted result will notify the callback just queued.
      if (loading) return;
      loading = true;
    }
    AssetManager assets = context.getApplicationContext().getAssets();
    EXECUTOR.execute(
        () -> {
          Study s = null;
          Exception err = null;
          // Any failure while opening or parsing goes to err and leaves s null; all streams are
          // closed afterwards.
          try (InputStream glossary = assets.open("quran/gharib_warsh.json");
              InputStream map = assets.open("quran/hafs_map.json");
              InputStream french = assets.open("quran/fr_hamidullah.json");
              InputStream english = assets.open("quran/en_sahih.json");
              InputStream translit = assets.open("quran/translit_warsh.json")) {
            s =
                new Study(
                    QuranGlossary.load(glossary),
                    VerseMap.load(map),
                    QuranTranslations.Edition.load(french),
                    QuranTranslations.Edition.load(english),
                    QuranTranslations.Edition.load(translit));
          } catch (Exception e) {
            err = e;
          }
          Study ready = s;
          Exception failure = err;
          MAIN.post(
              () -> {
                List<Callback> snapshot;
                synchronized (waiting) {
                  study = ready;
                  loading = false;
                  // Callbacks run outside the lock on a copy, so one that calls load again cannot
                  // change the list being iterated.
                  snapshot = new ArrayList<>(waiting);
                  waiting.clear();
                }
                for (Callback c : snapshot) {
                  if (ready != null) c.onReady(ready);
                  else c.onError(failure);
                }
              });
        });
  }
}

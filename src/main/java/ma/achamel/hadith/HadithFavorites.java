/*
 * Stores the user's favourite hadiths, with optional notes, as a Gson JSON array under
 * "hadith.favoris" in the "achamel" preferences. Each operation re-reads the whole list through
 * list(), changes it and writes it back with save(). No copy is kept in memory, so separate
 * instances see each other's writes. A favourite is matched by collection id plus global hadith
 * index, and resolve() turns stored entries back into hadiths of a loaded HadithLibrary.
 */
package ma.achamel.hadith;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** Hadiths favoris (+ notes personnelles), identifiés par collection + numéro global. */
public final class HadithFavorites {

    /**
     * The fields are plain and public so Gson can fill them by reflection; note stays null until
     * setNote().
     */
    public static final class Favorite {
        public String col;   // id de collection
        public int idx;      // index global du hadith
        public long at;      // ms epoch
        public String note;
    }

    private final SharedPreferences sp;
    private static final Gson GSON = new Gson();

    public HadithFavorites(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("achamel", Context.MODE_PRIVATE);
    }

    /**
     * Malformed JSON or a null result yields a fresh empty list, which callers can modify.
     */
    public List<Favorite> list() {
        List<Favorite> l;
        try {
            l = GSON.fromJson(sp.getString("hadith.favoris", "[]"),
                    new TypeToken<List<Favorite>>(){}.getType());
        } catch (RuntimeException e) {
            l = null;
        }
        return l != null ? l : new ArrayList<>();
    }

    private void save(List<Favorite> l) {
        // apply() writes asynchronously; later list() calls already see the new value through the
        // same SharedPreferences.
        sp.edit().putString("hadith.favoris", GSON.toJson(l)).apply();
    }

    public Favorite find(HadithLibrary.Hadith h) {
        for (Favorite f : list()) {
            if (f.col.equals(h.collection.id) && f.idx == h.index) return f;
        }
        return null;
    }

    public boolean contains(HadithLibrary.Hadith h) { return find(h) != null; }

    /** Bascule. Retourne true si ajouté. */
    public boolean toggle(HadithLibrary.Hadith h) {
        List<Favorite> l = list();
        // Every matching entry is removed. When none matched, a new entry is inserted at the
        // front, so the list runs newest first.
        boolean removed = l.removeIf(f -> f.col.equals(h.collection.id) && f.idx == h.index);
        if (!removed) {
            Favorite f = new Favorite();
            f.col = h.collection.id;
            f.idx = h.index;
            f.at = System.currentTimeMillis();
            l.add(0, f);
        }
        save(l);
        return !removed;
    }

    public void setNote(HadithLibrary.Hadith h, String note) {
        List<Favorite> l = list();
        for (Favorite f : l) {
            // This sets the note on each matching entry; if the hadith is not a favourite, nothing
            // changes, but the list is still saved.
            if (f.col.equals(h.collection.id) && f.idx == h.index) f.note = note;
        }
        save(l);
    }

    public List<HadithLibrary.Hadith> resolve(HadithLibrary lib) {
        List<HadithLibrary.Hadith> out = new ArrayList<>();
        for (Favorite f : list()) {
            HadithLibrary.Collection c = lib.find(f.col);
            // Entries whose collection is not loaded or whose index is out of range are skipped,
            // and the stored order is kept.
            if (c != null && f.idx >= 0 && f.idx < c.hadiths.size()) out.add(c.hadiths.get(f.idx));
        }
        return out;
    }
}

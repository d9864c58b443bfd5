package ma.achamel.adkar;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.Map;

/**
 * Compteurs restants par invocation d'une catégorie d'adkar, pour le jour courant.
 * Les entrées des jours précédents sont purgées à l'ouverture.
 */
public final class AdkarProgress {

    private final SharedPreferences sp;
    private final String prefix;
    private final String key;

    public AdkarProgress(Context context, String categoryId) {
        sp = context.getApplicationContext().getSharedPreferences("adkar", Context.MODE_PRIVATE);
        prefix = categoryId + ":";
        // LocalDate.now() uses the device zone and is fixed at construction. An instance kept past
        // midnight keeps writing under the old date.
        key = prefix + LocalDate.now();
        // Purge les entrées des jours précédents : le "restant" ne doit jamais reprendre tel quel.
        SharedPreferences.Editor e = sp.edit();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            // Keys have the form "<category>:<date>:<index>". Only this category's keys from other
            // dates are dropped.
            if (entry.getKey().startsWith(prefix) && !entry.getKey().startsWith(key + ":")) {
                e.remove(entry.getKey());
            }
        }
        e.apply();
    }

    /** Restant pour l'invocation i ({@code count} si rien n'est enregistré). */
    public int left(int i, int count) {
        // Keys are per index, so reordering a category's items shifts the saved counters.
        return sp.getInt(key + ":" + i, count);
    }

    public void set(int i, int left) {
        sp.edit().putInt(key + ":" + i, left).apply();
    }

    public void reset() {
        SharedPreferences.Editor e = sp.edit();
        // Removes every date of this category, today included.
        for (String k : sp.getAll().keySet()) {
            if (k.startsWith(prefix)) {
                e.remove(k);
            }
        }
        e.apply();
    }
}

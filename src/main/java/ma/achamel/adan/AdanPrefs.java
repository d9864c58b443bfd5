package ma.achamel.adan;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Set;

/** Adhan settings ({@code adan.*}) in the shared prefs file. */
public final class AdanPrefs {

    private final SharedPreferences sp;

    public AdanPrefs(Context c) {
        // The application context is used so that holding this object never keeps an activity
        // alive.
        sp = c.getApplicationContext().getSharedPreferences("achamel", Context.MODE_PRIVATE);
    }

    /** The city whose times the adhan follows. */
    public City city() {
        // With nothing stored, the id "casablanca" is looked up.
        return MoroccanCities.findOrDefault(sp.getString("adan.ville", "casablanca"));
    }
    public void setCity(String id) { sp.edit().putString("adan.ville", id).apply(); }

    /** Adhan on/off. Off until the user turns it on. */
    public boolean on() { return sp.getBoolean("adan.on", false); }
    public void setOn(boolean v) { sp.edit().putBoolean("adan.on", v).apply(); }

    /** Which recording plays ({@link AdhanSounds}). */
    public String sound() { return sp.getString("adan.sound", "adan"); }
    public void setSound(String id) { sp.edit().putString("adan.sound", id).apply(); }

    /** Which recording plays at Fajr. A stored "adan-fajr" reads as the regular adhan. */
    public String fajrSound() {
        String id = sp.getString("adan.fajr", "adan");
        return "adan-fajr".equals(id) ? "adan" : id;
    }
    public void setFajrSound(String id) { sp.edit().putString("adan.fajr", id).apply(); }

    public int volume() { return sp.getInt("adan.volume", 90); }
    /**
     * Stored clamped to 0–100, so 150 is saved as 100 and -5 as 0. AdhanService reads it back as a
     * percentage.
     */
    public void setVolume(int v) { sp.edit().putInt("adan.volume", Math.max(0, Math.min(100, v))).apply(); }

    /** Whether the adhan plays at Dhuhr on Fridays. On by default. */
    public boolean jumuaAdhan() { return sp.getBoolean("adan.jumua.on", true); }
    public void setJumuaAdhan(boolean v) { sp.edit().putBoolean("adan.jumua.on", v).apply(); }

    /** The recording for the Friday adhan. */
    public String jumuaSound() { return sp.getString("adan.jumua.sound", "adan"); }
    public void setJumuaSound(String id) { sp.edit().putString("adan.jumua.sound", id).apply(); }

    /** Minutes before Dhuhr on Friday to remind about Jumua; 0 means no reminder. Off by default. */
    public int jumuaReminder() { return sp.getInt("adan.jumua.rappel", 0); }
    /**
     * Negative minutes are stored as 0, which turns the reminder off.
     */
    public void setJumuaReminder(int minutes) { sp.edit().putInt("adan.jumua.rappel", Math.max(0, minutes)).apply(); }

    /** Whether the adhan plays for this prayer on this day; Friday's Dhuhr follows the Jumua setting. */
    public boolean plays(Prayer p, LocalDate day) {
        // On a Friday, Dhuhr ignores the prayers list entirely. Only the Jumua switch counts.
        if (p == Prayer.DHUHR && Jumua.isFriday(day)) return jumuaAdhan();
        return prayers().contains(p);
    }

    /** The prayers whose adhan should play. Sunrise is never one. */
    public Set<Prayer> prayers() {
        EnumSet<Prayer> set = EnumSet.noneOf(Prayer.class);
        // Stored as comma-separated keys, and the default enables all five prayers. Keys that give
        // no prayer are dropped, and so is sunrise. Duplicates collapse in the set.
        for (String k : sp.getString("adan.prayers", "fajr,dhuhr,asr,maghrib,isha").split(",")) {
            Prayer p = Prayer.fromKey(k.trim());
            if (p != null && p != Prayer.SUNRISE) set.add(p);
        }
        return set;
    }
    public void setPrayers(Set<Prayer> set) {
        // Keys are written in the set's iteration order. An empty set stores an empty string, so
        // reading it back does not restore the five-prayer default.
        StringBuilder sb = new StringBuilder();
        for (Prayer p : set) {
            if (sb.length() > 0) sb.append(',');
            sb.append(p.key());
        }
        sp.edit().putString("adan.prayers", sb.toString()).apply();
    }
}

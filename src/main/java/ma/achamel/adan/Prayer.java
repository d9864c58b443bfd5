package ma.achamel.adan;

import java.util.Locale;

/** Horaires du jour, dans l'ordre de la journée. */
public enum Prayer {
    /**
     * Declaration order is the order of the day, and ordinal() and values() follow it.
     */
    FAJR, SUNRISE, DHUHR, ASR, MAGHRIB, ISHA;

    /** Les cinq horaires avec adhan (sans le lever du soleil). */
    public static final Prayer[] WITH_ADHAN = {
            Prayer.FAJR, Prayer.DHUHR, Prayer.ASR, Prayer.MAGHRIB, Prayer.ISHA
    };

    /** Clé stable : nom de l'enum en minuscules, indépendante de la langue. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Exact, case-sensitive match on key(). Null or unknown keys return null.
     */
    public static Prayer fromKey(String key) {
        for (Prayer p : values()) {
            if (p.key().equals(key)) return p;
        }
        return null;
    }
}

package ma.achamel.adan;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * Détection de la prière du vendredi (jumua') : le vendredi, la prière de
 * DHUHR est remplacée par la prière du vendredi.
 *
 * La date est toujours passée en paramètre ; l'horloge n'est jamais
 * consultée ici.
 */
public final class Jumua {

    private Jumua() {}

    /** Vrai si la date donnée (non nulle) est un vendredi. */
    public static boolean isFriday(LocalDate date) {
        // A null date returns false instead of throwing.
        return date != null && date.getDayOfWeek() == DayOfWeek.FRIDAY;
    }

    /**
     * Vrai ssi la prière donnée est DHUHR ET que la date tombe un
     * vendredi — c'est-à-dire la prière du vendredi.
     */
    public static boolean is(Prayer p, LocalDate date) {
        // A null prayer or null date returns false. Only DHUHR can become the Friday prayer.
        return p == Prayer.DHUHR && isFriday(date);
    }
}

package ma.achamel.adan;

/**
 * Ville proposée. {@link #timeZone} null signifie "utiliser le fuseau de l'appareil"
 * (villes du Maroc) ; pour une ville hors du Maroc on fournit l'identifiant IANA.
 */
public final class City {

    public final String id;
    public final String name;
    public final String nameAr;
    public final double latitude;
    public final double longitude;
    public final double elevation;
    public final String timeZone; // IANA (ex: "Europe/Helsinki") ; null = fuseau de l'appareil

    /**
     * Package-private, so cities are only built within this package, such as the list in
     * MoroccanCities.
     */
    City(String id, String name, String nameAr, double latitude, double longitude,
         double elevation, String timeZone) {
        this.id = id;
        this.name = name;
        this.nameAr = nameAr;
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.timeZone = timeZone;
    }

    /** Vrai pour les villes du Maroc (fuseau de l'appareil). */
    public boolean isMorocco() {
        // Derived only from the null time zone. A Moroccan city given an explicit zone would
        // report false.
        return timeZone == null;
    }
}

package ma.achamel.adan;

/**
 * Direction de la qibla (géodésie pure Java, pas d'Android). Calcul par le
 * grand cercle, en degrés à partir du nord vrai.
 */
public final class Qibla {

    /** Kaaba, La Mecque. */
    public static final double KAABA_LAT = 21.422487;
    /**
     * Degrees; east and north positive.
     */
    public static final double KAABA_LNG = 39.826206;

    /**
     * Mean radius of a spherical Earth, so the distance is only approximate.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    private Qibla() {
    }

    /** Azimut de la qibla (degrés, 0 = nord, sens horaire) depuis (lat, lng). */
    public static double bearing(double lat, double lng) {
        double phi1 = Math.toRadians(lat);
        double phi2 = Math.toRadians(KAABA_LAT);
        // Positive when the Kaaba lies east of the point.
        double dLambda = Math.toRadians(KAABA_LNG - lng);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        // atan2 gives (-180, 180]. Adding 360 then % 360 maps this to [0, 360), so -45 → 315.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Distance le long du grand cercle jusqu'à la Kaaba, en kilomètres. */
    public static double distanceKm(double lat, double lng) {
        double dPhi = Math.toRadians(KAABA_LAT - lat);
        double dLambda = Math.toRadians(KAABA_LNG - lng);
        // Haversine term; it stays numerically stable for short distances.
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(KAABA_LAT))
                * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    public static double bearing(City c) {
        return bearing(c.latitude, c.longitude);
    }

    public static double distanceKm(City c) {
        return distanceKm(c.latitude, c.longitude);
    }
}

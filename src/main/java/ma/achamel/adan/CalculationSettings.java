package ma.achamel.adan;

/** Variantes de calcul que l'on peut régler depuis l'application. */
public final class CalculationSettings {

    // --- Variantes que l'on peut régler depuis l'application ---
    public double fajrAngle = 19.0;
    public double ishaAngle = 17.0;
    public int asrShadowFactor = 1;
    public int hijriAdjustmentDays = -1;
    /**
     * Six entries. The array reference is final, but its values can still be changed.
     */
    public final int[] offsets = {0, -2, 5, 0, 4, 0};
    public double standardOffsetHours = 0.0;
    public double ramadanOffsetHours = 0.0;

    /**
     * Returns the field defaults above, as a new mutable instance on each call.
     */
    public static CalculationSettings habous() {
        return new CalculationSettings();
    }
}

/*
 * Holds a fixed list of cities with their coordinates, elevation and time zone, and looks one up
 * by its id. Every entry except Helsinki has a null time zone, so the device's zone applies to it.
 * Callers go through find or findOrDefault. Both scan the list in order, comparing ids without
 * regard to case.
 */
package ma.achamel.adan;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Villes du Maroc (fuseau de l'appareil), plus Helsinki avec son propre fuseau.
 */
public final class MoroccanCities {

    /**
     * This id must exist in ALL. If it did not, findOrDefault would return null for any unknown id
     * instead of a city.
     */
    public static final String DEFAULT_CITY_ID = "casablanca";

    /**
     * The list is wrapped as unmodifiable, so callers can read it but cannot add, remove or
     * replace a city. The ids are lowercase and hyphenated. The order shown here is the order in
     * which callers iterate.
     */
    public static final List<City> ALL = Collections.unmodifiableList(Arrays.asList(
            new City("agadir", "Agadir", "أكادير", 30.4278, -9.5981, 74, null),
            new City("al-hoceima", "Al Hoceïma", "الحسيمة", 35.2517, -3.9372, 15, null),
            new City("azilal", "Azilal", "أزيلال", 31.9644, -6.5717, 1360, null),
            new City("beni-mellal", "Béni Mellal", "بني ملال", 32.3373, -6.3498, 625, null),
            new City("berkane", "Berkane", "بركان", 34.9200, -2.3200, 160, null),
            new City("boujdour", "Boujdour", "بوجدور", 26.1253, -14.4847, 10, null),
            new City("casablanca", "Casablanca", "الدار البيضاء", 33.5731, -7.5898, 27, null),
            new City("chefchaouen", "Chefchaouen", "شفشاون", 35.1688, -5.2636, 564, null),
            new City("dakhla", "Dakhla", "الداخلة", 23.6848, -15.9580, 10, null),
            new City("el-jadida", "El Jadida", "الجديدة", 33.2316, -8.5007, 12, null),
            new City("errachidia", "Errachidia", "الرشيدية", 31.9314, -4.4244, 1040, null),
            new City("essaouira", "Essaouira", "الصويرة", 31.5085, -9.7595, 10, null),
            new City("fes", "Fès", "فاس", 34.0331, -5.0003, 410, null),
            new City("guelmim", "Guelmim", "كلميم", 28.9870, -10.0574, 300, null),
            new City("ifrane", "Ifrane", "إفران", 33.5228, -5.1106, 1665, null),
            new City("kenitra", "Kénitra", "القنيطرة", 34.2610, -6.5802, 20, null),
            new City("khouribga", "Khouribga", "خريبكة", 32.8811, -6.9063, 780, null),
            new City("laayoune", "Laâyoune", "العيون", 27.1253, -13.1625, 60, null),
            new City("larache", "Larache", "العرائش", 35.1932, -6.1557, 20, null),
            new City("marrakech", "Marrakech", "مراكش", 31.6295, -7.9811, 466, null),
            new City("meknes", "Meknès", "مكناس", 33.8935, -5.5473, 550, null),
            new City("mohammedia", "Mohammedia", "المحمدية", 33.6866, -7.3830, 10, null),
            new City("nador", "Nador", "الناظور", 35.1681, -2.9335, 10, null),
            new City("ouarzazate", "Ouarzazate", "ورزازات", 30.9189, -6.8934, 1150, null),
            new City("oujda", "Oujda", "وجدة", 34.6814, -1.9086, 470, null),
            new City("rabat", "Rabat", "الرباط", 34.0209, -6.8416, 75, null),
            new City("safi", "Safi", "آسفي", 32.2994, -9.2372, 20, null),
            new City("sale", "Salé", "سلا", 34.0531, -6.7985, 50, null),
            new City("settat", "Settat", "سطات", 33.0010, -7.6166, 370, null),
            new City("smara", "Smara", "السمارة", 26.7384, -11.6719, 460, null),
            new City("tan-tan", "Tan-Tan", "طانطان", 28.4380, -11.1032, 50, null),
            new City("tanger", "Tanger", "طنجة", 35.7595, -5.8340, 20, null),
            new City("taroudant", "Taroudant", "تارودانت", 30.4703, -8.8770, 250, null),
            new City("taza", "Taza", "تازة", 34.2100, -4.0100, 510, null),
            new City("tetouan", "Tétouan", "تطوان", 35.5889, -5.3626, 90, null),
            new City("tiznit", "Tiznit", "تيزنيت", 29.6974, -9.7316, 230, null),
            new City("helsinki", "Helsinki (Finlande)", "هلسنكي (فنلندا)", 60.1699, 24.9384, 20, "Europe/Helsinki")
    ));

    private MoroccanCities() {}

    /**
     * The scan stops at the first id that matches without regard to case, so "Rabat" and "RABAT"
     * both return the rabat entry. A null or unknown id matches nothing, because
     * equalsIgnoreCase(null) is false, and the method returns null.
     */
    public static City find(String id) {
        for (City c : ALL) {
            if (c.id.equalsIgnoreCase(id)) return c;
        }
        return null;
    }

    /**
     * This method never returns null as long as DEFAULT_CITY_ID exists in ALL. For example, an id
     * of "paris" or a null id makes find return null, and the method then returns the Casablanca
     * entry.
     */
    public static City findOrDefault(String id) {
        City c = find(id);
        return c != null ? c : find(DEFAULT_CITY_ID);
    }
}

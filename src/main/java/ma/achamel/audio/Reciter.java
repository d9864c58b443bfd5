package ma.achamel.audio;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Ein verfügbarer Rezitator. Die Audios kommen von mp3quran.net.
 *
 * {@link #audioFor(int)} baut die URL ausschließlich aus der hartcodierten
 * Vorlage dieses Rezitators und der ganzen Surah-Nummer.
 */
public final class Reciter {

    /** Stabile Kennung für Einstellungen + Medien-ID. */
    public final String id;
    public final String name;
    public final String nameAr;
    /** mp3quran-`read`-Nummer (für das Minutage-API, siehe {@link ma.achamel.audio.TimingRepository}). */
    public final int readId;

    // {surah} wird durch die 3-stellige Surah-Nummer (z. B. 002) ersetzt.
    private final String audioUrl;

    private Reciter(String id, String name, String nameAr, int readId, String audioUrl) {
        this.id = id;
        this.name = name;
        this.nameAr = nameAr;
        this.readId = readId;
        this.audioUrl = audioUrl;
    }

    /** Alle unterstützten Rezitatoren, mit Standard zuerst. */
    public static final List<Reciter> ALL = Arrays.asList(
            new Reciter("qazabri", "Omar Al-Qazabri", "عمر القزابري", 80,
                    "https://server9.mp3quran.net/omar_warsh/{surah}.mp3"),
            new Reciter("koshi", "Laayoun El Kouchi", "العيون الكوشي", 16,
                    "https://server11.mp3quran.net/koshi/{surah}.mp3")
    );

    public static Reciter find(String id) {
        for (Reciter r : ALL) {
            // Case-insensitive match. A null id matches nothing and falls through to the default.
            if (r.id.equalsIgnoreCase(id)) return r;
        }
        // Falls back to the first entry of ALL.
        return ALL.get(0); // unbekannte id → standardmäßig Qazabri
    }

    public String displayName(boolean arabic) {
        return arabic ? nameAr : name;
    }

    /** URL der Aufnahme für die angegebene Surah. */
    public String audioFor(int surah) {
        // Surah 2 for "koshi" → ".../koshi/002.mp3". Values of 1000 and above would get no
        // padding.
        return ma.achamel.core.Streams.remote(audioUrl.replace("{surah}", String.format(Locale.ROOT, "%03d", surah)));
    }

    /** Stabile pro-Aufnahme-ID, z. B. "koshi:2". */
    public String mediaId(int surah) {
        // Not padded, unlike file names: "koshi:2" pairs with the file "002.mp3".
        return id + ":" + surah;
    }

    /**
     * Zieht [0]=Reciter, [1]=Surah aus einer mediaId wie "koshi:2". Null bei Fehler.
     */
    public static Object[] parseMediaId(String mediaId) {
        if (mediaId == null) return null;
        // Splits at the first colon, so reciter ids must not contain one.
        int i = mediaId.indexOf(':');
        if (i < 0) return null;
        try {
            // An unknown reciter part still yields the default reciter. Only a non-numeric surah
            // gives null: "koshi:x" → null.
            return new Object[] {
                    find(mediaId.substring(0, i)),
                    Integer.parseInt(mediaId.substring(i + 1))
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

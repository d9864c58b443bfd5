package ma.achamel.audio;

import java.util.List;

/**
 * Zeitangabe eines einzelnen Verses innerhalb einer Sura-Aufnahme.
 * Quelle: die mp3quran-Minutage-API. Mit diesen Daten kann die App den gerade
 * gesprochenen Vers hervorheben, synchron zur Aufnahme.
 */
public final class AyahTiming {
    public int ayah;  // Versnummer (1-basiert)
    public int start; // Beginn in Millisekunden
    public int end;   // Ende in Millisekunden

    /**
     * Used when Gson reads the cached timing lists.
     */
    public AyahTiming() {}

    public AyahTiming(int ayah, int start, int end) {
        this.ayah = ayah;
        this.start = start;
        this.end = end;
    }

    /** Timing des angegebenen Verses in der Liste, oder null. */
    public static AyahTiming find(List<AyahTiming> timings, int ayah) {
        if (timings == null) return null;
        for (AyahTiming t : timings) {
            // The first entry with that verse number wins.
            if (t.ayah == ayah) return t;
        }
        return null;
    }

    /** Der Vers, dessen Zeitfenster die Position {@code posMs} enthält, oder null. */
    public static AyahTiming at(List<AyahTiming> timings, long posMs) {
        if (timings == null || timings.isEmpty()) return null;
        for (AyahTiming t : timings) {
            // Half-open window: with start 0 and end 5000, position 5000 is no longer in this
            // verse.
            if (posMs >= t.start && posMs < t.end) return t;
        }
        // Am Sura-Ende bleibt der letzte Vers gewählt.
        AyahTiming last = timings.get(timings.size() - 1);
        // A position before the first verse or in a gap between windows gives null. Past the last
        // end, the last verse is kept. This assumes the list is sorted by verse.
        return posMs >= last.end ? last : null;
    }
}

/*
 * Picks one hadith uniformly at random from a JSON collection, streaming it once with a
 * single-slot reservoir so memory does not grow with the number of hadiths. The top-level object's
 * title and id go onto the result at the end. Each entry of the books array records a range of
 * hadith positions. Each hadith whose untrimmed matn length is in range may replace the current
 * pick, and the replacing hadith's book is looked up among the books already read. For a book to
 * be attached, the books array must therefore come before hadiths in the file. Returns null when
 * no hadith qualifies.
 */
package ma.achamel.hadith;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ma.achamel.core.Streams;

/**
 * Picks one hadith at random from a normalised collection file.
 *
 * The file is streamed and reservoir-sampled, so memory stays flat no matter how
 * big the corpus gets. Only hadiths whose matn length lies in the given range are
 * candidates.
 */
public final class HadithSampler {

    /** A sampled hadith plus the book it came from. */
    public static final class Sample {
        public String book;
        /**
         * Filled only after parsing ends, from the collection's top-level title and id, so both
         * stay empty strings if those keys are absent.
         */
        public String collection, collectionId;
        /**
         * index is the position in the whole hadiths array, counting hadiths outside the length
         * range too; bookNumber stays 0 and book stays null when no book range contains index.
         */
        public int bookNumber, index;
        public String num, matn;
        public String reference() { return collection + "، " + book + "، رقم " + num; }
    }

    private HadithSampler() {}

    /** Stream one hadith out of the file, with maxLen defaulting to 220. */
    public static Sample sample(InputStream in, Random rng) throws IOException {
        return sample(in, rng, 220);
    }

    /** Only hadiths whose matn length lies in [40, maxLen] are candidates. */
    public static Sample sample(InputStream in, Random rng, int maxLen) throws IOException {
        return sample(in, rng, 40, maxLen);
    }

    public static Sample sample(InputStream in, Random rng, int minLen, int maxLen) throws IOException {
        String title = "", id = "";
        // Per-book: [firstIndex, count, bookNumber], parallel to books[].
        List<int[]> meta = new ArrayList<>();
        List<String> books = new ArrayList<>();
        Sample chosen = null;
        int seen = 0;

        try (JsonReader r = new JsonReader(new InputStreamReader(
                Streams.maybeGunzip(in), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "title": title = r.nextString(); break;
                    case "id": id = r.nextString(); break;
                    case "books":
                        r.beginArray();
                        while (r.hasNext()) {
                            int first = 0, count = 0, num = 0; String t = "";
                            r.beginObject();
                            while (r.hasNext()) {
                                switch (r.nextName()) {
                                    case "first": first = r.nextInt(); break;
                                    case "count": count = r.nextInt(); break;
                                    case "n": num = r.nextInt(); break;
                                    case "title": t = r.nextString(); break;
                                    default: r.skipValue();
                                }
                            }
                            r.endObject();
                            meta.add(new int[]{first, count, num});
                            books.add(t.trim());
                        }
                        r.endArray();
                        break;
                    case "hadiths":
                        r.beginArray();
                        int i = 0;
                        while (r.hasNext()) {
                            String num = "", matn = "";
                            r.beginObject();
                            while (r.hasNext()) {
                                String k = r.nextName();
                                // A null value is consumed and ignored, so that field keeps its
                                // empty-string default.
                                if (r.peek() == JsonToken.NULL) { r.nextNull(); continue; }
                                if (k.equals("num")) num = r.nextString();
                                else if (k.equals("matn")) matn = r.nextString();
                                else r.skipValue();
                            }
                            r.endObject();
                            // Bounds are inclusive and apply to the untrimmed matn, while the
                            // stored matn is trimmed; with the defaults, lengths 40 through 220
                            // qualify.
                            if (matn.length() >= minLen && matn.length() <= maxLen) {
                                // Reservoir of size 1: keeps the n-th candidate w.p. 1/n.
                                if (rng.nextInt(++seen) == 0) {
                                    Sample s = new Sample();
                                    s.num = num; s.matn = matn.trim(); s.index = i;
                                    for (int b = 0; b < meta.size(); b++) {
                                        int[] m = meta.get(b);
                                        // A book with first 10 and count 5 covers positions 10 to
                                        // 14, and the first matching book wins.
                                        if (i >= m[0] && i < m[0] + m[1]) {
                                            s.book = books.get(b); s.bookNumber = m[2]; break;
                                        }
                                    }
                                    chosen = s;
                                }
                            }
                            i++;
                        }
                        r.endArray();
                        break;
                    default: r.skipValue();
                }
            }
            r.endObject();
        }
        if (chosen != null) { chosen.collection = title; chosen.collectionId = id; }
        return chosen;
    }
}

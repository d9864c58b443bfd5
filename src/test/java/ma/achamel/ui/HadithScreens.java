/*
 * Shared helpers for the hadith screen tests. await() waits for background loading by running the
 * main looper while the test thread sleeps. rows() and text() turn a RecyclerView's laid-out
 * children into strings. first() finds a view of a given class in a view tree.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ma.achamel.R;

/** Test aid for the hadith screens: waits for the background load, reads what the lists show. */
final class HadithScreens {
    /**
     * Private constructor: the helpers are all static, so no instances are made.
     */
    private HadithScreens() {}

    /**
     * Polls at most 200 times, advancing the looper clock by 20 ms and sleeping 20 ms of real time
     * so background threads can post results. That is about 4 s in all, after which the closing
     * assertTrue fails.
     */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Idles once more even after success, so posts made right after the condition turned true
        // have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(ok.getAsBoolean());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown rows: a card's number and matn, a header's title, or a note row's text. */
    static List<String> rows(RecyclerView rv) {
        // Idles first so that pending binds and layout are done. Only the children laid out on
        // screen are read, not the whole adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Rows with a matn view are hadith cards. Otherwise a row shows its header title when
            // visible, and its subtitle (a note row) when not.
            if (v.findViewById(R.id.hd_matn) != null) out.add(text(v, R.id.hd_num) + " " + text(v, R.id.hd_matn));
            else if (v.findViewById(R.id.hh_title).getVisibility() == View.VISIBLE) out.add(text(v, R.id.hh_title));
            else out.add(text(v, R.id.hh_sub));
        }
        return out;
    }

    /**
     * Depth-first search in pre-order that returns the first view of class c, the root included,
     * or null if none matches.
     */
    static <T extends View> T first(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }
}

/*
 * Checks that both the home screen's menu item and its sources tile start SourcesActivity, and
 * that the activity lays out its list in a fixed order. The list holds an intro, then a header, an
 * ornament and a card for each of four sections, then a closing note. Each card holds its rows
 * with separators between them, and a row with a link opens it in a browser while a row without
 * one is inert.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ma.achamel.R;

@RunWith(RobolectricTestRunner.class)
public class SourcesActivityTest {
    @Test
    public void sectionsAndLinksFromHomeAndMenu() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_sources);
        assertEquals(SourcesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.home_sources).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        SourcesActivity s = Robolectric.buildActivity(SourcesActivity.class, i).setup().get();

        // The intro; each section: header, ornament, card; then the note.
        LinearLayout list = s.findViewById(R.id.src_list);
        // The count is 1 intro + 4 × 3 section views + 1 note = 14.
        assertEquals(14, list.getChildCount());
        int[] titles = {R.string.home_quran, R.string.section_hadith, R.string.section_adkar, R.string.section_adan};
        // Rows per section in the order of titles; a card with n rows has 2n − 1 children, for
        // example 9 rows give 17.
        int[] rows = {9, 1, 1, 3};
        for (int k = 0; k < 4; k++) {
            // Section k's header sits at 3k + 1 and its card at 3k + 3; for k = 0, those are
            // children 1 and 3.
            ViewGroup head = (ViewGroup) list.getChildAt(3 * k + 1);
            assertEquals(s.getString(titles[k]), ((TextView) head.getChildAt(1)).getText().toString());
            // Rows with separators between them.
            assertEquals(2 * rows[k] - 1, ((ViewGroup) ((ViewGroup) list.getChildAt(3 * k + 3)).getChildAt(0)).getChildCount());
        }
        assertEquals(s.getString(R.string.sources_note), ((TextView) list.getChildAt(13)).getText().toString());

        // Child 6 is the card of section k = 1, the hadith section.
        ViewGroup hadith = (ViewGroup) ((ViewGroup) list.getChildAt(6)).getChildAt(0);
        View row = hadith.getChildAt(0);
        assertEquals(s.getString(R.string.src_hadith_t), ((TextView) row.findViewById(R.id.sr_title)).getText().toString());
        assertEquals("sunnah.com", ((TextView) row.findViewById(R.id.sr_link)).getText().toString());
        row.performClick();
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sunnah.com", view.getDataString());

        // The hijri row has no link: no link line, no tap.
        View hijri = ((ViewGroup) ((ViewGroup) list.getChildAt(12)).getChildAt(0)).getChildAt(2);
        assertEquals(s.getString(R.string.src_hijri_t), ((TextView) hijri.findViewById(R.id.sr_title)).getText().toString());
        assertEquals(View.GONE, hijri.findViewById(R.id.sr_link).getVisibility());
        assertFalse(hijri.isClickable());
    }
}

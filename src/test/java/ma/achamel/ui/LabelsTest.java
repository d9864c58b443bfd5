/*
 * Checks the Labels helpers against the sample corpus from QuranCorpusTest: the margin mark of a
 * thumn, the hizb label of a thumn, and the full position label of a verse built from resource
 * strings.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ma.achamel.R;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.QuranCorpusTest;
import ma.achamel.core.Thumn;

/** Thumn positions: the margin mark, the hizb label and the half / quarter / eighth of a verse. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    @Test
    public void thumnPositions() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The sample corpus's first two hizbs hold eight thumns each, which thumns 1, 2, 8 and 9
        // below rely on.
        QuranCorpus q = QuranCorpusTest.sample();
        Thumn first = q.getThumn(1), second = q.getThumn(2), last = q.getThumn(8);
        // The first thumn of a hizb shows the hizb number, and the others show their fraction: the
        // second is ⅛ and the eighth is ⅞.
        assertEquals("1", Labels.thumnMargin(first));
        assertEquals("⅛", Labels.thumnMargin(second));
        assertEquals("⅞", Labels.thumnMargin(last));
        // The opening thumn gets only the hizb label. The last one also gets thumn_pos[7], joined
        // by " · ".
        assertEquals(c.getString(R.string.hizb_n, 1), Labels.thumnLabel(c, first));
        assertEquals(c.getString(R.string.hizb_n, 1) + " · "
                + c.getResources().getStringArray(R.array.thumn_pos)[7], Labels.thumnLabel(c, last));
        // 2:10 is in thumn 6: hizb 1, second half, third quarter, sixth eighth.
        assertEquals(c.getString(R.string.juz_n, 1) + " · " + c.getString(R.string.hizb_n, 1)
                + " · " + c.getString(R.string.pos_nisf, 2) + " · " + c.getString(R.string.pos_rub, 3)
                + " · " + c.getString(R.string.pos_thumn, 6) + " · " + c.getString(R.string.page_n, 7),
                Labels.positionLabel(c, q, q.getVerse(2, 10)));
        // 2:14 opens hizb 2 (thumn 9): counting starts again.
        assertEquals(c.getString(R.string.juz_n, 1) + " · " + c.getString(R.string.hizb_n, 2)
                + " · " + c.getString(R.string.pos_nisf, 1) + " · " + c.getString(R.string.pos_rub, 1)
                + " · " + c.getString(R.string.pos_thumn, 1) + " · " + c.getString(R.string.page_n, 11),
                Labels.positionLabel(c, q, q.getVerse(2, 14)));
    }
}

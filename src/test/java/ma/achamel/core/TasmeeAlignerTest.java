/*
 * Feeds heard words to TasmeeAligner against a list of expected words normalised by ArabicText.
 * Every mark the aligner reports is recorded as "index state heard", so each test compares the
 * whole sequence of marks. The tests cover matching on normalised forms, skipping ahead by up to
 * three words, hints, and ignoring input once the text is done.
 */
package ma.achamel.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ma.achamel.core.TasmeeAligner.State;

public class TasmeeAlignerTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> marks = new ArrayList<>();

    private TasmeeAligner aligner(String text) {
        List<String> expected = new ArrayList<>();
        for (String w : text.split(" ")) expected.add(ArabicText.normalize(w));
        // The callback receives the word index, the state and the heard form (null when nothing
        // was heard), and records them as one string.
        return new TasmeeAligner(expected, (i, s, heard) -> marks.add(i + " " + s + " " + heard));
    }

    @Test
    public void heardWordsMatchOnNormalisedForms() {
        TasmeeAligner t = aligner("إِيَّاكَ نَعْبُدُ عَلَىٰ");
        t.push("اياك");
        // The Arabic comma has no letter, so it produces no mark and does not advance the
        // position.
        t.push("،"); // no Arabic letter: ignored
        t.push("نَعْبُدُ");
        t.push("علي");
        assertEquals(Arrays.asList("0 OK اياك", "1 OK نَعْبُدُ", "2 OK علي"), marks);
        assertTrue(t.done());
        // Once done, neither push nor hint adds a mark, so the count stays at 3.
        t.push("اياك");
        t.hint();
        assertEquals(3, marks.size());
    }

    @Test
    public void lookAheadMissesUpToThreeSkippedWordsElseWrong() {
        TasmeeAligner t = aligner("الحمد لله رب العالمين الرحمن الرحيم ملك يوم الدين");
        t.push("العالمين"); // three words ahead
        // "الدين" is four words ahead, beyond the look-ahead, so only word 4 is marked WRONG with
        // the heard word, and the position moves one step, to 5.
        t.push("الدين");    // four ahead: the current word is wrong
        assertEquals(Arrays.asList("0 MISSED null", "1 MISSED null", "2 MISSED null", "3 OK العالمين",
                "4 WRONG الدين"), marks);
        assertEquals(5, t.pos());
        assertFalse(t.done());
    }

    @Test
    public void hintMarksTheCurrentWordAndMovesOn() {
        TasmeeAligner t = aligner("قل هو الله");
        t.hint();
        t.push("هو");
        // states() gives one entry per expected word, with null for words not reached yet.
        assertArrayEquals(new State[] {State.HINT, State.OK, null}, t.states());
        assertEquals("0 HINT null", marks.get(0));
        // A hint on the last word finishes the text.
        t.hint();
        assertTrue(t.done());
    }
}

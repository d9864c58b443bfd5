package ma.achamel.core;

import java.util.List;

/**
 * Suivi d'une récitation de mémoire (tasmee') : les mots entendus sont comparés, dans l'ordre,
 * aux mots attendus. Chaque mot attendu est résolu une seule fois : OK, WRONG, MISSED ou HINT.
 */
public final class TasmeeAligner {

    public enum State { OK, WRONG, MISSED, HINT }

    /** Appelé une fois par mot résolu ; {@code heard} est null pour MISSED et HINT. */
    public interface Listener {
        void mark(int index, State state, String heard);
    }

    /** Un mot entendu peut rattraper jusqu'à 3 mots sautés, qui comptent alors MISSED. */
    private static final int LOOKAHEAD = 3;

    private final List<String> expected;
    private final Listener listener;
    private final State[] states;
    private int pos;

    public TasmeeAligner(List<String> expectedNormalized, Listener listener) {
        this.expected = expectedNormalized;
        this.listener = listener;
        this.states = new State[expectedNormalized.size()];
    }

    /** Un mot brut du moteur de reconnaissance. */
    public void push(String token) {
        // Words after the end, or with no Arabic letter left once normalized, are ignored.
        String w = ArabicText.normalize(token);
        if (done() || w.isEmpty()) return;
        for (int k = 0; k <= LOOKAHEAD && pos + k < states.length; k++) {
            if (expected.get(pos + k).equals(w)) {
                for (int i = 0; i < k; i++) resolve(State.MISSED, null);
                resolve(State.OK, token);
                return;
            }
        }
        // A word that matches nothing close by still uses up the expected word.
        resolve(State.WRONG, token);
    }

    /** Le mot courant est soufflé : HINT, puis on avance. */
    public void hint() {
        if (!done()) resolve(State.HINT, null);
    }

    /** Index du prochain mot attendu, égal au nombre de mots résolus. */
    public int pos() { return pos; }

    public boolean done() { return pos >= states.length; }

    /** Un état par mot attendu ; null pour les mots pas encore atteints. */
    public State[] states() { return states; }

    private void resolve(State s, String heard) {
        states[pos] = s;
        listener.mark(pos++, s, heard);
    }
}

package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

import java.util.Arrays;
import java.util.Comparator;

/** The body of the match that the value selects, else the default. */
public class MatchInstruction extends Instruction {

    /** One alternative of a match. */
    public abstract static class Match extends Instruction {

        protected Match(Object[] parts) { super(parts); }

    } // class Match

    /** The alternative chosen when the value equals a literal. */
    public static class LiteralMatch extends Match {

        public LiteralMatch(LiteralInstruction literal, Instruction body) {
            super(new Object[] { literal, body });
        }

        public void setLiteral(LiteralInstruction literal) { m_parts[0] = literal; }

        private int value() {
            return ((Number) ((LiteralInstruction) m_parts[0]).getValue()).intValue();
        }

    } // class LiteralMatch

    public MatchInstruction(Instruction value, Match[] matches, Instruction otherwise) {
        super(new Object[] { value, matches, otherwise });
    }

    /** Orders the literal matches by their int value, the others last. */
    public void sortMatches() {
        Arrays.sort((Object[]) m_parts[1], new Comparator() {
            public int compare(Object a, Object b) {
                return Integer.compare(key(a), key(b));
            }
        });
    } // sortMatches

    private static int key(Object match) {
        return match instanceof LiteralMatch ? ((LiteralMatch) match).value() : Integer.MAX_VALUE;
    }

} // class MatchInstruction

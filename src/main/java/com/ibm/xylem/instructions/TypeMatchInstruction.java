package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;

/**
 * The body of the first match whose type the value has, the value bound to
 * that match's variable; else the default.
 */
public class TypeMatchInstruction extends Instruction {
    /** A type, and the body run with the value bound to a variable. */
    public static class Match extends Instruction {

        public Match(Type type, String variable, Instruction body) {
            super(new Object[] { type, variable, body });
        }

        protected Object[] boundIn(int part) {
            return part == 2 ? new Object[] { m_parts[1] } : null;
        }

    } // class Match

    public TypeMatchInstruction(Instruction value, Match[] matches, Instruction otherwise) {
        super(new Object[] { value, matches, otherwise });
    }
}

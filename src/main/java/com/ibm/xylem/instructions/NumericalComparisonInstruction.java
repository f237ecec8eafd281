/*
 * Represents a comparison of two numeric instructions, keeping the operator as its symbol text
 * rather than its int code.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** Compares two numbers; dumps the operator as its symbol. */
public class NumericalComparisonInstruction extends Instruction {
    public static final int LT = 0;
    public static final int LE = 1;
    public static final int EQ = 2;
    public static final int NE = 3;
    public static final int GE = 4;
    public static final int GT = 5;

    /**
     * Indexed by the codes above, so the order must match: GE, which is 4, maps to ">=".
     */
    private static final String[] s_symbols = { "<", "<=", "=", "!=", ">=", ">" };

    public NumericalComparisonInstruction(Instruction left, Instruction right, int operator) {
        super(new Object[] { left, right, s_symbols[operator] });
    }
}

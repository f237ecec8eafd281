/*
 * Represents arithmetic on two numeric instructions, keeping the operator as its symbol text
 * rather than its int code.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** Arithmetic on two numbers; dumps the operator as its symbol. */
public class PrimitiveArithmeticInstruction extends Instruction {
    public static final int ADD = 0;
    public static final int SUB = 1;
    public static final int MUL = 2;
    public static final int DIV = 3;
    public static final int MOD = 4;

    /**
     * Indexed by the codes above, in that order: MOD, which is 4, maps to "mod".
     */
    private static final String[] s_symbols = { "+", "-", "*", "/", "mod" };

    public PrimitiveArithmeticInstruction(Instruction left, Instruction right, int operator) {
        super(new Object[] { left, right, s_symbols[operator] });
    }
}

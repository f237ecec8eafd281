package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;

/**
 * Runs the body for each item of a stream, the item bound to a variable and
 * the accumulated value to another; its value is the result.
 */
public class TestStreamInstruction extends Instruction {
    public TestStreamInstruction(Instruction stream, Instruction result, String variable,
                                 String accumulatorVariable, Instruction body, Type elementType) {
        super(new Object[] { stream, result, variable, accumulatorVariable, body, elementType });
    }

    protected Object[] boundIn(int part) {
        return part == 4 ? new Object[] { m_parts[2], m_parts[3] } : null;
    }
}

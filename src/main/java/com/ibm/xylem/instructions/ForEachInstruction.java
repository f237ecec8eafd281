package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;

/**
 * The stream of the body's values for each item of a stream, the item bound
 * to a variable and its position (from 1) to another, if named.
 */
public class ForEachInstruction extends Instruction {
    public ForEachInstruction(Instruction stream, String variable, String positionVariable,
                              Instruction body, Type elementType) {
        super(new Object[] { stream, variable, positionVariable, body, elementType });
    }

    protected Object[] boundIn(int part) {
        return part == 3 ? new Object[] { m_parts[1], m_parts[2] } : null;
    }
}

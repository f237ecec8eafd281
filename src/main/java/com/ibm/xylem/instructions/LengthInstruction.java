package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The number of items of a stream. */
public class LengthInstruction extends Instruction {
    public LengthInstruction(Instruction stream) {
        super(new Object[] { stream });
    }
}

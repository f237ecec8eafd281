package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The negation of a boolean. */
public class NotInstruction extends Instruction {
    public NotInstruction(Instruction value) {
        super(new Object[] { value });
    }
}

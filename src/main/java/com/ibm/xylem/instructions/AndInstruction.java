package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The conjunction of two booleans, the second evaluated only if the first holds. */
public class AndInstruction extends Instruction {
    public AndInstruction(Instruction left, Instruction right) {
        super(new Object[] { left, right });
    }
}

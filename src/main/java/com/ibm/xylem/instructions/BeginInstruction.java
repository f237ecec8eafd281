package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

import java.util.List;

/** Evaluates instructions in order; the value is that of the last. */
public class BeginInstruction extends Instruction {
    public BeginInstruction(Instruction[] instructions) {
        super(new Object[] { instructions });
    }

    public BeginInstruction(List instructions) {
        super(new Object[] { instructions });
    }

    public BeginInstruction(Instruction first, Instruction second) {
        super(new Object[] { first, second });
    }
}

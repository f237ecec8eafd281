package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The expanded type of a node: its kind, or from 14 on its name. */
public class ExpandedTypeIDInstruction extends Instruction {
    public ExpandedTypeIDInstruction(Instruction node) {
        super(new Object[] { node });
    }
}

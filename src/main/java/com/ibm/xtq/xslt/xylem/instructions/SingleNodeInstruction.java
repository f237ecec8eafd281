package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The current node of a cursor, as a cursor of that node alone. */
public class SingleNodeInstruction extends Instruction {
    public SingleNodeInstruction(Instruction node) {
        super(new Object[] { node });
    }
}

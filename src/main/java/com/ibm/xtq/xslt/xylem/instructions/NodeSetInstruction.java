package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The nodes that SAX events build, as a cursor. */
public class NodeSetInstruction extends Instruction {
    public NodeSetInstruction(Instruction saxEvents) {
        super(new Object[] { saxEvents });
    }
}

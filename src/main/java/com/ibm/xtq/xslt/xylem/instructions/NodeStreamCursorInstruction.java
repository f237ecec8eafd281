package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** A stream of nodes as a cursor. */
public class NodeStreamCursorInstruction extends Instruction {
    public NodeStreamCursorInstruction(Instruction nodeStream) {
        super(new Object[] { nodeStream });
    }
}

package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/**
 * One location step from each node of a cursor: an axis, a node kind and a
 * name (null for any, else "local", "uri:local" or "uri:*").
 */
public class StepCursorInstruction extends Instruction {
    public StepCursorInstruction(Instruction context, int axis, int nodeKind, String name) {
        super(new Object[] { context, Integer.valueOf(axis), Integer.valueOf(nodeKind), name });
    }
}

package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The root of a node's document as a cursor (XPath <code>/</code>). */
public class AbsoluteCursorInstruction extends Instruction {
    public AbsoluteCursorInstruction(Instruction node) {
        super(new Object[] { node });
    }
}

package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The name of a node, as a char stream. */
public class GetNodeNameInstruction extends Instruction {
    public GetNodeNameInstruction(Instruction node) {
        super(new Object[] { node });
    }
}

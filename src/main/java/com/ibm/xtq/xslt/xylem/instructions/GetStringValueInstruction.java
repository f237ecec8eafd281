package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The string value of a node, as a char stream. */
public class GetStringValueInstruction extends Instruction {
    public GetStringValueInstruction(Instruction node) {
        super(new Object[] { node });
    }
}

package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The kind of a node (numbered as in TranslatorConstants). */
public class GetNodeTypeInstruction extends Instruction {
    public GetNodeTypeInstruction(Instruction node) {
        super(new Object[] { node });
    }
}

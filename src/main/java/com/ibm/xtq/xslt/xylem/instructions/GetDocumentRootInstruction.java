package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The root node of a node's document. */
public class GetDocumentRootInstruction extends Instruction {
    public GetDocumentRootInstruction(Instruction node) {
        super(new Object[] { node });
    }
}

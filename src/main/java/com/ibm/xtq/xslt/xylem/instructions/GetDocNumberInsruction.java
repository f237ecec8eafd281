package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The number of a node's document. */
public class GetDocNumberInsruction extends Instruction {
    public GetDocNumberInsruction(Instruction node) {
        super(new Object[] { node });
    }
}

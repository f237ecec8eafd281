package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The nodes on an axis (numbered as in TranslatorConstants) of a node. */
public class GetAxisCursorInstruction extends Instruction {
    public GetAxisCursorInstruction(int axis, Instruction node) {
        super(new Object[] { Integer.valueOf(axis), node });
    }
}

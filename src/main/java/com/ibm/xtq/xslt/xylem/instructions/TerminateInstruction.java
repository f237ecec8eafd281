package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
/** Stops the transformation with a message when terminate holds; of the given type. */
public class TerminateInstruction extends Instruction {
    public TerminateInstruction(Instruction message, Instruction terminate, Type type) {
        super(new Object[] { message, terminate, type });
    }
}

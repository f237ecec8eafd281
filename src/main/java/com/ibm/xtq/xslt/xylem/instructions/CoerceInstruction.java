package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
/** A value converted to a type by the XPath 1.0 rules. */
public class CoerceInstruction extends Instruction {
    public CoerceInstruction(Instruction value, Type type) {
        super(new Object[] { value, type });
    }
}

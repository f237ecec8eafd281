package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
/** A Java object cast to a narrower type. */
public class JavaDowncastInstruction extends Instruction {
    public JavaDowncastInstruction(Instruction value, Type type) {
        super(new Object[] { value, type });
    }
}

package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** Whether two values of a primitive or Java type are equal. */
public class PrimitiveEqualityInstruction extends Instruction {
    public PrimitiveEqualityInstruction(Instruction left, Instruction right) {
        super(new Object[] { left, right });
    }
}

package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** Whether two values, streams included, are equal item by item. */
public class DeepEqualityInstruction extends Instruction {
    public DeepEqualityInstruction(Instruction left, Instruction right) {
        super(new Object[] { left, right });
    }
}

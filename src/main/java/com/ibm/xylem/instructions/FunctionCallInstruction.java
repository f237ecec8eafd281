package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** A call of a function of the same module. */
public class FunctionCallInstruction extends Instruction {
    public FunctionCallInstruction(String function, Instruction[] arguments) {
        super(new Object[] { function, arguments });
    }
}

package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** A call of a function value, such as a loop's name. */
public class ApplyInstruction extends Instruction {
    public ApplyInstruction(Instruction function, Instruction[] arguments, boolean tailCall) {
        super(new Object[] { function, arguments, Boolean.valueOf(tailCall) });
    }
}

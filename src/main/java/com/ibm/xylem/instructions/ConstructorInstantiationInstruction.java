package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** A value of a named data type built by one of its constructors. */
public class ConstructorInstantiationInstruction extends Instruction {
    public ConstructorInstantiationInstruction(String constructor, Instruction[] arguments) {
        super(new Object[] { constructor, arguments });
    }
}

package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;

import java.util.List;

/** A new Java object of a type, built with constructor arguments. */
public class NewJavaObjectInstruction extends Instruction {
    public NewJavaObjectInstruction(Instruction[] arguments, Type type) {
        super(new Object[] { arguments, type });
    }

    public NewJavaObjectInstruction(List arguments, Type type) {
        super(new Object[] { arguments, type });
    }
}

package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** A message looked up by key in a resource bundle, filled with arguments. */
public class LocalizeMessageInstruction extends Instruction {
    public LocalizeMessageInstruction(Instruction bundle, Instruction key, Instruction[] arguments) {
        super(new Object[] { bundle, key, arguments });
    }
}

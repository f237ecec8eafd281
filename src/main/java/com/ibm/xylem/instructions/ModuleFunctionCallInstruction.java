package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** A call of a function of an imported module. */
public class ModuleFunctionCallInstruction extends Instruction {
    public ModuleFunctionCallInstruction(String module, String function, Instruction[] arguments) {
        super(new Object[] { module, function, arguments });
    }
}

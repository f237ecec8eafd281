package com.ibm.xylem;

import com.ibm.xylem.instructions.LetInstruction;

/** Helpers to walk instruction trees. */
public class NavigationUtilities {
    private NavigationUtilities() { }

    /** Returns the body under a chain of lets. */
    public static Instruction skipLets(Instruction instruction) {
        while (instruction instanceof LetInstruction) {
            instruction = ((LetInstruction) instruction).getBody();
        }
        return instruction;
    }
}

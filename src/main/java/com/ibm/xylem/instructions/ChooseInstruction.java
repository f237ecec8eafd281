package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/**
 * The value of the first case whose condition holds, else of the else
 * instruction.
 */
public class ChooseInstruction extends Instruction {

    /** A condition and the instruction chosen when it holds. */
    public static class Case extends Instruction {

        public Case(Instruction condition, Instruction then) {
            super(new Object[] { condition, then });
        }

    } // class Case

    public ChooseInstruction(Case[] cases, Instruction otherwise) {
        super(new Object[] { cases, otherwise });
    }

    /** With a flag that is kept and dumped as given. */
    public ChooseInstruction(Case[] cases, Instruction otherwise, boolean flag) {
        super(new Object[] { cases, otherwise, Boolean.valueOf(flag) });
    }

    /** One case: if, then, else. */
    public ChooseInstruction(Instruction condition, Instruction then, Instruction otherwise) {
        this(new Case[] { new Case(condition, then) }, otherwise);
    }

} // class ChooseInstruction

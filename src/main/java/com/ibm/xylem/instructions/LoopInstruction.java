package com.ibm.xylem.instructions;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;

/**
 * A named local function, its formals bound to the actuals: the body may
 * call itself by that name.
 */
public class LoopInstruction extends Instruction {
    public LoopInstruction(String name, Instruction body, Binding[] formals,
                           Instruction[] actuals, boolean tailRecursive) {
        super(new Object[] { name, body, formals, actuals, Boolean.valueOf(tailRecursive) });
    }

    protected Object[] boundIn(int part) {
        if (part != 1) return null;
        Binding[] formals = (Binding[]) m_parts[2];
        Object[] names = new Object[formals.length + 1];
        names[0] = m_parts[0];
        for (int i = 0; i < formals.length; i++) {
            names[i + 1] = formals[i].getName();
        }
        return names;
    } // boundIn
}

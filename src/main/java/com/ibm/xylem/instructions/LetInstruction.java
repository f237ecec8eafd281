package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The body's value with a name (a String or an Integer) bound to a value. */
public class LetInstruction extends Instruction {
    public LetInstruction(Object name, Instruction value, Instruction body) {
        super(new Object[] { name, value, body });
    }

    public Object getName() { return m_parts[0]; }

    public Instruction getBody() { return (Instruction) m_parts[2]; }

    public void setBody(Instruction body) { m_parts[2] = body; }

    protected Object[] boundIn(int part) {
        return part == 2 ? new Object[] { m_parts[0] } : null;
    }
}

/*
 * A leaf reading a bound name: the scope check fails unless an enclosing let, for-each or function
 * parameter bound it, and the dump writes the bare name.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.TypeCheckException;

import java.util.Set;

/** The value bound to a name, a String or an Integer. */
public class IdentifierInstruction extends Instruction {
    public IdentifierInstruction(Object name) {
        super(new Object[] { name });
    }

    public Object getName() { return m_parts[0]; }

    /**
     * The set lookup uses equals, so the String "1" never matches a binder's Integer 1.
     */
    public void checkScope(Set bound) throws TypeCheckException {
        if (!bound.contains(getName())) {
            throw new TypeCheckException("unbound identifier " + getName());
        }
    }

    /**
     * A String name is quoted when it holds blanks or parentheses, and an Integer name prints as
     * its digits.
     */
    protected String atom() { return word(getName()); }
}

package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IntType;

/** A constant of a type; it dumps as its value. */
public class LiteralInstruction extends Instruction {

    public LiteralInstruction(Type type, Object value) {
        super(new Object[] { type, value });
    }

    public Object getValue() { return m_parts[1]; }

    public static LiteralInstruction integerLiteral(int value) {
        return new LiteralInstruction(IntType.s_intType, Integer.valueOf(value));
    }

    public static LiteralInstruction charLiteral(char value) {
        return new LiteralInstruction(CharType.s_charType, Character.valueOf(value));
    }

    public static LiteralInstruction booleanTrueLiteral() {
        return new LiteralInstruction(BooleanType.s_booleanType, Boolean.TRUE);
    }

    public static LiteralInstruction booleanFalseLiteral() {
        return new LiteralInstruction(BooleanType.s_booleanType, Boolean.FALSE);
    }

    /** The null of a Java type. */
    public static LiteralInstruction nullLiteral(Type type) {
        return new LiteralInstruction(type, null);
    }

    /** A char quoted as in Java, a string double-quoted, else as is. */
    protected String atom() {
        Object value = getValue();
        if (value instanceof Character) return quote(value.toString(), '\'');
        if (value instanceof String) return quote((String) value, '"');
        return String.valueOf(value);
    }

} // class LiteralInstruction

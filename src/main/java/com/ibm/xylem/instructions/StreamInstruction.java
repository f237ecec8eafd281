package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;

import java.util.List;

/**
 * A stream of an element type whose items, each an element or a stream of
 * them, are concatenated; or a char-stream literal, dumped quoted.
 */
public class StreamInstruction extends Instruction {

    /** The empty stream. */
    public StreamInstruction(Type elementType) {
        super(new Object[] { elementType });
    }

    public StreamInstruction(Type elementType, Instruction item) {
        super(new Object[] { elementType, item });
    }

    public StreamInstruction(Type elementType, Instruction[] items) {
        super(new Object[] { elementType, items });
    }

    public StreamInstruction(Type elementType, List items) {
        super(new Object[] { elementType, items });
    }

    /** The chars of a text. */
    public StreamInstruction(String text) {
        super(new Object[] { text });
    }

    public static StreamInstruction charStreamLiteral(String text) {
        return new StreamInstruction(text);
    }

    protected String atom() {
        if (m_parts.length > 1 || m_parts[0] instanceof Type) return null;
        return m_parts[0] == null ? "null" : quote((String) m_parts[0], '"');
    }

} // class StreamInstruction

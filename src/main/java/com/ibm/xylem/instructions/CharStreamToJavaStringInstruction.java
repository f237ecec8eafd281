package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/** The Java string of a char stream. */
public class CharStreamToJavaStringInstruction extends Instruction {
    public CharStreamToJavaStringInstruction(Instruction stream) {
        super(new Object[] { stream });
    }

    /** The Java string of a literal text. */
    public static CharStreamToJavaStringInstruction literal(String text) {
        return new CharStreamToJavaStringInstruction(StreamInstruction.charStreamLiteral(text));
    }
}

package com.ibm.xtq.xslt.drivers;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;

import java.util.List;

/**
 * Bodies of the functions that hand tables to the runtime.
 */
public class XSLTLinker {
    /**
     * The strings as a stream of java strings, a null entry a null literal.
     */
    public static Instruction makeStringArrayBody(String[] values) {
      Instruction[] items = new Instruction[values.length];
      for (int i = 0; i < values.length; i++) {
        // A null entry becomes a typed null literal, so positions and length match the input.
        items[i] = values[i] == null
          ? LiteralInstruction.nullLiteral(JavaObjectType.s_javaStringType)
          : CharStreamToJavaStringInstruction.literal(values[i]);
      }
      // An empty array gives an empty stream.
      return new StreamInstruction(JavaObjectType.s_javaStringType, items);
    } // makeStringArrayBody

    /**
     * The Integers as a stream of ints.
     */
    public static Instruction makeIntArrayBody(List values) {
      Instruction[] items = new Instruction[values.size()];
      for (int i = 0; i < items.length; i++) {
        // Each element must be an Integer. Any other type throws ClassCastException, and null
        // throws NullPointerException.
        items[i] = LiteralInstruction.integerLiteral(((Integer)values.get(i)).intValue());
      }
      return new StreamInstruction(IntType.s_intType, items);
    } // makeIntArrayBody
} // class XSLTLinker

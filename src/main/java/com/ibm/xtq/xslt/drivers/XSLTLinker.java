package com.ibm.xtq.xslt.drivers;

import com.ibm.xylem.Instruction;

import java.util.List;

/**
 * Bodies of the functions that hand tables to the runtime.
 */
public class XSLTLinker {
    /**
     * The strings as a stream of java strings, a null entry a null literal.
     */
    public static Instruction makeStringArrayBody(String[] values) {
      throw new UnsupportedOperationException("XSLTLinker.makeStringArrayBody");
    } // makeStringArrayBody

    /**
     * The Integers as a stream of ints.
     */
    public static Instruction makeIntArrayBody(List values) {
      throw new UnsupportedOperationException("XSLTLinker.makeIntArrayBody");
    } // makeIntArrayBody
} // class XSLTLinker

/*
 * Provides a single shared int type, s_intType, named "int".
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** The type <code>int</code>. */
public class IntType extends Type {
    public static final IntType s_intType = new IntType();

    private IntType() { super("int"); }
}

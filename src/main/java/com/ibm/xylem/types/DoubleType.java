/*
 * Provides the one double type as s_doubleType, with a private constructor.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** The type <code>double</code>. */
public class DoubleType extends Type {
    public static final DoubleType s_doubleType = new DoubleType();

    private DoubleType() { super("double"); }
}

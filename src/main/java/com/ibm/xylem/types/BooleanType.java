/*
 * Provides the one boolean type; the private constructor leaves s_booleanType as its only
 * instance.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** The type <code>boolean</code>. */
public class BooleanType extends Type {
    public static final BooleanType s_booleanType = new BooleanType();

    private BooleanType() { super("boolean"); }
}

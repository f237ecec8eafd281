/*
 * Provides the one char type, shared as s_charType; construction is private.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** The type <code>char</code>. */
public class CharType extends Type {
    public static final CharType s_charType = new CharType();

    private CharType() { super("char"); }
}

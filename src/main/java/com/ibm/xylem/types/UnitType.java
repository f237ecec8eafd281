/*
 * Provides the one unit type as s_unitType, with a private constructor.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** The type <code>unit</code>. */
public class UnitType extends Type {
    public static final UnitType s_unitType = new UnitType();

    private UnitType() { super("unit"); }
}

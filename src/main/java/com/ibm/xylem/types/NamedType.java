package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** A type known by its name. */
public class NamedType extends Type {
    public NamedType(String name) { super(name); }
}

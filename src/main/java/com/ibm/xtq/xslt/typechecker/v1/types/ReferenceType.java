package com.ibm.xtq.xslt.typechecker.v1.types;

/** The type of what is only known at run time, such as a variable. */
public class ReferenceType extends Type {
    ReferenceType() { super("reference"); }
}

package com.ibm.xtq.xslt.typechecker.v1.types;

/** The XPath type <code>boolean</code>. */
public class BooleanType extends Type {
    BooleanType() { super("boolean"); }
}

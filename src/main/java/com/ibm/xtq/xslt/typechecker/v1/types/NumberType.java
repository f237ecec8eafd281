package com.ibm.xtq.xslt.typechecker.v1.types;

/** The XPath type <code>number</code>. */
public class NumberType extends Type {
    NumberType() { super("number"); }
}

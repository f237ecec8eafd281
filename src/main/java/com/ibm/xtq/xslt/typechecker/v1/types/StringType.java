package com.ibm.xtq.xslt.typechecker.v1.types;

/** The XPath type <code>string</code>. */
public class StringType extends Type {
    StringType() { super("string"); }
}

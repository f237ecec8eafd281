package com.ibm.xtq.xslt.typechecker.v1.types;

/** The XPath type <code>result-tree</code>. */
public class ResultTreeType extends Type {
    ResultTreeType() { super("result-tree"); }
}

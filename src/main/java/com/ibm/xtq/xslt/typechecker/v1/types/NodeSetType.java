package com.ibm.xtq.xslt.typechecker.v1.types;

/** The XPath type <code>node-set</code>. */
public class NodeSetType extends Type {
    NodeSetType() { super("node-set"); }
}

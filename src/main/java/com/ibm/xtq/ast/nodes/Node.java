package com.ibm.xtq.ast.nodes;

/**
 * A node of the stylesheet tree or of an XPath expression.
 */
public interface Node {
    public Node jjtGetParent();
    public void jjtSetParent(Node parent);
    public Node jjtGetChild(int i);
    public int jjtGetNumChildren();
} // interface Node

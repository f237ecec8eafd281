package com.ibm.xtq.ast.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A node with a parent and an ordered list of children.
 */
public class SimpleNode implements Node {
    protected Node m_parent;
    protected List m_children = new ArrayList();

    public Node jjtGetParent() {
      return m_parent;
    } // jjtGetParent

    public void jjtSetParent(Node parent) {
      m_parent = parent;
    } // jjtSetParent

    public Node jjtGetChild(int i) {
      return (Node)m_children.get(i);
    } // jjtGetChild

    public int jjtGetNumChildren() {
      return m_children.size();
    } // jjtGetNumChildren

    /**
     * Appends a child and makes this node its parent.
     */
    public void jjtAddChild(Node child) {
      child.jjtSetParent(this);
      m_children.add(child);
    } // jjtAddChild
} // class SimpleNode

package com.ibm.xtq.ast.nodes;

/**
 * A location step: axis, node test and, as children, its predicates.
 * The node kind is one of TranslatorConstants' kinds, -1 for node(); a
 * name test has the principal node kind of its axis, and a null local
 * name for `*` and `prefix:*`.
 */
public class Step extends Expr {
    protected int m_axis;
    protected int m_nodeKind;
    protected String m_namespaceURI;
    protected String m_localName;

    public Step(int axis, int nodeKind, String namespaceURI, String localName) {
      m_axis = axis;
      m_nodeKind = nodeKind;
      m_namespaceURI = namespaceURI;
      m_localName = localName;
    } // Step

    public int getAxis() {
      return m_axis;
    } // getAxis

    public int getNodeKind() {
      return m_nodeKind;
    } // getNodeKind

    public String getNamespaceURI() {
      return m_namespaceURI;
    } // getNamespaceURI

    public String getLocalName() {
      return m_localName;
    } // getLocalName

    public java.util.List getPredicates() {
      return m_children;
    } // getPredicates
} // class Step

package com.ibm.xtq.ast.nodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * An element of the stylesheet or an XPath expression: its QName,
 * attributes, in-scope namespaces, location and properties.  XPath
 * expressions parsed from an attribute hang under their element as
 * parent, but are not among its children.
 */
public class Expr extends SimpleNode {
    protected QName m_qname;
    protected Attributes m_attributes;
    protected Map m_namespaces;
    protected int m_lineNumber;
    protected String m_systemId;
    protected Map m_properties;
    protected Map m_attributeExprs = new LinkedHashMap();

    public QName getQName() {
      return m_qname;
    } // getQName

    public void setQName(QName qname) {
      m_qname = qname;
    } // setQName

    public Attributes getAttributes() {
      return m_attributes;
    } // getAttributes

    public void setAttributes(Attributes attributes) {
      m_attributes = attributes;
    } // setAttributes

    /**
     * The value of the unqualified attribute, or null when it is absent.
     */
    public String getAttribute(String name) {
      return m_attributes == null ? null : m_attributes.getValue("", name);
    } // getAttribute

    public boolean hasAttribute(String name) {
      return getAttribute(name) != null;
    } // hasAttribute

    public void declareNamespace(String prefix, String uri) {
      if (m_namespaces == null) m_namespaces = new HashMap();
      m_namespaces.put(prefix, uri);
    } // declareNamespace

    /**
     * The namespace URI bound to the prefix here or on an ancestor, or null.
     */
    public String lookupNamespace(String prefix) {
      if ("xml".equals(prefix)) return "http://www.w3.org/XML/1998/namespace";
      for (Node n = this; n != null; n = n.jjtGetParent()) {
        if (n instanceof Expr && ((Expr)n).m_namespaces != null
            && ((Expr)n).m_namespaces.containsKey(prefix)) {
          return (String)((Expr)n).m_namespaces.get(prefix);
        }
      }
      return "".equals(prefix) ? "" : null;
    } // lookupNamespace

    /**
     * The in-scope namespace declarations made on this element.
     */
    public Map getNamespaceDeclarations() {
      return m_namespaces == null ? new HashMap() : m_namespaces;
    } // getNamespaceDeclarations

    public void setLocation(String systemId, int lineNumber) {
      m_systemId = systemId;
      m_lineNumber = lineNumber;
    } // setLocation

    /**
     * The line of this node, or of the nearest element above it.
     */
    public int getLineNumber() {
      if (m_lineNumber == 0 && m_parent instanceof Expr) return ((Expr)m_parent).getLineNumber();
      return m_lineNumber;
    } // getLineNumber

    public String getSystemId() {
      if (m_systemId == null && m_parent instanceof Expr) return ((Expr)m_parent).getSystemId();
      return m_systemId;
    } // getSystemId

    public void addProperty(String key, Object value) {
      if (m_properties == null) m_properties = new HashMap();
      m_properties.put(key, value);
    } // addProperty

    public Object getProperty(String key) {
      return m_properties == null ? null : m_properties.get(key);
    } // getProperty

    /**
     * The content of this node: instructions and text of an element, the
     * operands of an expression.
     */
    public List getChildren() {
      return m_children;
    } // getChildren

    /**
     * Hangs the expression parsed from the named attribute under this node.
     */
    public void setAttributeExpr(String name, Expr expr) {
      expr.jjtSetParent(this);
      m_attributeExprs.put(name, expr);
    } // setAttributeExpr

    public Expr getAttributeExpr(String name) {
      return (Expr)m_attributeExprs.get(name);
    } // getAttributeExpr

    public Collection getAttributeExprs() {
      return m_attributeExprs.values();
    } // getAttributeExprs
} // class Expr

package com.ibm.xtq.ast.nodes;

import javax.xml.namespace.QName;

/**
 * An xsl:variable, and the base of xsl:param and xsl:with-param; its
 * QName is the value of its name attribute.
 */
public class VariableBase extends Expr {
    protected QName m_name;

    public QName getQName() {
      return m_name;
    } // getQName

    public void setName(QName name) {
      m_name = name;
    } // setName

    /**
     * The select expression, or null.
     */
    public Expr getExpression() {
      return getAttributeExpr("select");
    } // getExpression
} // class VariableBase

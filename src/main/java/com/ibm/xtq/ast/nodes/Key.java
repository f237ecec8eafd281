package com.ibm.xtq.ast.nodes;

import javax.xml.namespace.QName;

/**
 * An xsl:key; its QName is the value of its name attribute.
 */
public class Key extends Expr {
    protected QName m_name;

    public QName getQName() {
      return m_name;
    } // getQName

    public void setName(QName name) {
      m_name = name;
    } // setName

    public Expr getMatch() {
      return getAttributeExpr("match");
    } // getMatch

    public Expr getUse() {
      return getAttributeExpr("use");
    } // getUse
} // class Key

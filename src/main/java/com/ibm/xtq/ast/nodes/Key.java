package com.ibm.xtq.ast.nodes;

/**
 * An xsl:key; its QName is the value of its name attribute.
 */
public class Key extends Expr {
    public Expr getMatch() {
      return getAttributeExpr("match");
    } // getMatch

    public Expr getUse() {
      return getAttributeExpr("use");
    } // getUse
} // class Key

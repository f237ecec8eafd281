package com.ibm.xtq.ast.nodes;

/**
 * An xsl:variable, and the base of xsl:param and xsl:with-param; its
 * QName is the value of its name attribute.
 */
public class VariableBase extends Expr {

    /**
     * The select expression, or null.
     */
    public Expr getExpression() {
      return getAttributeExpr("select");
    } // getExpression
} // class VariableBase

package com.ibm.xtq.ast.nodes;

/**
 * An operator applied to its children: or, and, =, !=, <, <=, >, >=,
 * +, -, *, div, mod, | and unary "neg".
 */
public class OperatorExpr extends Expr {
    protected String m_operator;

    public OperatorExpr(String operator) {
      m_operator = operator;
    } // OperatorExpr

    public String getOperator() {
      return m_operator;
    } // getOperator
} // class OperatorExpr

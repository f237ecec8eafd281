package com.ibm.xtq.ast.nodes;

/**
 * A string (String) or number (Double) literal.
 */
public class Literal extends Expr {
    protected Object m_value;

    public Literal(Object value) {
      m_value = value;
    } // Literal

    public Object getValue() {
      return m_value;
    } // getValue
} // class Literal

package com.ibm.xtq.ast.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A location path or filter expression: an optional primary expression
 * as first child, then its Steps.  `/` alone is absolute with no steps.
 */
public class PathExpr extends Expr {
    protected boolean m_absolute;

    public boolean isAbsolute() {
      return m_absolute;
    } // isAbsolute

    public void setAbsolute(boolean absolute) {
      m_absolute = absolute;
    } // setAbsolute

    /**
     * The primary expression that the steps start from, or null.
     */
    public Expr getFilterExpr() {
      return (m_children.isEmpty() || m_children.get(0) instanceof Step)
        ? null : (Expr)m_children.get(0);
    } // getFilterExpr

    public List getSteps() {
      List steps = new ArrayList();
      for (int i = 0; i < m_children.size(); i++) {
        if (m_children.get(i) instanceof Step) steps.add(m_children.get(i));
      }
      return steps;
    } // getSteps
} // class PathExpr

package com.ibm.xtq.xslt;

import com.ibm.xtq.ast.nodes.Expr;

import java.util.Iterator;

/**
 * Visits a node and every descendant, the expressions of attributes
 * included.
 */
public abstract class VisitorBase {
    /**
     * Called for each node; index is its position among its siblings, or
     * among the attribute expressions of its element.
     * Returns false to skip the node's descendants.
     */
    public abstract boolean visitNode(Expr expr, int index);

    public void visitTree(Expr expr) {
      visitTree(expr, 0);
    } // visitTree

    private void visitTree(Expr expr, int index) {
      // A false return also skips the node's attribute expressions.
      if (!visitNode(expr, index)) return;
      // Attribute expressions are visited before children and numbered from 0 in their own
      // sequence.
      int i = 0;
      for (Iterator iter = expr.getAttributeExprs().iterator(); iter.hasNext();) {
        visitTree((Expr)iter.next(), i++);
      }
      for (i = 0; i < expr.jjtGetNumChildren(); i++) {
        // Non-Expr children are skipped but still counted, so index stays the position among all
        // children.
        if (expr.jjtGetChild(i) instanceof Expr) visitTree((Expr)expr.jjtGetChild(i), i);
      }
    } // visitTree
} // class VisitorBase

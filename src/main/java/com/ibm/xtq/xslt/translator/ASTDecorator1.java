package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.xslt.typechecker.v1.types.Type;

/**
 * The XPath 1.0 static types of expressions.
 */
public class ASTDecorator1 {
    public static Type getType(Expr expr) {
      throw new UnsupportedOperationException("ASTDecorator1.getType");
    } // getType
} // class ASTDecorator1

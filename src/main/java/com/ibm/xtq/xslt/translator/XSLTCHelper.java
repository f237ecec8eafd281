package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.Node;
import com.ibm.xtq.ast.nodes.Template;

/**
 * Helpers after XSLTC's.
 */
public class XSLTCHelper {
    /**
     * The template whose match pattern holds the pattern.
     */
    public static Template getTemplateForPattern(Expr pattern) {
      Node node = pattern;
      while (node != null && !(node instanceof Template)) node = node.jjtGetParent();
      return (Template)node;
    } // getTemplateForPattern
} // class XSLTCHelper

package com.ibm.xtq.xslt.parser;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.scontext.StaticContext;

/**
 * A recursive-descent parser for XPath 1.0 expressions and XSLT patterns,
 * resolving prefixes at parse time.
 */
public class XPathParser {
    protected StaticContext m_staticContext;

    public XPathParser(StaticContext staticContext) {
      m_staticContext = staticContext;
    } // XPathParser

    /**
     * Parses the expression, resolving prefixes in the scope of element;
     * the result is not yet hung under it.
     */
    public Expr parseExpression(String text, Expr element) {
      throw new UnsupportedOperationException("XPathParser.parseExpression");
    } // parseExpression

    /**
     * Parses a pattern: the root and each of its | alternatives are marked
     * with the property "pattern".
     */
    public Expr parsePattern(String text, Expr element) {
      throw new UnsupportedOperationException("XPathParser.parsePattern");
    } // parsePattern
} // class XPathParser

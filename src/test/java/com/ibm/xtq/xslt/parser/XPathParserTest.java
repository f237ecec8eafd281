/*
 * Tests XPathParser directly on a fresh StaticContext. Every expression is parsed against the one
 * Expr m_element, which declares prefix p and is also the location that parse errors report.
 * Results are checked by casting to OperatorExpr, PathExpr and Step and reading their children,
 * axes, node kinds and names.
 */
package com.ibm.xtq.xslt.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static com.ibm.xtq.xslt.translator.v1.TranslatorConstants.*;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.OperatorExpr;
import com.ibm.xtq.ast.nodes.PathExpr;
import com.ibm.xtq.ast.nodes.Step;
import com.ibm.xtq.scontext.StaticContext;
import com.ibm.xtq.xslt.translator.StaticError;

import java.util.List;

import org.junit.Test;

/**
 * XPath 1.0's lexical rules, abbreviations and syntax errors.
 */
public class XPathParserTest {
    private final XPathParser m_parser = new XPathParser(new StaticContext());
    private final Expr m_element = new Expr();

    public XPathParserTest() {
      // Only prefix p is declared here, so q:x in syntaxErrors uses a prefix with no declaration.
      m_element.declareNamespace("p", "urn:p");
    } // XPathParserTest

    /**
     * The casts are unchecked, so a ClassCastException means the parser built something other than
     * a path of steps.
     */
    private static Step step(Expr path, int i) {
      return (Step)((PathExpr)path).getSteps().get(i);
    } // step

    @Test
    public void operatorsAndNameTestsAreToldApart() {
      // A name counts as an operator only when a token precedes it and that token is not itself an
      // operator, @, ::, (, [ or a comma. So the first div is a name test, the first * multiplies,
      // the second * is a wildcard, the next div divides and the last div is a name. That gives
      // (div * *) div div.
      Expr e = m_parser.parseExpression("div * * div div", m_element);
      assertEquals("div", ((OperatorExpr)e).getOperator());
      Expr product = (Expr)e.jjtGetChild(0);
      assertEquals("*", ((OperatorExpr)product).getOperator());
      assertEquals("div", step((Expr)product.jjtGetChild(0), 0).getLocalName());
      assertNull(step((Expr)product.jjtGetChild(1), 0).getLocalName());
      assertEquals("div", step((Expr)e.jjtGetChild(1), 0).getLocalName());
      // Unary minus is reported as the operator neg.
      assertEquals("neg", ((OperatorExpr)m_parser.parseExpression("-1", m_element)).getOperator());
    } // operatorsAndNameTestsAreToldApart

    @Test
    public void abbreviationsAndNameTests() {
      // Here // becomes descendant-or-self::node(), .. becomes parent::node(), @* is the attribute
      // axis with attribute kind, and text() is a child step of kind text, giving five steps in
      // all.
      PathExpr path = (PathExpr)m_parser.parseExpression("//p:a/../@*/text()", m_element);
      List steps = path.getSteps();
      assertEquals(true, path.isAbsolute());
      int[][] expected = { { DESCENDANT_OR_SELF, NODE }, { CHILD, ELEMENT }, { PARENT, NODE }, { ATTRIBUTE, ATTRIBUTE },
                           { CHILD, TEXT } };
      for (int i = 0; i < expected.length; i++) {
        assertEquals(expected[i][0], ((Step)steps.get(i)).getAxis());
        assertEquals(expected[i][1], ((Step)steps.get(i)).getNodeKind());
      }
      // The prefix p resolves through the declaration on m_element.
      assertEquals("urn:p", step(path, 1).getNamespaceURI());
      assertEquals("a", step(path, 1).getLocalName());
      // XML name characters beyond letters and digits: a combining spacing mark, the middle dot
      assertEquals("\u0928\u093e\u092e", step(m_parser.parseExpression("\u0928\u093e\u092e", m_element), 0).getLocalName());
      assertEquals("l\u00b7l", step(m_parser.parseExpression("@l\u00b7l", m_element), 0).getLocalName());
      // In the pattern union, the branch / is a path with zero steps, and it carries a pattern
      // property.
      Expr union = m_parser.parsePattern("a | /", m_element);
      assertNotNull(((Expr)union.jjtGetChild(1)).getProperty("pattern"));
      assertEquals(0, ((PathExpr)union.jjtGetChild(1)).getSteps().size());
    } // abbreviationsAndNameTests

    @Test
    public void syntaxErrors() {
      // Each string fails in a different way: a trailing slash, an unclosed predicate, an unclosed
      // argument list, a missing operand, an unterminated literal, an undeclared prefix, and two
      // names with no operator between them.
      String[] bad = { "doc/", "a[", "f(1,", "1 +", "'open", "q:x", "a b" };
      for (int i = 0; i < bad.length; i++) {
        try {
          m_parser.parseExpression(bad[i], m_element);
          fail(bad[i]);
        } catch (StaticError e) {
          // The error is located at the Expr passed in, not at a position inside the string.
          assertEquals(m_element, e.getLocation());
        }
      }
    } // syntaxErrors
} // class XPathParserTest

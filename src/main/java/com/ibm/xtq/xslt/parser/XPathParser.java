/*
 * Turns XPath 1.0 text into an Expr tree. tokenize splits the text into kind-tagged strings; then
 * binary, unary, path, step, predicates and primary descend through the grammar, reading tokens
 * through peek, at and expect against the shared position m_pos. Prefixes are resolved as names
 * are parsed, against the element passed in, and QNames are made unique through the StaticContext.
 * The text, tokens, position and element are fields reset by each parseExpression, so one instance
 * holds one parse at a time.
 */
package com.ibm.xtq.xslt.parser;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.FunctionCall;
import com.ibm.xtq.ast.nodes.Literal;
import com.ibm.xtq.ast.nodes.OperatorExpr;
import com.ibm.xtq.ast.nodes.PathExpr;
import com.ibm.xtq.ast.nodes.Step;
import com.ibm.xtq.ast.nodes.VariableRef;
import com.ibm.xtq.scontext.StaticContext;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.translator.v1.TranslatorConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A recursive-descent parser for XPath 1.0 expressions and XSLT patterns,
 * resolving prefixes at parse time.  Tokens are strings whose first char
 * is their kind: L literal, N number, Q name test, F function name or
 * node type, A axis name, O operator name or multiply, V variable,
 * P punctuation and other operators.
 */
public class XPathParser implements TranslatorConstants {
    protected StaticContext m_staticContext;
    private List m_tokens;
    private int m_pos;
    private String m_text;
    private Expr m_element;

    /**
     * Binary operator tokens by precedence, loosest first; binary(i) handles row i and calls
     * binary(i + 1) for its operands, so or binds loosest and *, div and mod bind tightest.
     */
    private static final String[][] s_levels = { { "Oor" }, { "Oand" }, { "P=", "P!=" },
      { "P<", "P<=", "P>", "P>=" }, { "P+", "P-" }, { "O*", "Odiv", "Omod" } };
    /**
     * A name's list position is taken as the axis constant, so the order must match
     * TranslatorConstants; the empty entry holds a position that no axis name can match.
     */
    private static final List s_axes = Arrays.asList(new String[] {
      "ancestor", "ancestor-or-self", "attribute", "child", "descendant", "descendant-or-self",
      "following", "following-sibling", "", "namespace", "parent", "preceding",
      "preceding-sibling", "self" });
    private static final List s_nodeTypes =
      Arrays.asList(new String[] { "node", "text", "comment", "processing-instruction" });
    private static final int[] s_nodeKinds = { NODE, TEXT, COMMENT, PROCESSING_INSTRUCTION };

    public XPathParser(StaticContext staticContext) {
      m_staticContext = staticContext;
    } // XPathParser

    /**
     * Parses the expression, resolving prefixes in the scope of element;
     * the result is not hung under it, but has it as parent.
     */
    public Expr parseExpression(String text, Expr element) {
      m_text = text;
      m_element = element;
      m_tokens = tokenize(text);
      m_pos = 0;
      Expr e = binary(0);
      // Tokens left over mean the text is not one expression, e.g. "1 2".
      if (m_pos < m_tokens.size()) throw error();
      // The parent link lets lookups of line, system id and namespaces reach the element, although
      // the element does not list the expression among its children.
      e.jjtSetParent(element);
      return e;
    } // parseExpression

    /**
     * Parses a pattern: the root and each of its | alternatives are marked
     * with the property "pattern".
     */
    public Expr parsePattern(String text, Expr element) {
      Expr e = parseExpression(text, element);
      e.addProperty("pattern", Boolean.TRUE);
      // Alternatives are marked only when the root is a union; unary builds one flat union node,
      // so "a|b|c" marks all three.
      if (e instanceof OperatorExpr && ((OperatorExpr)e).getOperator().equals("|")) {
        for (int i = 0; i < e.jjtGetNumChildren(); i++) {
          ((Expr)e.jjtGetChild(i)).addProperty("pattern", Boolean.TRUE);
        }
      }
      return e;
    } // parsePattern

    private StaticError error() {
      return new StaticError("ERR_XPATH_SYNTAX", m_text).setLocation(m_element);
    } // error

    private List tokenize(String s) {
      List tokens = new ArrayList();
      int n = s.length();
      for (int i = 0, j; ; i = j) {
        while (i < n && Character.isWhitespace(s.charAt(i))) i++;
        if (i == n) return tokens;
        String prev = tokens.isEmpty() ? "P(" : (String)tokens.get(tokens.size() - 1);
        // XPath's rule for * and names: after a literal, number, name test, variable, ), ], . or
        // .., they are operators, so "div div div" tokenizes as Qdiv, Odiv, Qdiv.
        boolean operator = "LNQV".indexOf(prev.charAt(0)) >= 0
          || Arrays.asList(new String[] { "P)", "P]", "P.", "P.." }).contains(prev);
        char c = s.charAt(i);
        String token;
        j = i + 1;
        if (c == '"' || c == '\'') {
          // An unclosed quote makes indexOf return -1, so j becomes 0 and the literal is rejected;
          // the token holds the text between the quotes.
          j = s.indexOf(c, j) + 1;
          if (j == 0) throw error();
          token = "L" + s.substring(i + 1, j - 1);
        } else if (digit(s, i) || c == '.' && digit(s, j)) {
          for (j = i; digit(s, j); j++) ;
          if (c != '.' && j < n && s.charAt(j) == '.') j++;
          for (j = Math.max(j, i + 1); digit(s, j); j++) ;
          token = "N" + s.substring(i, j);
        } else if (c == '$') {
          j = name(s, j, false);
          // A $ not followed by a QName is an error; prefix:* is not accepted here.
          if (j == i + 1) throw error();
          token = "V" + s.substring(i + 1, j);
        } else if (c == '*') {
          token = operator ? "O*" : "Q*";
        } else if (Character.isLetter(c) || c == '_') {
          j = name(s, i, true);
          int k = j;
          while (k < n && Character.isWhitespace(s.charAt(k))) k++;
          // A name that is not an operator becomes a function name before "(", an axis before
          // "::", and a name test otherwise, with whitespace allowed in between.
          token = (operator ? "O" : k < n && s.charAt(k) == '(' ? "F"
                   : s.startsWith("::", k) ? "A" : "Q") + s.substring(i, j);
        } else {
          String two = s.substring(i, Math.min(i + 2, n));
          // Two-char punctuation is tried first so that ".." and "!=" are one token; a lone "!" or
          // any other unlisted char is an error.
          if (Arrays.asList(new String[] { "..", "::", "//", "!=", "<=", ">=" }).contains(two)) j++;
          else if ("()[].@,/|+-=<>".indexOf(c) < 0) throw error();
          token = "P" + s.substring(i, j);
        }
        tokens.add(token);
      }
    } // tokenize

    private static boolean digit(String s, int i) {
      return i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9';
    } // digit

    /**
     * The end of the QName (or prefix:* when star) starting at i.
     */
    private static int name(String s, int i, boolean star) {
      int j = ncname(s, i);
      // The colon is taken only when a local name or, for name tests, * follows it; otherwise "a:"
      // ends before the colon.
      if (j > i && j + 1 < s.length() && s.charAt(j) == ':') {
        if (star && s.charAt(j + 1) == '*') return j + 2;
        if (ncname(s, j + 1) > j + 1) return ncname(s, j + 1);
      }
      return j;
    } // name

    private static int ncname(String s, int i) {
      if (i >= s.length() || !(Character.isLetter(s.charAt(i)) || s.charAt(i) == '_')) return i;
      for (i++; i < s.length(); i++) {
        char c = s.charAt(i);
        if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == '\u00b7' || c == '\u0387'
              || Character.getType(c) == Character.NON_SPACING_MARK
              || Character.getType(c) == Character.COMBINING_SPACING_MARK)) break;
      }
      return i;
    } // ncname

    private String peek() {
      // "E" stands for the end of input; it matches no token, so at and expect fail and primary
      // throws there.
      return m_pos < m_tokens.size() ? (String)m_tokens.get(m_pos) : "E";
    } // peek

    private boolean at(String token) {
      if (!peek().equals(token)) return false;
      m_pos++;
      return true;
    } // at

    private void expect(String token) {
      if (!at(token)) throw error();
    } // expect

    private Expr binary(int level) {
      if (level == s_levels.length) return unary();
      Expr left = binary(level + 1);
      // The loop makes each level left-associative: "1 - 2 - 3" becomes (1 - 2) - 3.
      while (Arrays.asList(s_levels[level]).contains(peek())) {
        OperatorExpr op = new OperatorExpr(((String)m_tokens.get(m_pos++)).substring(1));
        op.jjtAddChild(left);
        op.jjtAddChild(binary(level + 1));
        left = op;
      }
      return left;
    } // binary

    private Expr unary() {
      // Unary minus nests and binds looser than union: "-a|b" is neg(a|b).
      if (at("P-")) {
        OperatorExpr neg = new OperatorExpr("neg");
        neg.jjtAddChild(unary());
        return neg;
      }
      Expr e = path();
      if (!peek().equals("P|")) return e;
      OperatorExpr union = new OperatorExpr("|");
      union.jjtAddChild(e);
      while (at("P|")) union.jjtAddChild(path());
      return union;
    } // unary

    private Expr path() {
      PathExpr path = new PathExpr();
      // "/" alone yields an absolute path with no children; "//" adds descendant-or-self::node()
      // and must then be followed by a step.
      if (peek().equals("P/") || peek().equals("P//")) {
        path.setAbsolute(true);
        if (at("P//")) path.jjtAddChild(new Step(DESCENDANT_OR_SELF, NODE, null, null));
        else if (!(at("P/") && isStepStart())) return path;
      } else if (!isStepStart()) {
        Expr primary = primary();
        // A primary with no predicate or slash after it is returned bare, not wrapped in a
        // PathExpr.
        if (!peek().equals("P[") && !peek().equals("P/") && !peek().equals("P//")) return primary;
        path.jjtAddChild(primary);
        // Predicates of a filter expression become children of the path after the primary, so
        // getSteps does not see them.
        predicates(path);
        if (at("P//")) path.jjtAddChild(new Step(DESCENDANT_OR_SELF, NODE, null, null));
        else if (!at("P/")) return path;
      }
      while (true) {
        path.jjtAddChild(step());
        if (at("P//")) path.jjtAddChild(new Step(DESCENDANT_OR_SELF, NODE, null, null));
        else if (!at("P/")) return path;
      }
    } // path

    private boolean isStepStart() {
      String t = peek();
      return "QA".indexOf(t.charAt(0)) >= 0 || t.equals("P@") || t.equals("P.") || t.equals("P..")
        || t.charAt(0) == 'F' && s_nodeTypes.contains(t.substring(1));
    } // isStepStart

    private Step step() {
      // "." and ".." are self::node() and parent::node() and take no predicates.
      if (at("P.")) return new Step(SELF, NODE, null, null);
      if (at("P..")) return new Step(PARENT, NODE, null, null);
      int axis = CHILD;
      if (at("P@")) axis = ATTRIBUTE;
      else if (peek().charAt(0) == 'A') {
        axis = s_axes.indexOf(((String)m_tokens.get(m_pos++)).substring(1));
        expect("P::");
        if (axis < 0) throw error();
      }
      String t = peek();
      String v = t.substring(1);
      Step step;
      m_pos++;
      if (t.charAt(0) == 'Q') {
        // A name test gets its axis's principal kind; "*" leaves both namespace and local name
        // null, "p:*" only the local name, and an unprefixed name gets the empty namespace.
        int kind = axis == ATTRIBUTE ? ATTRIBUTE : axis == NAMESPACE ? NAMESPACE_NODE : ELEMENT;
        int colon = v.indexOf(':');
        String local = v.substring(colon + 1);
        step = new Step(axis, kind, v.equals("*") ? null : colon < 0 ? "" : uri(v.substring(0, colon)),
                        local.equals("*") ? null : local);
      } else if (t.charAt(0) == 'F' && s_nodeTypes.contains(v)) {
        int kind = s_nodeKinds[s_nodeTypes.indexOf(v)];
        expect("P(");
        // Only processing-instruction takes a literal argument, kept as the step's local name.
        String target = kind == PROCESSING_INSTRUCTION && peek().charAt(0) == 'L'
          ? ((String)m_tokens.get(m_pos++)).substring(1) : null;
        expect("P)");
        step = new Step(axis, kind, null, target);
      } else throw error();
      predicates(step);
      return step;
    } // step

    private void predicates(Expr e) {
      while (at("P[")) {
        e.jjtAddChild(binary(0));
        expect("P]");
      }
    } // predicates

    private Expr primary() {
      String t = peek();
      String v = t.substring(1);
      m_pos++;
      switch (t.charAt(0)) {
      case 'L': return new Literal(v);
      case 'N': return new Literal(Double.valueOf(v));
      case 'V': {
        VariableRef ref = new VariableRef();
        ref.setQName(qname(v));
        return ref;
      }
      case 'F': {
        FunctionCall call = new FunctionCall();
        call.setQName(qname(v));
        expect("P(");
        if (at("P)")) return call;
        do call.jjtAddChild(binary(0)); while (at("P,"));
        expect("P)");
        return call;
      }
      }
      if (!t.equals("P(")) throw error();
      Expr e = binary(0);
      expect("P)");
      return e;
    } // primary

    private QName qname(String name) {
      int colon = name.indexOf(':');
      // Unprefixed names get the empty namespace, not a default namespace.
      return m_staticContext.getQName(colon < 0 ? "" : uri(name.substring(0, colon)),
                                      name.substring(colon + 1));
    } // qname

    private String uri(String prefix) {
      String uri = m_element.lookupNamespace(prefix);
      if (uri == null) throw new StaticError("ERR_RESOLVE_NAMESPACE", prefix).setLocation(m_element);
      return uri;
    } // uri
} // class XPathParser

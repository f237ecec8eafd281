package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.FunctionCall;
import com.ibm.xtq.ast.nodes.Literal;
import com.ibm.xtq.ast.nodes.Node;
import com.ibm.xtq.ast.nodes.OperatorExpr;
import com.ibm.xtq.ast.nodes.Param;
import com.ibm.xtq.ast.nodes.PathExpr;
import com.ibm.xtq.ast.nodes.VariableBase;
import com.ibm.xtq.ast.nodes.VariableRef;
import com.ibm.xtq.ast.nodes.WithParam;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.xslt.translator.v1.RTFTranslator;
import com.ibm.xtq.xslt.typechecker.v1.types.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The XPath 1.0 static types of expressions.
 */
public class ASTDecorator1 {
    /**
     * Core function name to its signature: the result type, then the
     * argument types: S string, N number, B boolean, C node-set, R a
     * node-set or a run-time value as it is, else a string, Q a QName
     * string; lower case when optional (the context node when the first
     * is absent), + repeating the one before, . the context node added.
     */
    protected static final Map s_functions = new HashMap();

    static {
      String[] f = { "last", "N", "position", "N", "count", "NC", "id", "CR.", "local-name", "Sc",
        "namespace-uri", "Sc", "name", "Sc", "string", "Sc", "concat", "SSS+", "starts-with", "BSS",
        "contains", "BSS", "substring-before", "SSS", "substring-after", "SSS", "substring", "SSNn",
        "string-length", "Ns", "normalize-space", "Ss", "translate", "SSSS", "boolean", "BC",
        "not", "BB", "true", "B", "false", "B", "lang", "BS.", "number", "Nc", "sum", "NC",
        "floor", "NN", "ceiling", "NN", "round", "NN", "document", "CRc", "key", "CQR",
        "format-number", "SNSq", "current", "C", "unparsed-entity-uri", "SS.", "generate-id", "Sc",
        "system-property", "SQ", "element-available", "BQ", "function-available", "BQ" };
      for (int i = 0; i < f.length; i += 2) s_functions.put(f[i], f[i + 1]);
    } // static

    /**
     * The signature of a core function, or null.
     */
    public static String getSignature(FunctionCall call) {
      QName name = call.getQName();
      return name.getNamespaceURI().length() > 0 ? null : (String)s_functions.get(name.getLocalPart());
    } // getSignature

    public static Type getType(Expr expr) {
      if (expr.getProperty("pattern") != null) return Type.Boolean;
      if (expr instanceof PathExpr) return Type.NodeSet;
      if (expr instanceof Literal) {
        return ((Literal)expr).getValue() instanceof String ? Type.String : Type.Number;
      }
      if (expr instanceof OperatorExpr) {
        String op = " " + ((OperatorExpr)expr).getOperator() + " ";
        return op.equals(" | ") ? Type.NodeSet
          : " + - * div mod neg ".indexOf(op) >= 0 ? Type.Number : Type.Boolean;
      }
      if (expr instanceof FunctionCall) {
        String signature = getSignature((FunctionCall)expr);
        if (signature == null) return Type.Reference;
        switch (signature.charAt(0)) {
        case 'S': return Type.String;
        case 'N': return Type.Number;
        case 'B': return Type.Boolean;
        default: return Type.NodeSet;
        }
      }
      VariableBase var = getDeclaration((VariableRef)expr);
      if (var == null || var instanceof Param) return Type.Reference;
      if (var.getExpression() != null) return getType(var.getExpression());
      return RTFTranslator.isJustIgnorableWhitespace(var.getChildren().iterator())
        ? Type.String : Type.ResultTree;
    } // getType

    /**
     * The local xsl:variable or xsl:param in scope that the reference
     * names, or null (a global).
     */
    public static VariableBase getDeclaration(VariableRef ref) {
      for (Node n = ref; n.jjtGetParent() instanceof Expr; n = n.jjtGetParent()) {
        Expr parent = (Expr)n.jjtGetParent();
        if (parent instanceof XTQProgram) return null;
        List siblings = parent.getChildren();
        for (int i = siblings.indexOf(n) - 1; i >= 0; i--) {
          Object sibling = siblings.get(i);
          if (sibling instanceof VariableBase && !(sibling instanceof WithParam)
              && ref.getQName().equals(((VariableBase)sibling).getQName())) {
            return (VariableBase)sibling;
          }
        }
      }
      return null;
    } // getDeclaration
} // class ASTDecorator1

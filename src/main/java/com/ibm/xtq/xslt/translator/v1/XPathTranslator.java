/*
 * Translates a parsed XPath 1.0 expression or XSLT match pattern into a tree of Xylem
 * instructions. compileNode is the entry point. compile sends a node to pattern, path, variable,
 * function, operator or the literal case, by its "pattern" property and its class. as and convert
 * add conversions from the type ASTDecorator1 recorded to the Xylem type a caller needs. The
 * generated code reads fixed identifiers such as __current__, __contextposition__ and
 * __contextlast__, and local names built from the prefix p. m_current is the only field that
 * changes: current() sets it and compileNode reads it, saving and restoring it around each call.
 */
package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.FunctionCall;
import com.ibm.xtq.ast.nodes.Literal;
import com.ibm.xtq.ast.nodes.OperatorExpr;
import com.ibm.xtq.ast.nodes.PathExpr;
import com.ibm.xtq.ast.nodes.Step;
import com.ibm.xtq.ast.nodes.VariableRef;
import com.ibm.xtq.common.utils.Util;
import com.ibm.xtq.xslt.drivers.LinkerSettings;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;
import com.ibm.xtq.xslt.translator.ASTDecorator1;
import com.ibm.xtq.xslt.translator.FunctionOperatorHelper;
import com.ibm.xtq.xslt.translator.NamespaceHelper;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.typechecker.v1.types.Type;
import com.ibm.xtq.xslt.xylem.instructions.AbsoluteCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CoerceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeStreamCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SingleNodeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.StepCursorInstruction;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.ChooseInstruction;
import com.ibm.xylem.instructions.ForEachInstruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.NumericalComparisonInstruction;
import com.ibm.xylem.instructions.PrimitiveArithmeticInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.TypeMatchInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Translates XPath 1.0 expressions and patterns to Xylem.
 */
public class XPathTranslator extends Translator1Base implements TranslatorConstants {
    /**
     * Short names for the Xylem types used throughout: a cursor of nodes, a char stream for
     * strings, double, boolean, and the SAX event stream that stands for a result tree fragment.
     */
    private static final com.ibm.xylem.Type CUR = CursorType.s_cursorType;
    private static final com.ibm.xylem.Type STR = CharType.s_charType.getStreamType();
    private static final com.ibm.xylem.Type DBL = DoubleType.s_doubleType;
    private static final com.ibm.xylem.Type BOOL = BooleanType.s_booleanType;
    private static final com.ibm.xylem.Type RTF = SAXEventsLibrary.getSAXEventStream();
    /**
     * Identifiers passed, in this order, as the arguments of every call that variable makes to a
     * global variable's function.
     */
    private static final String[] s_globalArgs = { "__root__", "__seenroot__", "__seenscript__",
      "__parentnodename__", "__currentTemplRule__", "__parameters__" };

    /**
     * Builds the calls to the functions of global variables.
     */
    protected XSLTTranslator m_translator;
    protected LinkerSettings m_linkerSettings;
    protected NamespaceHelper m_namespaceHelper;
    /** Whether the expression being compiled calls current(). */
    private boolean m_current;

    public XPathTranslator(XSLTTranslator translator, XSLTCompiler compiler,
                           LinkerSettings linkerSettings, NamespaceHelper namespaceHelper) {
      super(compiler);
      m_translator = translator;
      m_linkerSettings = linkerSettings;
      m_namespaceHelper = namespaceHelper;
    } // XPathTranslator

    /**
     * An instruction of the expression's own type (untyped for a
     * Reference); a pattern gives a boolean.  prefix starts the local
     * names that the translation makes.
     */
    public Instruction compileNode(Expr expr, String prefix) {
      return compileNode(expr, null, prefix);
    } // compileNode

    /**
     * The same, converted to the Xylem type unless that is null.
     */
    Instruction compileNode(Expr expr, com.ibm.xylem.Type to, String prefix) {
      // Saves the flag of an enclosing compilation so a nested compileNode call neither sees nor
      // clears it; the reset means only current() calls inside expr set it.
      boolean outer = m_current;
      m_current = false;
      Instruction result = to == null ? compile(expr, prefix) : as(expr, to, prefix);
      // current() compiles to the identifier prefix$current, so the whole result is wrapped once
      // in a binding of that name to __current__; inside predicates, where __current__ names the
      // node under test, current() still gives the outer node.
      if (m_current) result = new LetInstruction(prefix + "$current", id("__current__"), result);
      m_current = outer;
      return result;
    } // compileNode

    private static Instruction id(String name) {
      return new IdentifierInstruction(name);
    } // id

    private Instruction compile(Expr e, String p) {
      // A node marked with the "pattern" property compiles to a boolean match test; any other node
      // compiles to its value.
      return e.getProperty("pattern") != null ? pattern(e, p) : value(e, p);
    } // compile

    private Instruction value(Expr e, String p) {
      if (e instanceof PathExpr) return path((PathExpr)e, null, p);
      if (e instanceof VariableRef) return variable((VariableRef)e);
      if (e instanceof FunctionCall) return function((FunctionCall)e, p);
      if (e instanceof OperatorExpr) return operator((OperatorExpr)e, p);
      // Anything not matched above is taken to be a Literal: a String value becomes a char stream,
      // any other value a double literal.
      Object v = ((Literal)e).getValue();
      return v instanceof String ? StreamInstruction.charStreamLiteral((String)v)
        : new LiteralInstruction(DBL, v);
    } // value

    /**
     * The expression converted to the Xylem type.
     */
    private Instruction as(Expr e, com.ibm.xylem.Type to, String p) {
      return convert(compile(e, p), ASTDecorator1.getType(e), to);
    } // as

    private static Instruction convert(Instruction value, Type from, com.ibm.xylem.Type to) {
      // A result tree wanted as a string or number is first reduced to its top-level text nodes;
      // wanted as anything else but a tree, it becomes a node-set via do-nodeset. from is then
      // updated, so the last line adds only the remaining coercion: ResultTree to DBL gives
      // get-top-level-textNodes, from becomes String, STR differs from DBL, and a
      // CoerceInstruction to double wraps it.
      if (from == Type.ResultTree && !RTF.equals(to)) {
        boolean text = STR.equals(to) || DBL.equals(to);
        value = new FunctionCallInstruction(text ? "get-top-level-textNodes" : "do-nodeset",
                                            new Instruction[] { value });
        from = text ? Type.String : Type.NodeSet;
      } else if (from == Type.Reference && CUR.equals(to)) {
        return new FunctionCallInstruction("do-nodeset", new Instruction[] { value });
      }
      // No coercion is added when the value already has the Xylem type; a Reference maps to null,
      // so any other target gets a CoerceInstruction.
      return to.equals(xtype(from)) ? value : new CoerceInstruction(value, to);
    } // convert

    /**
     * The Xylem type of values of an XPath type; null for Reference.
     */
    private static com.ibm.xylem.Type xtype(Type t) {
      return t == Type.Boolean ? BOOL : t == Type.Number ? DBL : t == Type.String ? STR
        : t == Type.NodeSet ? CUR : t == Type.ResultTree ? RTF : null;
    } // xtype

    /**
     * True when __current__ is among the nodes that the pattern selects
     * from the root, the alternatives or-ed.
     */
    private Instruction pattern(Expr e, String p) {
      if (e instanceof OperatorExpr) {
        Instruction result = null;
        // Built from the last alternative backwards, so the first alternative ends outermost and
        // is tested first: A|B|C gives choose(A, true, choose(B, true, C)), and later alternatives
        // run only when earlier ones fail.
        for (int i = e.jjtGetNumChildren() - 1; i >= 0; i--) {
          Instruction alternative = compile((Expr)e.jjtGetChild(i), p);
          result = result == null ? alternative
            : new ChooseInstruction(alternative, LiteralInstruction.booleanTrueLiteral(), result);
        }
        return result;
      }
      Instruction nodes;
      // Absolute paths, paths with a filter expression and all other expressions are evaluated as
      // they are.
      if (e instanceof PathExpr && !((PathExpr)e).isAbsolute() && ((PathExpr)e).getFilterExpr() == null) {
        // as /descendant-or-self::node()/P
        nodes = path((PathExpr)e, new StepCursorInstruction
                       (new AbsoluteCursorInstruction(id("__current__")), DESCENDANT_OR_SELF, NODE, null), p);
      } else {
        nodes = value(e, p);
      }
      // The match holds only when __current__ is one of the selected nodes.
      return new ModuleFunctionCallInstruction
        ("xslt1", "contains-node", new Instruction[] { nodes, id("__current__") });
    } // pattern

    /**
     * The path's nodes as a cursor, from context when it is given.
     */
    private Instruction path(PathExpr path, Instruction context, String p) {
      List children = path.getChildren();
      int i = 0;
      // single means the context is the lone node __current__, so the first step may apply its
      // predicates without a per-node loop; the loop clears it after the first child.
      boolean single = context == null && path.getFilterExpr() == null;
      if (context == null) {
        // An absolute path starts at the root of __current__; a path with a filter expression
        // starts from that expression, its first child, taken as a cursor and skipped by the loop.
        if (path.isAbsolute()) context = new AbsoluteCursorInstruction(id("__current__"));
        else if (!single) context = as((Expr)children.get(i++), CUR, p);
        else context = id("__current__");
      }
      for (; i < children.size(); i++, single = false) {
        if (!(children.get(i) instanceof Step)) {
          // A child that is not a Step is a predicate of the filter expression, applied to the
          // whole context with positions in document order.
          context = new NodeStreamCursorInstruction(filter(context, (Expr)children.get(i), false, p));
          continue;
        }
        Step step = (Step)children.get(i);
        // self::node() with no predicates leaves the context as it is, so it is skipped; the loop
        // update still clears single.
        if (step.getAxis() == SELF && step.getNodeKind() == NODE && step.getPredicates().isEmpty()) continue;
        String uri = step.getNamespaceURI(), local = step.getLocalName();
        boolean ns = uri != null && uri.length() > 0;
        // The name test in the form StepCursorInstruction takes: "uri:local" for a namespaced
        // name, "uri:*" for a namespace wildcard, the bare local name with no namespace, and null
        // when there is neither a local name nor a namespace.
        String name = local == null ? (ns ? uri + ":*" : null) : ns ? uri + ":" + local : local;
        int axis = step.getAxis();
        List predicates = step.getPredicates();
        // Predicates count positions per context node. So when there may be several context nodes
        // and the step has predicates, the step is built on p$n and run once for each context node
        // by the ForEach below.
        boolean each = !single && !predicates.isEmpty();
        Instruction nodes = new StepCursorInstruction(each ? id(p + "$n") : context, axis,
                                                      step.getNodeKind(), name);
        for (int j = 0; j < predicates.size(); j++) {
          // positions count in reverse document order on the reverse axes
          nodes = filter(j == 0 ? nodes : new NodeStreamCursorInstruction(nodes), (Expr)predicates.get(j),
                         axis <= ANCESTOR_OR_SELF || axis == PRECEDING || axis == PRECEDING_SIBLING, p);
        }
        // With no predicates, the step cursor runs directly on the whole context.
        context = predicates.isEmpty() ? nodes : new NodeStreamCursorInstruction
          (each ? new ForEachInstruction(context, p + "$n", null, nodes, CUR) : nodes);
        // the nodes from all the context nodes in document order, once each, as | gives them
        if (each) context = new ModuleFunctionCallInstruction("xslt1", "union", new Instruction[] {
          context, new NodeStreamCursorInstruction(new StreamInstruction(CUR)) });
      }
      // If every child was skipped, the starting context comes back: for a lone self::node() that
      // is __current__ itself.
      return context;
    } // path

    /**
     * The stream of the nodes for which the predicate holds.
     */
    private Instruction filter(Instruction nodes, Expr predicate, boolean reverse, String p) {
      // The predicate's type decides the test: a number is compared with the context position, as
      // [3] does, and any other known type is converted to boolean.
      Type type = ASTDecorator1.getType(predicate);
      Instruction value = compile(predicate, p);
      Instruction position = new CoerceInstruction(id("__contextposition__"), DBL);
      Instruction test;
      if (type == Type.Number) {
        test = new NumericalComparisonInstruction(position, value, NumericalComparisonInstruction.EQ);
      } else if (type == Type.Reference) {
        // A Reference is examined at run time: a double is compared with the position, and
        // anything else is coerced to boolean.
        test = new LetInstruction
          (p + "$v", value, new TypeMatchInstruction
             (id(p + "$v"), new TypeMatchInstruction.Match[] {
               new TypeMatchInstruction.Match
                 (DBL, p + "$w", new NumericalComparisonInstruction
                    (position, id(p + "$w"), NumericalComparisonInstruction.EQ)) },
              new CoerceInstruction(id(p + "$v"), BOOL)));
      } else {
        test = convert(value, type, BOOL);
      }
      // Each tested node yields itself when the test holds and an empty stream otherwise.
      Instruction body = new ChooseInstruction
        (test, new StreamInstruction(CUR, new SingleNodeInstruction(id("__current__"))),
         new StreamInstruction(CUR));
      if (reverse) {
        // Rebinds the position that the test reads to last - position + 1. With three ancestors in
        // document order, the nearest has position 3 and becomes 1, so ancestor::*[1] picks it.
        body = new LetInstruction
          ("__contextposition__", new PrimitiveArithmeticInstruction
             (new PrimitiveArithmeticInstruction(id("__contextlast__"), id("__contextposition__"),
                                                 PrimitiveArithmeticInstruction.SUB),
              LiteralInstruction.integerLiteral(1), PrimitiveArithmeticInstruction.ADD), body);
      }
      return RTFUtilities.createContextForEach(nodes, body, -1);
    } // filter

    /**
     * A local variable or param by its name, else a call of the global's
     * function.
     */
    private Instruction variable(VariableRef ref) {
      QName name = ref.getQName();
      // The string form of the QName serves as the local identifier and, after $var$, as the name
      // of the global's function.
      String rep = Util.getStringRep(name);
      // A declaration recorded by ASTDecorator1 marks a local variable or param, which is
      // referenced directly by its name.
      if (ASTDecorator1.getDeclaration(ref) != null) return id(rep);
      // A name that is neither local nor global is a static error at the reference's location.
      if (!_staticContext.getGlobals().containsKey(name)) {
        throw new StaticError("ERR_VARIABLE_UNDEFINED", rep).setLocation(ref);
      }
      Instruction[] args = new Instruction[s_globalArgs.length];
      for (int i = 0; i < args.length; i++) args[i] = id(s_globalArgs[i]);
      return m_translator.compileGlobalVariableReference("$var$" + rep, args);
    } // variable

    private Instruction function(FunctionCall call, String p) {
      QName qname = call.getQName();
      String name = qname.getLocalPart(), signature = ASTDecorator1.getSignature(call);
      List args = call.getChildren();
      int n = args.size();
      // A call in a non-empty namespace is an extension function. The namespace and local name
      // come first, then each argument compiled to its own type and wrapped by create-xsltobject.
      if (qname.getNamespaceURI().length() > 0) {
        Instruction[] xs = new Instruction[n + 2];
        xs[0] = StreamInstruction.charStreamLiteral(qname.getNamespaceURI());
        xs[1] = StreamInstruction.charStreamLiteral(name);
        for (int i = 0; i < n; i++) {
          xs[i + 2] = new FunctionCallInstruction
            ("create-xsltobject", new Instruction[] { compile((Expr)args.get(i), p) });
        }
        return new ModuleFunctionCallInstruction("xslt1", "call-extension-function", xs);
      }
      // The signature's first character is the return type and the rest are argument types, with
      // dots removed. An uppercase letter is a required argument and a lowercase one is not
      // counted as required; a trailing '+' allows more. For "SSS+", types is "SS+": two arguments
      // are required and any number above that passes the check.
      String types = signature == null ? "" : signature.substring(1).replace(".", "");
      int required = 0;
      for (int i = 0; i < types.length(); i++) if (Character.isUpperCase(types.charAt(i))) required++;
      if (signature == null || n < required || n > types.length() && !types.endsWith("+")) {
        throw new StaticError("ERR_FUNCTION", name).setLocation(call);
      }
      Expr first = n > 0 ? (Expr)args.get(0) : null;
      if (name.equals("last") || name.equals("position")) {
        return new CoerceInstruction(id(name.equals("last") ? "__contextlast__" : "__contextposition__"), DBL);
      }
      if (name.equals("current")) {
        // Records that current() was used so compileNode binds p$current; the identifier is only
        // bound after the whole expression is compiled.
        m_current = true;
        return id(p + "$current");
      }
      if (name.equals("true") || name.equals("false")) {
        return new LiteralInstruction(BOOL, Boolean.valueOf(name.equals("true")));
      }
      if (name.equals("not")) return new NotInstruction(as(first, BOOL, p));
      if (name.equals("string") || name.equals("number") || name.equals("boolean")) {
        // The signature's return letter picks the target type; with no argument, __current__ is
        // converted instead, as string() means string(.).
        com.ibm.xylem.Type to = xtype(signature.charAt(0));
        return first == null ? new CoerceInstruction(id("__current__"), to) : as(first, to, p);
      }
      if (name.equals("format-number")) {
        // Without a third argument the default decimal format is used.
        Instruction format = new FunctionCallInstruction("$xsltc-decimal-format$get-default", new Instruction[0]);
        if (n == 3) {
          Expr f = (Expr)args.get(2);
          // A literal format name is resolved to a QName now, in the literal's namespace scope,
          // and passed as namespace and local name. A computed name is passed as a run-time string
          // with an empty namespace.
          QName q = isString(f) ? qname(f) : null;
          format = new FunctionCallInstruction
            ("$xsltc-decimal-format$get-for", new Instruction[] {
              StreamInstruction.charStreamLiteral(q == null ? "" : q.getNamespaceURI()),
              q == null ? as(f, STR, p) : StreamInstruction.charStreamLiteral(q.getLocalPart()) });
        }
        return new FunctionCallInstruction
          ("format-number", new Instruction[] { as(first, DBL, p), as((Expr)args.get(1), STR, p), format });
      }
      List xs = new ArrayList();
      for (int i = 0; i < n; i++) {
        // Arguments past the listed types, or at the '+', take the letter before '+'. With types
        // "SS+", arguments 0 and 1 use their own 'S'; argument 2 is at '+' and argument 3 is past
        // the end, so both use types.charAt(1).
        char type = i < types.length() && types.charAt(i) != '+' ? types.charAt(i)
          : types.charAt(types.length() - 2);
        xs.add(argument((Expr)args.get(i), type, p));
      }
      // An omitted optional first argument is replaced by __current__, converted from a node-set
      // to that argument's type: with types "s", a call with no arguments gets __current__ coerced
      // to a string.
      if (n == 0 && types.length() > 0 && Character.isLowerCase(types.charAt(0))) {
        xs.add(convert(id("__current__"), Type.NodeSet, xtype(types.charAt(0))));
      }
      // A trailing '.' in the signature adds the context node as an extra last argument.
      if (signature.endsWith(".")) xs.add(id("__current__"));
      if (name.equals("key")) {
        // key() passes its first argument, the key name, together with __current__ to
        // select_key_table in place of the bare name.
        xs.set(0, new FunctionCallInstruction
                    ("select_key_table", new Instruction[] { id("__current__"), (Instruction)xs.get(0) }));
      }
      // Every other built-in is called by its local name in the xslt1 module.
      return new ModuleFunctionCallInstruction
        ("xslt1", name, (Instruction[])xs.toArray(new Instruction[xs.size()]));
    } // function

    private static com.ibm.xylem.Type xtype(char c) {
      // Any other letter, including S, Q and R, maps to a char stream.
      c = Character.toUpperCase(c);
      return c == 'N' ? DBL : c == 'B' ? BOOL : c == 'C' ? CUR : STR;
    } // xtype

    /**
     * An argument of the type that the signature letter names.
     */
    private Instruction argument(Expr e, char type, String p) {
      type = Character.toUpperCase(type);
      // A Q argument given as a string literal is resolved now and passed as the QName's string
      // form; a computed name falls through to a run-time string.
      if (type == 'Q' && isString(e)) return StreamInstruction.charStreamLiteral(Util.getStringRep(qname(e)));
      Type from = ASTDecorator1.getType(e);
      // An R argument that is a node-set, or may be one at run time, is passed unconverted; other
      // values become strings.
      if (type == 'R' && (from == Type.NodeSet || from == Type.Reference)) return compile(e, p);
      return as(e, xtype(type), p);
    } // argument

    private static boolean isString(Expr e) {
      return e instanceof Literal && ((Literal)e).getValue() instanceof String;
    } // isString

    /**
     * The QName that a string literal names, in the literal's scope.
     */
    private QName qname(Expr literal) {
      String text = (String)((Literal)literal).getValue();
      int colon = text.indexOf(':');
      // With no colon, the namespace is empty and substring(colon + 1) starts at 0, so the whole
      // text is the local part. With a colon, the prefix is looked up in the literal's scope, and
      // an unbound prefix is a static error.
      String uri = colon < 0 ? "" : literal.lookupNamespace(text.substring(0, colon));
      if (uri == null) {
        throw new StaticError("ERR_RESOLVE_NAMESPACE", text.substring(0, colon)).setLocation(literal);
      }
      return _staticContext.getQName(uri, text.substring(colon + 1));
    } // qname

    private Instruction operator(OperatorExpr e, String p) {
      String op = e.getOperator();
      List operands = e.getChildren();
      // Binary operators use the first two operands; | alone folds over all of them.
      Expr a = (Expr)operands.get(0), b = operands.size() > 1 ? (Expr)operands.get(1) : null;
      if (op.equals("and")) {
        // and and or become choices, so the second operand runs only when the first does not
        // settle the result.
        return new ChooseInstruction(as(a, BOOL, p), as(b, BOOL, p), LiteralInstruction.booleanFalseLiteral());
      }
      if (op.equals("or")) {
        return new ChooseInstruction(as(a, BOOL, p), LiteralInstruction.booleanTrueLiteral(), as(b, BOOL, p));
      }
      if (op.equals("neg")) {
        return new PrimitiveArithmeticInstruction
          (new LiteralInstruction(DBL, Double.valueOf(-1)), as(a, DBL, p), PrimitiveArithmeticInstruction.MUL);
      }
      if (op.equals("|")) {
        // A union of n operands nests n-1 union calls from the left, each merging the result so
        // far with the next operand.
        Instruction union = as(a, CUR, p);
        for (int i = 1; i < operands.size(); i++) {
          union = new ModuleFunctionCallInstruction
            ("xslt1", "union", new Instruction[] { union, as((Expr)operands.get(i), CUR, p) });
        }
        return union;
      }
      // The index in this list, 0 for + up to 4 for mod, is passed directly as the arithmetic
      // operation code.
      int arithmetic = Arrays.asList(new String[] { "+", "-", "*", "div", "mod" }).indexOf(op);
      if (arithmetic >= 0) return new PrimitiveArithmeticInstruction(as(a, DBL, p), as(b, DBL, p), arithmetic);
      int comparison = FunctionOperatorHelper.getOperator(op);
      com.ibm.xylem.Type ta = xtype(ASTDecorator1.getType(a)), tb = xtype(ASTDecorator1.getType(b));
      // Comparisons that involve a node-set, a result tree or a Reference go, with both sides
      // unconverted, to the helper's named function; two primitive types are compared directly
      // using their Xylem types.
      if (ta == null || tb == null || ta.equals(CUR) || tb.equals(CUR) || ta.equals(RTF) || tb.equals(RTF)) {
        return new FunctionCallInstruction(FunctionOperatorHelper.getFunctionName(comparison),
                                           new Instruction[] { compile(a, p), compile(b, p) });
      }
      return FunctionOperatorHelper.comparePrimitive(compile(a, p), ta, compile(b, p), tb, comparison);
    } // operator
} // class XPathTranslator

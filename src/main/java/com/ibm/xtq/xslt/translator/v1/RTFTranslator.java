/*
 * Translates XSLT 1.0 template content into Xylem instructions that produce streams of SAX events.
 * compileNodes walks sibling nodes and dispatches text, variables, xsl: instructions and literal
 * result elements, each of which appends instructions to an RTFContext; nested content is compiled
 * into a fresh sub-context whose single stream is then added to the parent. XPath expressions go
 * through the XPathTranslator using the context's prefix, while calls to modes, named templates
 * and attribute sets are built through XSLTTranslator. The small static helpers build event
 * constructors, literals, identifiers and calls to the xslt1 module. m_count is shared by every
 * compilation on one instance and numbers the local names it creates.
 */
package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.ast.nodes.AttributeSet;
import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.Node;
import com.ibm.xtq.ast.nodes.Param;
import com.ibm.xtq.ast.nodes.Template;
import com.ibm.xtq.ast.nodes.Text;
import com.ibm.xtq.ast.nodes.UseAttributeSets;
import com.ibm.xtq.ast.nodes.VariableBase;
import com.ibm.xtq.ast.nodes.WithParam;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.common.utils.Util;
import com.ibm.xtq.xslt.translator.ASTDecorator1;
import com.ibm.xtq.xslt.translator.Mode;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.translator.StylesheetHelper;
import com.ibm.xtq.xslt.translator.TranslatorUtilities;
import com.ibm.xtq.xslt.typechecker.v1.types.NodeSetType;
import com.ibm.xtq.xslt.typechecker.v1.types.ReferenceType;
import com.ibm.xtq.xslt.typechecker.v1.types.ResultTreeType;
import com.ibm.xtq.xslt.xylem.instructions.AbsoluteCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CoerceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetAxisCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeStreamCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SingleNodeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.StepCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.TerminateInstruction;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.instructions.ChooseInstruction;
import com.ibm.xylem.instructions.ConstructorInstantiationInstruction;
import com.ibm.xylem.instructions.DeepEqualityInstruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Translates template bodies to the SAX events that they write.
 */
public class RTFTranslator implements TranslatorConstants {
    static final String XSLT_NS = "http://www.w3.org/1999/XSL/Transform";
    static final Type STRING = CharType.s_charType.getStreamType();
    static final Type CURSOR = CursorType.s_cursorType;
    static final Type BOOLEAN = BooleanType.s_booleanType;
    /** Arguments of a mode function after the nodes, of an apply-imports one, of an attribute set's. */
    static final String[] MODE_ARGS = { "__root__", "__seenroot__", "__seenscript__",
      "__parentnodename__", "__parameters__" };
    /**
     * Passed in this order as the arguments of an apply-imports call, so the order must match the
     * parameters of the mode function it calls.
     */
    static final String[] IMPORT_ARGS = { "__current__", "__root__", "__seenroot__", "__seenscript__",
      "__parentnodename__", "__contextposition__", "__contextlast__", "__parameters__" };
    /**
     * Passed in this order to every attribute set function called from use-attribute-sets.
     */
    static final String[] SET_ARGS = { "__current__", "__contextposition__", "__contextlast__", "__root__",
      "__seenroot__", "__seenscript__", "__parentnodename__", "__currentTemplRule__", "__parameters__" };

    protected Module m_module;
    protected XSLTTranslator m_translator;
    protected XPathTranslator m_xpathTranslator;
    /** Numbers the local names made here. */
    protected int m_count;

    public RTFTranslator(Module module, XSLTTranslator translator, XPathTranslator xpathTranslator) {
      m_module = module;
      m_translator = translator;
      m_xpathTranslator = xpathTranslator;
    } // RTFTranslator

    public void compileNodes(Iterator nodes, RTFContext context) {
      // A null params list means that no node is set aside as a param.
      compileNodes(nodes, context, null);
    } // compileNodes

    /** Adds the events of the nodes to the context; with a params list, xsl:params go into it instead. */
    public void compileNodes(Iterator nodes, RTFContext context, List params) {
      while (nodes.hasNext()) {
        Expr node = (Expr)nodes.next();
        // Params are collected only when the caller supplies a list for them.
        if (node instanceof Param && params != null) {
          params.add(node);
        }
        else if (node instanceof VariableBase) { // binds the rest of its siblings
          // The value is compiled before the body, in the scope that precedes the variable.
          Instruction value = value((VariableBase)node, context);
          // events(nodes, context) consumes the rest of this same iterator, so the loop ends after
          // this node and the following siblings become the body of the let. For example,
          // [variable x, text "a", value-of $x] yields one let whose body holds the events of the
          // text and the value-of.
          context.addSAXEvents(new LetInstruction(Util.getStringRep(node.getQName()), value,
                                                  events(nodes, context)));
        }
        else if (node instanceof Text) {
          String text = ((Text)node).getText();
          // Whitespace-only text is dropped unless xml:space="preserve" is in scope.
          if (text.trim().length() > 0 || preservesSpace(node)) context.addSAXEvents(event("addText", lit(text)));
        }
        else if (XSLT_NS.equals(node.getQName().getNamespaceURI())) {
          // Every other element outside the XSLT namespace is handled as a literal result element
          // below.
          compileInstruction(node, node.getQName().getLocalPart(), context);
        }
        else {
          compileLiteralElement(node, context);
        }
      }
    } // compileNodes

    /** Adds the events of an xsl: instruction. */
    protected void compileInstruction(Expr e, String name, RTFContext context) {
      String prefix = context.getPrefix();
      Iterator children = e.getChildren().iterator();
      // with-params are gathered from all children, independently of the children iterator, which
      // the branches below consume.
      List withParams = TranslatorUtilities.getNodesOfType(e.getChildren().iterator(), WithParam.class);
      if (name.equals("text") || name.equals("value-of")) {
        StringBuffer text = new StringBuffer();
        while (name.equals("text") && children.hasNext()) text.append(((Text)children.next()).getText());
        // Output escaping is disabled only for the exact value "yes".
        context.addSAXEvents(event("yes".equals(e.getAttribute("disable-output-escaping")) ? "addTextNoEscaping" : "addText",
                                   name.equals("text") ? lit(text.toString()) : compile(select(e, "select"), prefix, STRING)));
      }
      else if (name.equals("apply-templates")) {
        Expr select = e.getAttributeExpr("select");
        QName mode = e.hasAttribute("mode") ? qname(e, e.getAttribute("mode")) : null;
        List args = new ArrayList();
        // Without select, the children of __current__ are used; the node sequence is sorted first
        // when xsl:sort children exist.
        args.add(sort(e, select == null ? new GetAxisCursorInstruction(CHILD, id("__current__"))
                                        : compile(select, prefix, CURSOR), context));
        // Arguments are ordered as nodes, then MODE_ARGS, then each with-param value in document
        // order.
        args.addAll(Arrays.asList(ids(MODE_ARGS)));
        for (Iterator i = withParams.iterator(); i.hasNext();) args.add(value((VariableBase)i.next(), context));
        // The mode function is added to the module only the first time its name is seen.
        context.addSAXEvents(call(add(m_translator.compileMode(mode(e, mode), name(mode), withParams)), array(args)));
      }
      else if (name.equals("call-template")) {
        QName qname = qname(e, attr(e, "name"));
        Template template = (Template)m_translator.m_namedTemplates.get(qname);
        // A name with no named template fails compilation at the call.
        if (template == null) {
          throw new StaticError("ERR_TEMPLATE_NOT_FOUND", Util.getStringRep(qname)).setLocation(e);
        }
        Instruction call = m_translator.makeFunctionCall((HashSet)context.getConstraints(), template, withParams);
        String[] values = new String[withParams.size()];
        // One fresh local name per with-param, made before any binding.
        for (int i = 0; i < values.length; i++) values[i] = local(context, "with-param");
        // Inner lets rebind each param's own name to its fresh local, just around the call.
        for (int i = values.length - 1; i >= 0; i--) { // bind what the call passes
          call = new LetInstruction(Util.getStringRep(((VariableBase)withParams.get(i)).getQName()), id(values[i]), call);
        }
        // Outer lets compute every value into its fresh local before any param name is rebound, so
        // each value sees the caller's variables. For example, with-param a="$b" and with-param
        // b="$a" swap the values instead of reading the new binding. Looping backwards leaves the
        // lets nested in document order.
        for (int i = values.length - 1; i >= 0; i--) { // each value in the caller's scope
          call = new LetInstruction(values[i], value((VariableBase)withParams.get(i), context), call);
        }
        context.addSAXEvents(call);
      }
      else if (name.equals("apply-imports")) {
        // Walks up to the nearest enclosing template; xsl:apply-imports outside any template is an
        // error.
        Node t = e;
        while (t != null && !(t instanceof Template)) t = t.jjtGetParent();
        if (t == null) throw new StaticError("ERR_APPLY_IMPORTS").setLocation(e);
        QName mode = ((Template)t).getModeName();
        // The enclosing template is handed to compileMode, and the call passes the current node
        // and the context position and size, as IMPORT_ARGS lists.
        context.addSAXEvents(call(add(m_translator.compileMode(mode(e, mode), name(mode), (Template)t)),
                                  ids(IMPORT_ARGS)));
      }
      else if (name.equals("for-each")) {
        Instruction nodes = sort(e, compile(select(e, "select"), prefix, CURSOR), context);
        context.addSAXEvents(RTFUtilities.createContextForEach(nodes, events(children, context), -1));
      }
      else if (name.equals("if")) {
        // When the test is false, xsl:if yields an empty event stream.
        context.addSAXEvents(new ChooseInstruction(compile(select(e, "test"), prefix, BOOLEAN),
                                                   events(children, context), empty()));
      }
      else if (name.equals("choose")) {
        // Children other than xsl:when and xsl:otherwise are ignored; with no xsl:otherwise the
        // fallback is an empty stream.
        List cases = new ArrayList();
        Instruction otherwise = empty();
        while (children.hasNext()) {
          Expr c = (Expr)children.next();
          if (isXSL(c, "when")) {
            cases.add(new ChooseInstruction.Case(compile(select(c, "test"), prefix, BOOLEAN),
                                                 events(c.getChildren().iterator(), context)));
          }
          else if (isXSL(c, "otherwise")) otherwise = events(c.getChildren().iterator(), context);
        }
        // With no xsl:when, the otherwise events are added on their own, with no choose around
        // them.
        context.addSAXEvents(cases.isEmpty() ? otherwise : new ChooseInstruction
          ((ChooseInstruction.Case[])cases.toArray(new ChooseInstruction.Case[0]), otherwise));
      }
      else if (name.equals("copy")) {
        // Attribute sets come before the content, so their attribute events are emitted first
        // inside the copy.
        RTFContext content = sub(context);
        useAttributeSets(e, content);
        compileNodes(children, content, null);
        context.addSAXEvents(xslt1("copy", id("__current__"), content.getSAXEvents()));
      }
      else if (name.equals("copy-of")) {
        Expr select = select(e, "select");
        Instruction value = m_xpathTranslator.compileNode(select, prefix);
        // A result tree value is already a SAX event stream and is added as is; node-sets and
        // references go through xslt1::copy-of; any other type is written as text after conversion
        // to a string.
        Object type = ASTDecorator1.getType(select); // a reference's copy-of dispatches at run time
        context.addSAXEvents(type instanceof ResultTreeType ? value
          : type instanceof NodeSetType || type instanceof ReferenceType ? xslt1("copy-of", value)
          : event("addText", new CoerceInstruction(value, STRING)));
      }
      else if (name.equals("element") || name.equals("attribute")) {
        compileElementOrAttribute(e, name.equals("element"), context);
      }
      else if (name.equals("comment")) {
        // The content's events are passed through validate-comment-content before they become the
        // comment event.
        context.addSAXEvents(event("comment", call("validate-comment-content", events(children, context))));
      }
      else if (name.equals("processing-instruction")) {
        // The name is an attribute value template; the content becomes its string value.
        context.addSAXEvents(event("pi", avt(e, attr(e, "name"), prefix), text(e, context)));
      }
      else if (name.equals("number")) {
        compileNumber(e, context);
      }
      else if (name.equals("message")) {
        Instruction message = events(children, context);
        // With terminate="yes", the message's text becomes a TerminateInstruction; any other value
        // sends the events to xslt1::message.
        context.addSAXEvents("yes".equals(e.getAttribute("terminate"))
          ? new TerminateInstruction(call("get-top-level-textNodes", message),
                                     LiteralInstruction.booleanTrueLiteral(),
                                     SAXEventsLibrary.getSAXEventStream())
          : xslt1("message", message));
      }
      else if (!name.equals("fallback") && !name.equals("sort")) {
        throw new StaticError("ERR_UNSUPPORTED_XSL_ELEMENT", "xsl:" + name).setLocation(e);
      }
    } // compileInstruction

    /** A literal result element: start, namespace declarations, attributes, content, end. */
    protected void compileLiteralElement(Expr e, RTFContext context) {
      // The whole element is built in its own context, so wrapLiteralElement receives one stream.
      RTFContext events = sub(context);
      QName q = e.getQName();
      // The output name keeps the source prefix; for example, p:x is written as "p:x" and x as
      // "x".
      String name = q.getPrefix().length() == 0 ? q.getLocalPart() : q.getPrefix() + ":" + q.getLocalPart();
      events.addSAXEvents(event("startElement", lit(name), lit(q.getNamespaceURI())));
      Map namespaces = namespaces(e);
      for (Iterator i = namespaces.keySet().iterator(); i.hasNext();) {
        String p = (String)i.next(), uri = (String)namespaces.get(p);
        // Every declared pair is also registered with the namespace helper, which keeps each
        // prefix/URI pair only once.
        m_translator.getNamespaceHelper().addNamespace(p, uri);
        events.addSAXEvents(event("namespace", lit(p), lit(uri)));
      }
      // Attribute set events come before the element's own attributes, so a literal attribute of
      // the same name follows them in the stream.
      useAttributeSets(e, events);
      Attributes atts = e.getAttributes();
      for (int i = 0; i < atts.getLength(); i++) {
        String uri = atts.getURI(i);
        // Attributes in the XSLT namespace or the flags namespace are never copied to the output.
        if (!uri.equals(XSLT_NS) && !uri.equals(XSLTTranslator.XYLEM_XSLT_FLAGS)) {
          events.addSAXEvents(event("attribute", lit(atts.getQName(i)), lit(uri),
                                    avt(e, atts.getValue(i), context.getPrefix())));
        }
      }
      compileNodes(e.getChildren().iterator(), events, null);
      events.addSAXEvents(event("endElement", lit(name), lit(q.getNamespaceURI())));
      context.addSAXEvents(wrapLiteralElement(e, events.getSAXEvents()));
    } // compileLiteralElement

    /** The events of a literal result element as written; a hook for tracing. */
    protected Instruction wrapLiteralElement(Expr element, Instruction events) {
      return events;
    } // wrapLiteralElement

    /** xsl:element and xsl:attribute; a literal name with a namespace but no prefix gets one made. */
    protected void compileElementOrAttribute(Expr e, boolean element, RTFContext context) {
      String prefix = context.getPrefix(), name = attr(e, "name"), ns = e.getAttribute("namespace");
      int colon = name.indexOf(':');
      // The namespace comes from the namespace attribute as an AVT; otherwise, when the name has a
      // '{', from a run-time lookup; otherwise from the prefix resolved now. An unprefixed element
      // resolves prefix "" and an unprefixed attribute gets "". For example, name="p:x" uses p's
      // URI.
      Instruction uri = ns != null ? avt(e, ns, prefix)
        : name.indexOf('{') >= 0 ? computedNamespace(e, element, name, prefix)
        : lit(element || colon >= 0 ? namespace(e, colon < 0 ? "" : name.substring(0, colon)) : "");
      Instruction declaration = null;
      // A namespace declaration is emitted only for a non-empty namespace attribute with a name
      // that is not an AVT; an unprefixed name first gets a generated prefix, "ns" followed by
      // nextNSPrefix().
      if (ns != null && ns.length() > 0 && name.indexOf('{') < 0) {
        if (colon < 0) name = "ns" + m_translator.getCompiler().getParser().getStaticContext().nextNSPrefix() + ":" + name;
        declaration = event("namespace", lit(name.substring(0, name.indexOf(':'))), uri.cloneWithoutTypeInformation());
      }
      Instruction qname = avt(e, name, prefix);
      if (element) context.addSAXEvents(event("startElement", qname, uri));
      // For an element the declaration follows startElement; for an attribute it comes just before
      // the attribute event.
      if (declaration != null) context.addSAXEvents(declaration);
      if (element) {
        useAttributeSets(e, context);
        compileNodes(e.getChildren().iterator(), context, null);
        // qname and uri are already used in startElement, so copies of them go into the end event.
        context.addSAXEvents(event("endElement", qname.cloneWithoutTypeInformation(), uri.cloneWithoutTypeInformation()));
      }
      else {
        context.addSAXEvents(event("attribute", qname, uri, text(e, context)));
      }
    } // compileElementOrAttribute

    /**
     * The namespace of a computed name, at run time: that of its prefix in
     * scope, else the default namespace for an element and none for an attribute.
     */
    protected Instruction computedNamespace(Expr e, boolean element, String name, String prefix) {
      // The evaluated name is bound to a local named after the prefix; an element's fallback is
      // the default namespace in scope, an attribute's is "".
      String qname = prefix + "$qname", uri = element ? e.lookupNamespace("") : null;
      Instruction result = lit(uri == null ? "" : uri);
      Map scope = new TreeMap();
      // The xml prefix is always in scope.
      scope.put("xml", e.lookupNamespace("xml"));
      // Walks from e up through its Expr ancestors, keeping only the first binding found for each
      // prefix, so the nearest declaration wins.
      for (Node n = e; n instanceof Expr; n = n.jjtGetParent()) {
        Map declared = ((Expr)n).getNamespaceDeclarations();
        for (Iterator i = declared.keySet().iterator(); i.hasNext();) {
          Object p = i.next();
          if (!scope.containsKey(p)) scope.put(p, declared.get(p));
        }
      }
      // Each non-empty prefix wraps the previous result in a test of the text before the first ':'
      // in the name. For example, if the name evaluates to "p:x", "p" equals the prefix and p's
      // URI is chosen. An unprefixed name matches no test and falls through to the fallback.
      for (Iterator i = scope.keySet().iterator(); i.hasNext();) {
        String p = (String)i.next();
        if (p.length() > 0) result = new ChooseInstruction(new DeepEqualityInstruction
          (xslt1("substring-before", id(qname), lit(":")), lit(p)), lit((String)scope.get(p)), result);
      }
      // The name AVT is evaluated once and shared by every test.
      return new LetInstruction(qname, avt(e, name, prefix), result);
    } // computedNamespace

    /**
     * xsl:number: the number formatted by xslt1::number-value, or by
     * xslt1::number from a node counter field and the nodes matching count
     * (null for the default) and from.
     */
    protected void compileNumber(Expr e, RTFContext context) {
      String prefix = context.getPrefix(), local = local(context, "number");
      // Formatting arguments in a fixed order, with format defaulting to "1" and the others to "".
      List args = new ArrayList(Arrays.asList(new Instruction[] {
        avt(e, "format", "1", prefix), avt(e, "lang", "", prefix), avt(e, "letter-value", "", prefix),
        avt(e, "grouping-separator", "", prefix), avt(e, "grouping-size", "", prefix) }));
      Expr value = e.getAttributeExpr("value"), count = e.getAttributeExpr("count"), from = e.getAttributeExpr("from");
      // With value, the number is converted to double and put first, and no node counter is used.
      if (value != null) {
        args.add(0, compile(value, prefix, DoubleType.s_doubleType));
        context.addSAXEvents(event("addText", xslt1("number-value", array(args))));
        return;
      }
      // Each counting xsl:number gets its own field, numbered by how many already exist; for
      // example, the third gets __nodecounter$2.
      String field = "__nodecounter$" + m_translator.m_nodeCounterFields.size();
      m_translator.m_nodeCounterFields.add(field);
      // Prepended in order: current node, field name, level (default "single"), the count matches
      // or a null cursor, the from matches or an empty cursor stream.
      args.addAll(0, Arrays.asList(new Instruction[] {
        id("__current__"), lit(field), lit(e.hasAttribute("level") ? e.getAttribute("level") : "single"),
        count == null ? LiteralInstruction.nullLiteral(CURSOR) : matching(compile(count, local, BOOLEAN)),
        from == null ? new NodeStreamCursorInstruction(new StreamInstruction(CURSOR))
                     : matching(compile(from, local, BOOLEAN)) }));
      context.addSAXEvents(event("addText", xslt1("number", array(args))));
    } // compileNumber

    /** The nodes of __current__'s document for which the test, with __current__ bound to each, holds. */
    protected Instruction matching(Instruction test) {
      // Walks descendant-or-self from the absolute cursor of __current__; for each node, a
      // one-node stream is kept when the test holds and an empty one when it does not, and the
      // results are joined into one cursor.
      return new NodeStreamCursorInstruction(RTFUtilities.createContextForEach
        (new StepCursorInstruction(new AbsoluteCursorInstruction(id("__current__")), DESCENDANT_OR_SELF, NODE, null),
         new ChooseInstruction(test, new StreamInstruction(CURSOR, new SingleNodeInstruction(id("__current__"))),
                               new StreamInstruction(CURSOR)), -1));
    } // matching

    /** The nodes sorted by e's xsl:sort children through xslt1::sort-nodes, a sort-key each. */
    protected Instruction sort(Expr e, Instruction nodes, RTFContext context) {
      List args = new ArrayList();
      String var = null;
      for (Iterator i = e.getChildren().iterator(); i.hasNext();) {
        Expr s = (Expr)i.next();
        if (!isXSL(s, "sort")) continue;
        // The node variable is created only at the first xsl:sort and is the first argument of
        // sort-nodes.
        if (var == null) args.add(id(var = local(context, "sort")));
        if (s.getAttributeExpr("select") == null) {
          // A missing select is replaced by ".", parsed in the sort's scope and stored on the node
          // itself.
          s.setAttributeExpr("select", m_translator.getCompiler().getParser().getXPathParser().parseExpression(".", s));
        }
        // data-type="number" compiles the key as a double; any other value, or none, compiles it
        // as a string.
        Type type = "number".equals(s.getAttribute("data-type")) ? DoubleType.s_doubleType : STRING;
        args.add(new ConstructorInstantiationInstruction("sort-key", new Instruction[] {
          RTFUtilities.createContextForEach(id(var), compile(s.getAttributeExpr("select"), var, type), -1),
          avt(s, "data-type", "text", var), avt(s, "order", "ascending", var),
          avt(s, "case-order", "", var), avt(s, "lang", "", var) }));
      }
      // With no xsl:sort children the nodes are returned unchanged.
      return var == null ? nodes
        : new LetInstruction(var, nodes, xslt1("sort-nodes", array(args)));
    } // sort

    protected void useAttributeSets(Expr e, RTFContext context) {
      Expr sets = e.getAttributeExpr("use-attribute-sets");
      // The use-attribute-sets expression is cast to UseAttributeSets.
      if (sets != null) compileUseAttributeSets((UseAttributeSets)sets, context);
    } // useAttributeSets

    /** Calls, for each name, the function of the attribute set of that name that no other merges. */
    public void compileUseAttributeSets(UseAttributeSets useSets, RTFContext context) {
      List all = new ArrayList();
      // Gathers the attribute sets of the whole stylesheet, top program first, then included ones
      // depth first.
      collectAttributeSets(program(useSets), all);
      Set merged = new HashSet();
      // Sets that another set merges into itself are excluded from lookup below.
      for (Iterator i = all.iterator(); i.hasNext();) merged.add(((AttributeSet)i.next()).getMergeSet());
      for (Iterator i = useSets.getQNames().iterator(); i.hasNext();) {
        QName qname = (QName)i.next();
        AttributeSet found = null;
        for (Iterator j = all.iterator(); j.hasNext();) {
          AttributeSet set = (AttributeSet)j.next();
          // The loop does not stop at a match, so the last matching set in collection order is the
          // one used.
          if (set.getQName().equals(qname) && !merged.contains(set)) found = set;
        }
        if (found == null) {
          // A name with no remaining set fails at the use-attribute-sets node.
          throw new StaticError("ERR_ATTRIBUTE_SET_NOT_FOUND", Util.getStringRep(qname)).setLocation(useSets);
        }
        // Each named set adds one call to its generated function, passing SET_ARGS.
        context.addSAXEvents(call(XSLTTranslator.generateAttributeSetFunctionName(found), ids(SET_ARGS)));
      }
    } // compileUseAttributeSets

    private static void collectAttributeSets(XTQProgram program, List all) {
      // Direct attribute set children first, then each included stylesheet recursively.
      all.addAll(TranslatorUtilities.getNodesOfType(program.getChildren().iterator(), AttributeSet.class));
      for (Iterator i = program.getIncludedStylesheets().iterator(); i.hasNext();) {
        collectAttributeSets((XTQProgram)i.next(), all);
      }
    } // collectAttributeSets

    /**
     * The namespaces that a literal result element declares: its own, and
     * all in scope for one not inside another; less the XSLT and flags
     * namespaces and the excluded prefixes.
     */
    protected Map namespaces(Expr e) {
      Map result = new TreeMap();
      Set excluded = new HashSet();
      // An element whose parent is not a literal element also takes the declarations of its
      // ancestors; a nested literal element takes only its own.
      boolean outer = !(e.jjtGetParent() instanceof Expr && isLiteral((Expr)e.jjtGetParent()));
      for (Node n = e; n instanceof Expr; n = n.jjtGetParent()) {
        Expr x = (Expr)n;
        Map declared = x.getNamespaceDeclarations();
        // Nearest declaration wins, since a prefix already present is never overwritten; for a
        // nested element the loop stops after the element itself.
        for (Iterator i = declared.keySet().iterator(); i.hasNext() && (n == e || outer);) {
          Object p = i.next();
          if (!result.containsKey(p)) result.put(p, declared.get(p));
        }
        // Exclusion lists are read on the element and on every ancestor, whether or not
        // declarations were taken there.
        for (int k = 0; k < 2; k++) {
          String attr = k == 0 ? "exclude-result-prefixes" : "extension-element-prefixes";
          // On a literal element the lists are XSLT-namespaced attributes; on an XSLT element they
          // are plain attributes.
          String list = isLiteral(x) ? x.getAttributes().getValue(XSLT_NS, attr) : x.getAttribute(attr);
          for (StringTokenizer t = new StringTokenizer(list == null ? "" : list); t.hasMoreTokens();) {
            String p = t.nextToken();
            // "#default" excludes the empty prefix.
            excluded.add(p.equals("#default") ? "" : p);
          }
        }
      }
      // Excluded prefixes are removed first, then every prefix bound to the XSLT or flags
      // namespace.
      result.keySet().removeAll(excluded);
      result.values().removeAll(Arrays.asList(new String[] { XSLT_NS, XSLTTranslator.XYLEM_XSLT_FLAGS }));
      return result;
    } // namespaces

    /** An attribute value template: its literal and {expr} parts as strings, concatenated. */
    protected Instruction avt(Expr e, String text, String prefix) {
      List parts = new ArrayList();
      StringBuffer literal = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        // A doubled brace is an escape; for example, "a{{b}}" yields the literal text "a{b}".
        if ((c == '{' || c == '}') && i + 1 < text.length() && text.charAt(i + 1) == c) {
          literal.append(text.charAt(i++));
        }
        else if (c == '{') {
          int j = i + 1;
          // Scans for the closing brace while skipping quoted text, so "{concat('}', x)}" ends at
          // the final brace.
          for (char quote = 0; j < text.length() && (quote != 0 || text.charAt(j) != '}'); j++) {
            char d = text.charAt(j);
            if (quote == 0 && (d == '"' || d == '\'')) quote = d;
            else if (d == quote) quote = 0;
          }
          // An unclosed brace, and below a lone '}', are syntax errors.
          if (j >= text.length()) throw new StaticError("ERR_AVT_SYNTAX", text).setLocation(e);
          // Pending literal text is flushed before the expression, which keeps the parts in source
          // order; for example, "x{@a}y" gives three parts.
          if (literal.length() > 0) parts.add(lit(literal.toString()));
          literal.setLength(0);
          Expr expr = m_translator.getCompiler().getParser().getXPathParser().parseExpression(text.substring(i + 1, j), e);
          // Places the parsed expression under e in the tree, so lookups that walk up from it
          // reach e.
          expr.jjtSetParent(e);
          parts.add(compile(expr, prefix, STRING));
          i = j;
        }
        else if (c == '}') throw new StaticError("ERR_AVT_SYNTAX", text).setLocation(e);
        else literal.append(c);
      }
      // Empty text still yields one empty literal, so the result is never an empty stream.
      if (literal.length() > 0 || parts.isEmpty()) parts.add(lit(literal.toString()));
      // A single part is returned as is; several are joined into one character stream.
      return parts.size() == 1 ? (Instruction)parts.get(0) : new StreamInstruction(CharType.s_charType, parts);
    } // avt

    /** The template of the named attribute, or of the default text. */
    protected Instruction avt(Expr e, String name, String defaultText, String prefix) {
      // The default is used only when the attribute is absent; an empty attribute stays empty.
      return avt(e, e.hasAttribute(name) ? e.getAttribute(name) : defaultText, prefix);
    } // avt

    /** The expression of a required attribute. */
    protected static Expr select(Expr e, String name) {
      // Called only for its check, which throws when the attribute is missing.
      attr(e, name);
      return e.getAttributeExpr(name);
    } // select

    /** The value of a required attribute. */
    protected static String attr(Expr e, String name) {
      String value = e.getAttribute(name);
      if (value == null) {
        throw new StaticError("ERR_MISSING_ATTR", "xsl:" + e.getQName().getLocalPart(), name).setLocation(e);
      }
      return value;
    } // attr

    /** The expression compiled and converted to STRING, CURSOR, BOOLEAN or double. */
    protected Instruction compile(Expr e, String prefix, Type type) {
      return m_xpathTranslator.compileNode(e, type, prefix);
    } // compile

    /** The value of a variable or param: its select, its content's events, or "". */
    protected Instruction value(VariableBase var, RTFContext context) {
      // A select is compiled with no target type; whitespace-only content gives the empty string;
      // other content becomes its events, a result tree.
      if (var.getExpression() != null) return m_xpathTranslator.compileNode(var.getExpression(), context.getPrefix());
      if (isJustIgnorableWhitespace(var.getChildren().iterator())) return lit("");
      return events(var.getChildren().iterator(), context);
    } // value

    /** The string value of e's content. */
    protected Instruction text(Expr e, RTFContext context) {
      // Whitespace-only content gives "" instead of a call on an empty event stream.
      if (isJustIgnorableWhitespace(e.getChildren().iterator())) return lit("");
      return call("get-top-level-textNodes", events(e.getChildren().iterator(), context));
    } // text

    /** The events of the nodes, gathered in a context of their own. */
    protected Instruction events(Iterator nodes, RTFContext context) {
      RTFContext events = sub(context);
      compileNodes(nodes, events, null);
      return events.getSAXEvents();
    } // events

    protected static RTFContext sub(RTFContext context) {
      // A sub-context shares the parent's constraints and prefix but starts with no events.
      return TranslatorContext.createInitialContext(context.getConstraints(), context.getPrefix());
    } // sub

    /** The one QName of a prefix:local text in e's scope. */
    protected QName qname(Expr e, String text) {
      text = text.trim();
      int colon = text.indexOf(':');
      // An unprefixed name always gets namespace "", not the default namespace; with no colon,
      // colon is -1 and the whole text is the local part.
      return m_translator.getCompiler().getParser().getStaticContext().getQName
        (colon < 0 ? "" : namespace(e, text.substring(0, colon)), text.substring(colon + 1));
    } // qname

    protected static String namespace(Expr e, String prefix) {
      String uri = e.lookupNamespace(prefix);
      if (uri == null) throw new StaticError("ERR_RESOLVE_NAMESPACE", prefix).setLocation(e);
      return uri;
    } // namespace

    /** The name of the function, added to the module when new. */
    protected String add(Function f) {
      // A function whose name is already in the module is not added again; the existing one stays.
      if (m_module.getFunction(f.getName()) == null) m_module.addFunction(f);
      return f.getName();
    } // add

    protected String local(RTFContext context, String kind) {
      // For example, prefix "p", kind "sort" and m_count 3 give "psort$3", and m_count becomes 4.
      return context.getPrefix() + kind + "$" + m_count++;
    } // local

    /** The top program of the stylesheet holding the node. */
    protected static XTQProgram program(Node node) {
      while (!(node instanceof XTQProgram)) node = node.jjtGetParent();
      // The walk expects the node to have an XTQProgram ancestor.
      return ((XTQProgram)node).getTopLevelXTQProgram();
    } // program

    protected Mode mode(Expr e, QName name) {
      return StylesheetHelper.getMode(program(e), name, m_translator);
    } // mode

    static String name(QName mode) {
      return mode == null ? "" : Util.getStringRep(mode);
    } // name

    static boolean isXSL(Expr e, String local) {
      // Only nodes of exactly class Expr match; subclasses never count as xsl: elements here.
      return e.getClass() == Expr.class && e.getQName().equals(new QName(XSLT_NS, local));
    } // isXSL

    static boolean isLiteral(Expr e) {
      return e.getClass() == Expr.class && !XSLT_NS.equals(e.getQName().getNamespaceURI());
    } // isLiteral

    /** True when xml:space="preserve" is in scope. */
    static boolean preservesSpace(Node node) {
      // The nearest xml:space wins; any value other than "preserve" means false.
      for (; node instanceof Expr; node = node.jjtGetParent()) {
        Attributes atts = ((Expr)node).getAttributes();
        String space = atts == null ? null : atts.getValue("http://www.w3.org/XML/1998/namespace", "space");
        if (space != null) return space.equals("preserve");
      }
      return false;
    } // preservesSpace

    static StreamInstruction lit(String text) {
      return StreamInstruction.charStreamLiteral(text);
    } // lit

    static Instruction id(String name) {
      return new IdentifierInstruction(name);
    } // id

    static Instruction[] ids(String[] names) {
      Instruction[] ids = new Instruction[names.length];
      for (int i = 0; i < names.length; i++) ids[i] = id(names[i]);
      return ids;
    } // ids

    static Instruction event(String constructor, Instruction... args) {
      return new StreamInstruction(SAXEventsLibrary.getSAXEvent(),
                                   new ConstructorInstantiationInstruction(constructor, args));
    } // event

    static Instruction empty() {
      return new StreamInstruction(SAXEventsLibrary.getSAXEvent());
    } // empty

    static Instruction xslt1(String function, Instruction... args) {
      return new ModuleFunctionCallInstruction("xslt1", function, args);
    } // xslt1

    static Instruction call(String function, Instruction... args) {
      return new FunctionCallInstruction(function, args);
    } // call

    static Instruction[] array(List instructions) {
      return (Instruction[])instructions.toArray(new Instruction[0]);
    } // array

    /**
     * True when the nodes are only whitespace text that xml:space does not preserve.
     */
    public static boolean isJustIgnorableWhitespace(Iterator nodes) {
      while (nodes.hasNext()) {
        Object node = nodes.next();
        // Any node that is not Text, or any text with non-space content or preserved space, makes
        // the result false; an empty iterator gives true.
        if (!(node instanceof Text) || ((Text)node).getText().trim().length() > 0 || preservesSpace((Text)node)) {
          return false;
        }
      }
      return true;
    } // isJustIgnorableWhitespace
} // class RTFTranslator
